/*
 * Colors spinner rows by preset type. Both the closed view and each drop-down row go through bind,
 * which sets the name text and picks a color from m_type.
 */
package com.fennolor.central;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolor.central.device.EqPresetItem;

import java.util.ArrayList;

/**
 * Spinner adapter over EqSettings' live preset list, the twin of FxPresetsArrayAdapter: rows show
 * the preset name, user presets in orange and the custom row in red.
 */
public class EqPresetsArrayAdapter extends ArrayAdapter<EqPresetItem>
{
   public EqPresetsArrayAdapter(Context context, ArrayList<EqPresetItem> presets)
   {
      super(context, android.R.layout.simple_spinner_item, presets);
      setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   }

   /**
    * Holds the theme's text color, read from the first bound row, so that rows of other types
    * reused from user or custom rows get their original color back.
    */
   private int mDefaultTextColor = 0;

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      return bind(position, super.getView(position, convertView, parent));
   }

   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent)
   {
      return bind(position, super.getDropDownView(position, convertView, parent));
   }

   private View bind(int position, View view)
   {
      EqPresetItem preset = getItem(position);
      TextView textView = (TextView) view.findViewById(android.R.id.text1);
      textView.setText(preset.m_name);

      if (mDefaultTextColor == 0)
         mDefaultTextColor = textView.getTextColors().getDefaultColor();

      // Every branch sets a color, because the row view may be reused from a preset of another
      // type and would otherwise keep that color.
      switch (preset.m_type)
      {
         case USER:
            textView.setTextColor(getContext().getResources().getColor(R.color.orange));
            break;

         case CUSTOM:
            textView.setTextColor(getContext().getResources().getColor(R.color.red));
            break;

         default:
            textView.setTextColor(mDefaultTextColor);
            break;
      }
      return view;
   }
}
