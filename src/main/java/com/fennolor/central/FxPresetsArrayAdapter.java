/*
 * Spinner adapter for effect presets. The closed spinner uses ArrayAdapter's standard rendering,
 * while each drop-down row shows the preset name coloured by its type: the default colour for
 * factory, orange for user and red for custom presets.
 */
package com.fennolor.central;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolor.central.device.FxPresetItem;

import java.util.ArrayList;

public class FxPresetsArrayAdapter extends ArrayAdapter<FxPresetItem>
{
   public FxPresetsArrayAdapter(Context context, ArrayList<FxPresetItem> presets)
   {
      // The layout id is a static field, so it is ready when it is passed to super, before the
      // instance fields are set.
      super(context, mLayoutResourceId, presets);
      mContext = context;
      mFxPresetItems = presets;
   }

   private final Context mContext;
   private final ArrayList<FxPresetItem> mFxPresetItems;
   /**
    * Default text colour, taken from the first drop-down row that is filled; 0 means it has not
    * been read yet.
    */
   private int mDefaultTextColor = 0;

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      return super.getView(position, convertView, parent);
   }

   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent)
   {
      if (convertView == null)
      {
         LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = inflater.inflate(mLayoutResourceId, parent, false);
      }

      FxPresetItem preset = mFxPresetItems.get(position);

      // A null item returns the row unchanged.
      if (preset != null)
      {
         TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
         textView.setText(preset.m_name);

         if (mDefaultTextColor == 0)
            mDefaultTextColor = textView.getTextColors().getDefaultColor();

         switch (preset.m_type)
         {
            case FACTORY:
               // Recycled rows may still carry orange or red from another preset, so factory rows
               // reset to the captured default colour.
               textView.setTextColor(mDefaultTextColor);
               break;

            case USER:
               textView.setTextColor(mContext.getResources().getColor(R.color.orange));
               break;

            case CUSTOM:
               textView.setTextColor(mContext.getResources().getColor(R.color.red));
               break;

            default:
               break;
         }
      }

      return convertView;
   }

   private static final int mLayoutResourceId = android.R.layout.simple_spinner_dropdown_item;

}
