/*
 * Bundles a profile's identity record (a UserProfileItem) with its audio-effect settings (a
 * UserProfileDetails). A profile is built empty, by sharing another profile's two records, or from
 * a flat list of values written field by field into fresh records. The getters and setters reach
 * only the identity record's id, type and name; GUID and avatar keep whatever the item holds,
 * which is null for items made here. Because the copy constructor shares the two records rather
 * than duplicating them, a setter called on a copy also changes the profile it came from.
 */
package com.fennolor.central.device;

public class UserProfile {
    /**
     * Never null: each non-copy constructor creates one and the copy constructor takes the
     * source's, so the accessors below dereference it without a check.
     */
    private UserProfileItem mUserProfileItem;
    /**
     * Holds the effect values; after construction this class neither reads nor replaces it, so it
     * keeps whatever the chosen constructor wrote.
     */
    private UserProfileDetails mUserProfileDetails;

    /**
     * Fresh records: id 0, type and name null, and the details defaults from UserProfileDetails'
     * no-argument constructor (flags false, levels 0.0f, most mode, preset and band values -1).
     */
    public UserProfile() {
        mUserProfileItem = new UserProfileItem();
        mUserProfileDetails = new UserProfileDetails();
    }

    /**
     * Copies the two references, not the records. After p2 = new UserProfile(p1), calling
     * p2.setUserProfileName("x") makes p1.getUserProfileName() return "x" too. A null srcProfile
     * throws NullPointerException on the first field read.
     */
    public UserProfile(UserProfile srcProfile) {
        mUserProfileItem = srcProfile.mUserProfileItem;
        mUserProfileDetails = srcProfile.mUserProfileDetails;
    }

    /**
     * Takes the three identity values, then all 34 details values in UserProfileDetails'
     * declaration order. The item's GUID and avatar are left null.
     */
    public UserProfile(
            int mID,
            UserProfileSettings.ProfileType mType,
            String mName,
            boolean mSurroundEnable,
            float mSurroundLevel,
            boolean mCrystalizerEnable,
            float mCrystalizerLevel,
            boolean mXBassEnable,
            float mXBassLevel,
            int mXBassCrossFreq,
            boolean mSVMEnable,
            float mSVMLevel,
            int mSVMMode,
            boolean mDlgPlusEnable,
            float mDlgPlusLevel,
            boolean mVoiceFXEnable,
            int mVoiceFXPreset,
            boolean mVIPSVMEnable,
            float mVIPSVMLevel,
            boolean mNREnable,
            boolean mAECEnable,
            boolean mMicEQEnable,
            int mMicEQPreset,
            int mDolbyDRCMode,
            boolean mSpkEQEnable,
            int mSpkEQPreset,
            int mSpkEQPreamp,
            int mSpkEQBand0,
            int mSpkEQBand1,
            int mSpkEQBand2,
            int mSpkEQBand3,
            int mSpkEQBand4,
            int mSpkEQBand5,
            int mSpkEQBand6,
            int mSpkEQBand7,
            int mSpkEQBand8,
            int mSpkEQBand9
    ) {
        // Starts from default-constructed records and then overwrites every details field, so none
        // of the -1 defaults survive here.
        mUserProfileItem = new UserProfileItem();
        mUserProfileDetails = new UserProfileDetails();
        mUserProfileItem.mID = mID;
        mUserProfileItem.mType = mType;
        mUserProfileItem.mName = mName;
        mUserProfileDetails.mSurroundEnable = mSurroundEnable;
        mUserProfileDetails.mSurroundLevel = mSurroundLevel;
        mUserProfileDetails.mCrystalizerEnable = mCrystalizerEnable;
        mUserProfileDetails.mCrystalizerLevel = mCrystalizerLevel;
        mUserProfileDetails.mXBassEnable = mXBassEnable;
        mUserProfileDetails.mXBassLevel = mXBassLevel;
        mUserProfileDetails.mXBassCrossFreq = mXBassCrossFreq;
        mUserProfileDetails.mSVMEnable = mSVMEnable;
        mUserProfileDetails.mSVMLevel = mSVMLevel;
        mUserProfileDetails.mSVMMode = mSVMMode;
        mUserProfileDetails.mDlgPlusEnable = mDlgPlusEnable;
        mUserProfileDetails.mDlgPlusLevel = mDlgPlusLevel;
        mUserProfileDetails.mVoiceFXEnable = mVoiceFXEnable;
        mUserProfileDetails.mVoiceFXPreset = mVoiceFXPreset;
        mUserProfileDetails.mVIPSVMEnable = mVIPSVMEnable;
        mUserProfileDetails.mVIPSVMLevel = mVIPSVMLevel;
        mUserProfileDetails.mNREnable = mNREnable;
        mUserProfileDetails.mAECEnable = mAECEnable;
        mUserProfileDetails.mMicEQEnable = mMicEQEnable;
        mUserProfileDetails.mMicEQPreset = mMicEQPreset;
        mUserProfileDetails.mDolbyDRCMode = mDolbyDRCMode;
        mUserProfileDetails.mSpkEQEnable = mSpkEQEnable;
        mUserProfileDetails.mSpkEQPreset = mSpkEQPreset;
        mUserProfileDetails.mSpkEQPreamp = mSpkEQPreamp;
        mUserProfileDetails.mSpkEQBand0 = mSpkEQBand0;
        mUserProfileDetails.mSpkEQBand1 = mSpkEQBand1;
        mUserProfileDetails.mSpkEQBand2 = mSpkEQBand2;
        mUserProfileDetails.mSpkEQBand3 = mSpkEQBand3;
        mUserProfileDetails.mSpkEQBand4 = mSpkEQBand4;
        mUserProfileDetails.mSpkEQBand5 = mSpkEQBand5;
        mUserProfileDetails.mSpkEQBand6 = mSpkEQBand6;
        mUserProfileDetails.mSpkEQBand7 = mSpkEQBand7;
        mUserProfileDetails.mSpkEQBand8 = mSpkEQBand8;
        mUserProfileDetails.mSpkEQBand9 = mSpkEQBand9;
    }

