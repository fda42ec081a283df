/*
 * Holds one profile's audio-effect settings as 34 public mutable fields that callers read and
 * write directly. The fields run as an enable flag plus a level, mode or preset for each effect,
 * then microphone options, a DRC mode, and a ten-band speaker EQ with preset and preamp. Three
 * constructors cover the cases: default values, a field-by-field copy of another instance, and
 * explicit values in declaration order. Every field is a primitive, so the copy constructor gives
 * a fully independent instance, unlike UserProfile's copy constructor, which shares this object.
 */
package com.fennolor.central.device;

public class UserProfileDetails {
    /**
     * No range is checked anywhere in this class, so any float or int, including negatives or NaN
     * levels, is stored exactly as given.
     */
    public boolean mSurroundEnable;
    public float mSurroundLevel;
    public boolean mCrystalizerEnable;
    public float mCrystalizerLevel;
    public boolean mXBassEnable;
    public float mXBassLevel;
    public int mXBassCrossFreq;
    public boolean mSVMEnable;
    public float mSVMLevel;
    public int mSVMMode;
    public boolean mDlgPlusEnable;
    public float mDlgPlusLevel;
    public boolean mVoiceFXEnable;
    public int mVoiceFXPreset;
    public boolean mVIPSVMEnable;
    public float mVIPSVMLevel;
    public boolean mNREnable;
    public boolean mAECEnable;
    public boolean mMicEQEnable;
    public int mMicEQPreset;
    public int mDolbyDRCMode;
    public boolean mSpkEQEnable;
    public int mSpkEQPreset;
    public int mSpkEQPreamp;
    /**
     * The ten bands are separate fields rather than an array, so code that walks them must name
     * mSpkEQBand0 through mSpkEQBand9 one by one. Adding a band means updating every constructor
     * here and in UserProfile.
     */
    public int mSpkEQBand0;
    public int mSpkEQBand1;
    public int mSpkEQBand2;
    public int mSpkEQBand3;
    public int mSpkEQBand4;
    public int mSpkEQBand5;
    public int mSpkEQBand6;
    public int mSpkEQBand7;
    public int mSpkEQBand8;
    public int mSpkEQBand9;

    /**
     * Every flag defaults to false and every float level to 0.0f. The int defaults differ:
     * mXBassCrossFreq is 0 while the other ints are -1, so a default mXBassCrossFreq reads 0 but a
     * default mSpkEQBand0 reads -1, and code testing these ints cannot treat them alike.
     */
    public UserProfileDetails() {
        mSurroundEnable = false;
        mSurroundLevel = 0.0f;
        mCrystalizerEnable = false;
        mCrystalizerLevel = 0.0f;
        mXBassEnable = false;
        mXBassLevel = 0.0f;
        mXBassCrossFreq = 0;
        mSVMEnable = false;
        mSVMLevel = 0.0f;
        mSVMMode = -1;
        mDlgPlusEnable = false;
        mDlgPlusLevel = 0.0f;
        mVoiceFXEnable = false;
        mVoiceFXPreset = -1;
        mVIPSVMEnable = false;
        mVIPSVMLevel = 0.0f;
        mNREnable = false;
        mAECEnable = false;
        mMicEQEnable = false;
        mMicEQPreset = -1;
        mDolbyDRCMode = -1;
        mSpkEQEnable = false;
        mSpkEQPreset = -1;
        mSpkEQPreamp = -1;
        mSpkEQBand0 = -1;
        mSpkEQBand1 = -1;
        mSpkEQBand2 = -1;
        mSpkEQBand3 = -1;
        mSpkEQBand4 = -1;
        mSpkEQBand5 = -1;
        mSpkEQBand6 = -1;
        mSpkEQBand7 = -1;
        mSpkEQBand8 = -1;
        mSpkEQBand9 = -1;
    }

