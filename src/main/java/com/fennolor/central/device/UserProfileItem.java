/*
 * Identity record for a profile: numeric id, profile type, GUID, display name and avatar string,
 * held as public fields. The copy constructor copies all five references, so the Strings are
 * shared, but being immutable they cannot change underneath.
 */
package com.fennolor.central.device;

public class UserProfileItem {
    public int mID;
    public UserProfileSettings.ProfileType mType;
    public String mGUID;
    public String mName;
    public String mAvatar;

    public UserProfileItem() {
        // No Parameter Constructor
    }

    public UserProfileItem(UserProfileItem srcUserProfileItem) {
        mID = srcUserProfileItem.mID;
        mType = srcUserProfileItem.mType;
        mGUID = srcUserProfileItem.mGUID;
        mName = srcUserProfileItem.mName;
        mAvatar = srcUserProfileItem.mAvatar;
    }

    public UserProfileItem
    (
            int id,
            UserProfileSettings.ProfileType type,
            String guid,
            String name,
            String avatar
    ) {
        mID = id;
        mType = type;
        mGUID = guid;
        mName = name;
        mAvatar = avatar;
    }
}