    /**
     * Same as the full constructor minus id, type and name. The item stays default, so
     * getUserProfileID() returns 0 and the type and name getters return null until the setters are
     * called.
     */
    public UserProfile(
            boolean mSurroundEnable,
            float mSurroundLevel,
            boolean mCrystalizerEnable,
            float mCrystalizerLevel,
            boolean mXBassEnable,
            float mXBassLevel,
            int mXBassCrossFreq,
            boolean mSVMEnable,
            float mSVMLevel,
            int mSVMMode,
            boolean mDlgPlusEnable,
            float mDlgPlusLevel,
            boolean mVoiceFXEnable,
            int mVoiceFXPreset,
            boolean mVIPSVMEnable,
            float mVIPSVMLevel,
            boolean mNREnable,
            boolean mAECEnable,
            boolean mMicEQEnable,
            int mMicEQPreset,
            int mDolbyDRCMode,
            boolean mSpkEQEnable,
            int mSpkEQPreset,
            int mSpkEQPreamp,
            int mSpkEQBand0,
            int mSpkEQBand1,
            int mSpkEQBand2,
            int mSpkEQBand3,
            int mSpkEQBand4,
            int mSpkEQBand5,
            int mSpkEQBand6,
            int mSpkEQBand7,
            int mSpkEQBand8,
            int mSpkEQBand9
    ) {
        // A new item is still created so the identity getters and setters work without a null
        // check.
        mUserProfileItem = new UserProfileItem();
        mUserProfileDetails = new UserProfileDetails();
        mUserProfileDetails.mSurroundEnable = mSurroundEnable;
        mUserProfileDetails.mSurroundLevel = mSurroundLevel;
        mUserProfileDetails.mCrystalizerEnable = mCrystalizerEnable;
        mUserProfileDetails.mCrystalizerLevel = mCrystalizerLevel;
        mUserProfileDetails.mXBassEnable = mXBassEnable;
        mUserProfileDetails.mXBassLevel = mXBassLevel;
        mUserProfileDetails.mXBassCrossFreq = mXBassCrossFreq;
        mUserProfileDetails.mSVMEnable = mSVMEnable;
        mUserProfileDetails.mSVMLevel = mSVMLevel;
        mUserProfileDetails.mSVMMode = mSVMMode;
        mUserProfileDetails.mDlgPlusEnable = mDlgPlusEnable;
        mUserProfileDetails.mDlgPlusLevel = mDlgPlusLevel;
        mUserProfileDetails.mVoiceFXEnable = mVoiceFXEnable;
        mUserProfileDetails.mVoiceFXPreset = mVoiceFXPreset;
        mUserProfileDetails.mVIPSVMEnable = mVIPSVMEnable;
        mUserProfileDetails.mVIPSVMLevel = mVIPSVMLevel;
        mUserProfileDetails.mNREnable = mNREnable;
        mUserProfileDetails.mAECEnable = mAECEnable;
        mUserProfileDetails.mMicEQEnable = mMicEQEnable;
        mUserProfileDetails.mMicEQPreset = mMicEQPreset;
        mUserProfileDetails.mDolbyDRCMode = mDolbyDRCMode;
        mUserProfileDetails.mSpkEQEnable = mSpkEQEnable;
        mUserProfileDetails.mSpkEQPreset = mSpkEQPreset;
        mUserProfileDetails.mSpkEQPreamp = mSpkEQPreamp;
        mUserProfileDetails.mSpkEQBand0 = mSpkEQBand0;
        mUserProfileDetails.mSpkEQBand1 = mSpkEQBand1;
        mUserProfileDetails.mSpkEQBand2 = mSpkEQBand2;
        mUserProfileDetails.mSpkEQBand3 = mSpkEQBand3;
        mUserProfileDetails.mSpkEQBand4 = mSpkEQBand4;
        mUserProfileDetails.mSpkEQBand5 = mSpkEQBand5;
        mUserProfileDetails.mSpkEQBand6 = mSpkEQBand6;
        mUserProfileDetails.mSpkEQBand7 = mSpkEQBand7;
        mUserProfileDetails.mSpkEQBand8 = mSpkEQBand8;
        mUserProfileDetails.mSpkEQBand9 = mSpkEQBand9;
    }

    /**
     * Setters write straight into the item, which may be shared through the copy constructor, so
     * the change shows in every profile holding that item.
     */
    public void setUserProfileID(int id) {
        mUserProfileItem.mID = id;
    }

    public void setUserProfileType(UserProfileSettings.ProfileType type) {
        mUserProfileItem.mType = type;
    }

    public void setUserProfileName(String name) {
        mUserProfileItem.mName = name;
    }

    /**
     * Getters return the item's current field values, including changes made through another
     * profile that shares the same item.
     */
    public int getUserProfileID() {
        return mUserProfileItem.mID;
    }

    /**
     * Returns null for profiles built by the no-argument or details-only constructor until
     * setUserProfileType is called.
     */
    public UserProfileSettings.ProfileType getUserProfileType() {
        return mUserProfileItem.mType;
    }

    public String getUserProfileName() {
        return mUserProfileItem.mName;
    }
}
