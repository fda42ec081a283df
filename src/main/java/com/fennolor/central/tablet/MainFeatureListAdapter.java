package com.fennolor.central.tablet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.central.MainFeatureItem;
import com.fennolor.central.MainFeatureItemAdapter;
import com.fennolor.central.R;

import java.util.ArrayList;

/**
 * The left menu's feature list: one row per MainFeatureItemAdapter item, with its icon and label.
 * The row of the selected feature mask is highlighted, and the battery row shows the battery level
 * (0-9) and whether it charges.
 */
public class MainFeatureListAdapter extends BaseAdapter {
    private final ArrayList<Integer> mItemMasks = new ArrayList<Integer>();
    private int mSelectedMask = 0;
    private int mBatteryLevel = 0;
    private boolean mBatteryCharging = false;

    public void updateSelectedItem(int mask) {
        mSelectedMask = mask;
        notifyDataSetChanged();
    }

    /**
     * The position of the item with this mask, or -1 when the list has none.
     */
    public int getSelectedItemPosition(int mask) {
        return mItemMasks.indexOf(mask);
    }

    /**
     * Takes the items of the feature adapter; returns whether they differ from the ones shown.
     */
    public boolean updateFeatureList(MainFeatureItemAdapter featureItems) {
        ArrayList<Integer> masks = new ArrayList<Integer>();
        for (int index = 0; index < featureItems.getNumItems(); index++) {
            masks.add(featureItems.getItemMask(index));
        }
        if (masks.equals(mItemMasks)) {
            return false;
        }
        mItemMasks.clear();
        mItemMasks.addAll(masks);
        notifyDataSetChanged();
        return true;
    }

    public void updateBatteryIcon(int level, boolean charging) {
        mBatteryLevel = level;
        mBatteryCharging = charging;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItemMasks.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemMasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItemMasks.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_feature_list_item, parent, false);
        }
        int mask = mItemMasks.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.featureIcon);
        if (mask == MainFeatureItem.ITEM_MASK_BATTERY) {
            icon.setImageResource(mBatteryCharging ? R.drawable.item_battery_charging : R.drawable.item_battery);
            icon.setImageLevel(mBatteryLevel);
        } else {
            icon.setImageResource(MainFeatureItem.getItemDrawableId(mask));
        }
        ((TextView) convertView.findViewById(R.id.featureName)).setText(MainFeatureItem.getItemLabelId(mask));
        convertView.setActivated(mask == mSelectedMask);
        return convertView;
    }
}
