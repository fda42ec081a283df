package com.fennolor.central.device;

import java.util.ArrayList;

/**
 * A named group of profiles (Movies, Music, ...). Its id is its position in the category list.
 */
public class ProfileCategory {
    private final int mId;
    private final int mName;
    private final int mNameMobile;
    private final int mIcon;
    private final int mDefaultIcon;
    private final ArrayList<ProfileItem> mItems;

    public ProfileCategory(int id, int name, int nameMobile, int icon, int defaultIcon, ArrayList<ProfileItem> items) {
        mId = id;
        mName = name;
        mNameMobile = nameMobile;
        mIcon = icon;
        mDefaultIcon = defaultIcon;
        mItems = items;
    }

    public int getId() {
        return mId;
    }

    public int getName() {
        return mName;
    }

    /**
     * The category's selectable icon, shown on the profile info popup.
     */
    public int getPopupIcon() {
        return mIcon;
    }

    public ArrayList<ProfileItem> getItems() {
        return mItems;
    }

    public void addItem(ProfileItem item) {
        mItems.add(item);
    }

    /**
     * @return the item at this index, or null past the end of the list.
     */
    public ProfileItem getItem(int index) {
        return index < mItems.size() ? mItems.get(index) : null;
    }

    public int getNum() {
        return mItems.size();
    }
}