    /**
     * Copies all 34 fields one by one, and a null source throws NullPointerException on the first
     * read. A field added to the class must be added here too, or the copy keeps the Java default
     * (false, 0 or 0.0f) rather than the -1 set by the no-argument constructor.
     */
    public UserProfileDetails(UserProfileDetails srcUserProfileDetails) {
        mSurroundEnable = srcUserProfileDetails.mSurroundEnable;
        mSurroundLevel = srcUserProfileDetails.mSurroundLevel;

        mCrystalizerEnable = srcUserProfileDetails.mCrystalizerEnable;
        mCrystalizerLevel = srcUserProfileDetails.mCrystalizerLevel;

        mXBassEnable = srcUserProfileDetails.mXBassEnable;
        mXBassLevel = srcUserProfileDetails.mXBassLevel;
        mXBassCrossFreq = srcUserProfileDetails.mXBassCrossFreq;

        mSVMEnable = srcUserProfileDetails.mSVMEnable;
        mSVMLevel = srcUserProfileDetails.mSVMLevel;
        mSVMMode = srcUserProfileDetails.mSVMMode;

        mDlgPlusEnable = srcUserProfileDetails.mDlgPlusEnable;
        mDlgPlusLevel = srcUserProfileDetails.mDlgPlusLevel;

        mVoiceFXEnable = srcUserProfileDetails.mVoiceFXEnable;
        mVoiceFXPreset = srcUserProfileDetails.mVoiceFXPreset;

        mVIPSVMEnable = srcUserProfileDetails.mVIPSVMEnable;
        mVIPSVMLevel = srcUserProfileDetails.mVIPSVMLevel;

        mNREnable = srcUserProfileDetails.mNREnable;
        mAECEnable = srcUserProfileDetails.mAECEnable;
        mMicEQEnable = srcUserProfileDetails.mMicEQEnable;
        mMicEQPreset = srcUserProfileDetails.mMicEQPreset;
        mDolbyDRCMode = srcUserProfileDetails.mDolbyDRCMode;
        mSpkEQEnable = srcUserProfileDetails.mSpkEQEnable;

        mSpkEQPreset = srcUserProfileDetails.mSpkEQPreset;
        mSpkEQPreamp = srcUserProfileDetails.mSpkEQPreamp;
        mSpkEQBand0 = srcUserProfileDetails.mSpkEQBand0;
        mSpkEQBand1 = srcUserProfileDetails.mSpkEQBand1;
        mSpkEQBand2 = srcUserProfileDetails.mSpkEQBand2;
        mSpkEQBand3 = srcUserProfileDetails.mSpkEQBand3;
        mSpkEQBand4 = srcUserProfileDetails.mSpkEQBand4;
        mSpkEQBand5 = srcUserProfileDetails.mSpkEQBand5;
        mSpkEQBand6 = srcUserProfileDetails.mSpkEQBand6;
        mSpkEQBand7 = srcUserProfileDetails.mSpkEQBand7;
        mSpkEQBand8 = srcUserProfileDetails.mSpkEQBand8;
        mSpkEQBand9 = srcUserProfileDetails.mSpkEQBand9;
    }

    /**
     * Parameter order matters because many neighbours share a type. Swapping two adjacent booleans
     * such as NREnable and AECEnable still compiles but stores each value in the other's field.
     */
    public UserProfileDetails
    (
            boolean surroundEnable,
            float surroundLevel,
            boolean crystalizerEnable,
            float crystalizerLevel,
            boolean xBassEnable,
            float xBassLevel,
            int xBassCrossFreq,
            boolean SVMEnable,
            float SVMLevel,
            int SVMMode,
            boolean DlgPlusEnable,
            float DlgPlusLevel,
            boolean VoiceFXEnable,
            int VoiceFXPreset,
            boolean VIPSVMEnable,
            float VIPSVMLevel,
            boolean NREnable,
            boolean AECEnable,
            boolean MicEQEnable,
            int MicEQPreset,
            int DolbyDRCMode,
            boolean SpkEQEnable,
            int SpkEQPreset,
            int SpkEQPreamp,
            int SpkEQBand0,
            int SpkEQBand1,
            int SpkEQBand2,
            int SpkEQBand3,
            int SpkEQBand4,
            int SpkEQBand5,
            int SpkEQBand6,
            int SpkEQBand7,
            int SpkEQBand8,
            int SpkEQBand9
    ) {
        mSurroundEnable = surroundEnable;
        mSurroundLevel = surroundLevel;

        mCrystalizerEnable = crystalizerEnable;
        mCrystalizerLevel = crystalizerLevel;

        mXBassEnable = xBassEnable;
        mXBassLevel = xBassLevel;
        mXBassCrossFreq = xBassCrossFreq;

        mSVMEnable = SVMEnable;
        mSVMLevel = SVMLevel;
        mSVMMode = SVMMode;

        mDlgPlusEnable = DlgPlusEnable;
        mDlgPlusLevel = DlgPlusLevel;

        mVoiceFXEnable = VoiceFXEnable;
        mVoiceFXPreset = VoiceFXPreset;

        mVIPSVMEnable = VIPSVMEnable;
        mVIPSVMLevel = VIPSVMLevel;

        mNREnable = NREnable;
        mAECEnable = AECEnable;
        mMicEQEnable = MicEQEnable;
        mMicEQPreset = MicEQPreset;

        mDolbyDRCMode = DolbyDRCMode;

        mSpkEQEnable = SpkEQEnable;
        mSpkEQPreset = SpkEQPreset;
        mSpkEQPreamp = SpkEQPreamp;
        mSpkEQBand0 = SpkEQBand0;
        mSpkEQBand1 = SpkEQBand1;
        mSpkEQBand2 = SpkEQBand2;
        mSpkEQBand3 = SpkEQBand3;
        mSpkEQBand4 = SpkEQBand4;
        mSpkEQBand5 = SpkEQBand5;
        mSpkEQBand6 = SpkEQBand6;
        mSpkEQBand7 = SpkEQBand7;
        mSpkEQBand8 = SpkEQBand8;
        mSpkEQBand9 = SpkEQBand9;
    }
}
