/*
 * Stores user profiles as a JSON array in shared preferences and moves effect values between them
 * and the device. Two parallel lists, mItems for identity and mDetails for values, are read lazily
 * by load on first use and written back whole by save, which then tells listeners the list
 * changed; entry i of one belongs with entry i of the other. EFFECTS ties each details field to
 * its device parameter, and the parameter's enum type decides which request carries it: an etParam
 * batch, an etParamVIP batch, or a single call for the Dolby parameter. handle fills mCurrent from
 * replies, and createUserProfile copies from it.
 */
package com.fennolor.central.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.etParamDDD;
import com.fennolor.lib.soundcoreMgr.etParamVIP;
import com.fennolor.lib.soundcoreMgr.stParamEx;
import com.fennolor.lib.soundcoreMgr.stParamsVIP;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetParamCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Named snapshots of all effect settings (user profiles), kept in the app's preferences. While it
 * has listeners this class caches the effect values the device reports; getCurrentSettings asks
 * for all of them, createUserProfile saves the cache under a name, and applyUserProfile sends a
 * profile back to the device and stores its GUID there as the active profile (data store 1).
 */
public class UserProfileSettings extends DeviceSettings<UserProfileSettings.Listener> {
    private static final String TAG = "UserProfileSettings";
    private static final String PREFERENCE_USER_PROFILES = "User Profiles";

    public enum ProfileType {
        USER
    }

    public interface Listener {
        /**
         * Profiles were added, renamed or deleted.
         */
        void updateUserProfileList();

        /**
         * Effect values arrived from the device.
         */
        void updateCurrentSettings();
    }

    /**
     * Each UserProfileDetails field with the feature and parameter the device keeps it in.
     */
    private static final Object[][] EFFECTS = {
        { "mSurroundEnable", etFeature.eFeature_Effects_CMSS3D, etParam.eParamCMSS3D_Enable },
        { "mSurroundLevel", etFeature.eFeature_Effects_CMSS3D, etParam.eParamCMSS3D_Immersionlevel },
        { "mCrystalizerEnable", etFeature.eFeature_Effects_Crystalizer, etParam.eParamCrystalizer_Enable },
        { "mCrystalizerLevel", etFeature.eFeature_Effects_Crystalizer, etParam.eParamCrystalizer_Level },
        { "mXBassEnable", etFeature.eFeature_Effects_XBass, etParam.eParamXBass_Enable },
        { "mXBassLevel", etFeature.eFeature_Effects_XBass, etParam.eParamXBass_Strength },
        { "mXBassCrossFreq", etFeature.eFeature_Effects_XBass, etParam.eParamXBass_Freq_Hz },
        { "mSVMEnable", etFeature.eFeature_Effects_SmartVolume, etParam.eParamSmartVolume_Enable },
        { "mSVMLevel", etFeature.eFeature_Effects_SmartVolume, etParam.eParamSmartVolume_Strength },
        { "mSVMMode", etFeature.eFeature_Effects_SmartVolume, etParam.eParamSmartVolume_Mode },
        { "mDlgPlusEnable", etFeature.eFeature_Effects_DialogPlus, etParam.eParamDialogPlus_Enable },
        { "mDlgPlusLevel", etFeature.eFeature_Effects_DialogPlus, etParam.eParamDialogPlus_Strength },
        { "mSpkEQEnable", etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Enable },
        { "mSpkEQPreamp", etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Preamp_Gain },
        { "mSpkEQBand0", etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Band0_Gain },
        { "mSpkEQBand1", etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Band1_Gain },
        { "mSpkEQBand2", etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Band2_Gain },
        { "mSpkEQBand3", etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Band3_Gain },
        { "mSpkEQBand4", etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Band4_Gain },
        { "mSpkEQBand5", etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Band5_Gain },
        { "mSpkEQBand6", etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Band6_Gain },
        { "mSpkEQBand7", etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Band7_Gain },
        { "mSpkEQBand8", etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Band8_Gain },
        { "mSpkEQBand9", etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Band9_Gain },
        { "mVoiceFXEnable", etFeature.eFeature_Effects_VoiceFX, etParamVIP.eParamVIPVFX_Enable },
        { "mVIPSVMEnable", etFeature.eFeature_Effects_MicSmartVolume, etParamVIP.eParamVIPMicSVM_Enable },
        { "mVIPSVMLevel", etFeature.eFeature_Effects_MicSmartVolume, etParamVIP.eParamVIPMicSVM_Strength },
        { "mNREnable", etFeature.eFeature_Effects_NoiseReduction, etParamVIP.eParamVIPNoiseReduction_Enable },
        { "mAECEnable", etFeature.eFeature_Effects_AEC, etParamVIP.eParamVIPACE_Enable },
        { "mMicEQEnable", etFeature.eFeature_Effects_MicEQ, etParamVIP.eParamVIPMicEQ_Enable },
        { "mDolbyDRCMode", etFeature.eFeature_DynamicRangeCompression, etParamDDD.eParamDDDDynamicRange }
    };

    /**
     * Last value reported for each EFFECTS parameter, keyed by the parameter constant and locked
     * on itself in handle and createUserProfile; entries are never removed, so a value stays until
     * a newer reply replaces it.
     */
    private final HashMap<Object, Float> mCurrent = new HashMap<Object, Float>();
    /**
     * Null until load runs; after that it stays loaded and is kept in step with mDetails by index.
     */
    private ArrayList<UserProfileItem> mItems = null;
    private ArrayList<UserProfileDetails> mDetails = null;

    public UserProfileSettings(DeviceControl dc) {
        super(dc);
    }

    private SharedPreferences prefs() {
        return mDevice.getContext().getSharedPreferences(DeviceServices.PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    private static Field field(Object[] effect) {
        try {
            // The names in EFFECTS must match public fields of UserProfileDetails exactly; a
            // mismatch throws IllegalStateException when that entry is first used.
            return UserProfileDetails.class.getField((String) effect[0]);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The field's value as the device holds it: a switch is 1 or 0.
     */
    private static float value(UserProfileDetails details, Object[] effect) {
        try {
            Object value = field(effect).get(details);
            // A true switch becomes 1 and a false one 0; any other field must hold a Number.
            return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).floatValue();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setValue(UserProfileDetails details, Field field, double value) {
        try {
            // Chosen by field type: a boolean is true for any nonzero value (0.5 gives true), a
            // float is narrowed, and any other type is written with setInt, truncating toward zero
            // (2.7 gives 2).
            if (field.getType() == boolean.class) {
                field.setBoolean(details, value != 0);
            } else if (field.getType() == float.class) {
                field.setFloat(details, (float) value);
            } else {
                field.setInt(details, (int) value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load() {
        // Loaded once per instance; later changes reach preferences only through save.
        if (mItems != null) {
            return;
        }
        mItems = new ArrayList<UserProfileItem>();
        mDetails = new ArrayList<UserProfileDetails>();
        try {
            // An absent preference reads as an empty array, so there are no profiles.
            JSONArray profiles = new JSONArray(prefs().getString(PREFERENCE_USER_PROFILES, "[]"));
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.getJSONObject(i);
                // mAvatar is optional and comes back null when absent; save leaves the key out for
                // a null avatar, since org.json's put removes a key given null.
                mItems.add(new UserProfileItem(profile.getInt("mID"), ProfileType.valueOf(profile.getString("mType")),
                        profile.getString("mGUID"), profile.getString("mName"), profile.optString("mAvatar", null)));
                UserProfileDetails details = new UserProfileDetails();
                for (Field field : UserProfileDetails.class.getFields()) {
                    // Every public field of UserProfileDetails must be present in each stored
                    // profile as a number; save writes booleans as 1 or 0 so they read back
                    // through setValue.
                    setValue(details, field, profile.getDouble(field.getName()));
                }
                mDetails.add(details);
            }
        } catch (JSONException e) {
            // A malformed entry ends parsing there; the error is logged, not thrown, and entries
            // read before it remain.
            CtUtilityLogger.w(TAG, "load() - unreadable user profiles", e);
        }
    }

    private void save() {
        JSONArray profiles = new JSONArray();
        try {
            for (int i = 0; i < mItems.size(); i++) {
                UserProfileItem item = mItems.get(i);
                JSONObject profile = new JSONObject().put("mID", item.mID).put("mType", item.mType.name())
                        .put("mGUID", item.mGUID).put("mName", item.mName).put("mAvatar", item.mAvatar);
                for (Field field : UserProfileDetails.class.getFields()) {
                    Object value = field.get(mDetails.get(i));
                    // Booleans go out as 1 or 0 so that load can read every field with getDouble.
                    profile.put(field.getName(), value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value);
                }
                profiles.put(profile);
            }
        } catch (JSONException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // The whole list replaces the stored string on every change; apply() writes
        // asynchronously, and listeners are told afterwards.
        prefs().edit().putString(PREFERENCE_USER_PROFILES, profiles.toString()).apply();
        for (Listener listener : listeners()) {
            listener.updateUserProfileList();
        }
    }

    public ArrayList<UserProfile> getUserProfiles() {
        load();
        ArrayList<UserProfile> profiles = new ArrayList<UserProfile>();
        // New UserProfile objects are built on each call from the two lists at the same index.
        for (int i = 0; i < mItems.size(); i++) {
            UserProfileItem item = mItems.get(i);
            UserProfileDetails d = mDetails.get(i);
            profiles.add(new UserProfile(item.mID, item.mType, item.mName, d.mSurroundEnable, d.mSurroundLevel,
                    d.mCrystalizerEnable, d.mCrystalizerLevel, d.mXBassEnable, d.mXBassLevel, d.mXBassCrossFreq,
                    d.mSVMEnable, d.mSVMLevel, d.mSVMMode, d.mDlgPlusEnable, d.mDlgPlusLevel, d.mVoiceFXEnable,
                    d.mVoiceFXPreset, d.mVIPSVMEnable, d.mVIPSVMLevel, d.mNREnable, d.mAECEnable, d.mMicEQEnable,
                    d.mMicEQPreset, d.mDolbyDRCMode, d.mSpkEQEnable, d.mSpkEQPreset, d.mSpkEQPreamp, d.mSpkEQBand0,
                    d.mSpkEQBand1, d.mSpkEQBand2, d.mSpkEQBand3, d.mSpkEQBand4, d.mSpkEQBand5, d.mSpkEQBand6,
                    d.mSpkEQBand7, d.mSpkEQBand8, d.mSpkEQBand9));
        }
        return profiles;
    }

    private int position(int id) {
        load();
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).mID == id) {
                return i;
            }
        }
        // -1 makes rename, delete and apply do nothing for an unknown id.
        return -1;
    }

    /**
     * Asks the device for every effect value; the answers reach Listener.updateCurrentSettings.
     */
    public void getCurrentSettings() {
        // The table splits into 24 etParam entries for the speaker batch, 6 etParamVIP entries for
        // the mic batch, and the single etParamDDD entry, which is read alone.
        ArrayList<Object[]> spk = new ArrayList<Object[]>(), mic = new ArrayList<Object[]>();
        for (Object[] effect : EFFECTS) {
            if (effect[2] instanceof etParam) {
                spk.add(effect);
            } else if (effect[2] instanceof etParamVIP) {
                mic.add(effect);
            } else {
                lib().GetParamValue(etContext.eContext_Standard, (etFeature) effect[1], (etParamDDD) effect[2]);
            }
        }
        // With details null every value slot is 0, as a read only needs features and parameters.
        lib().GetParamValues(etContext.eContext_Standard, spkParams(spk, null));
        lib().GetParamValues_VIP(etContext.eContext_Standard, micParams(mic, null));
    }

    private static stParamEx spkParams(ArrayList<Object[]> effects, UserProfileDetails details) {
        stParamEx params = new stParamEx(effects.size());
        for (int i = 0; i < params.numParam; i++) {
            params.feature[i] = (etFeature) effects.get(i)[1];
            params.param[i] = (etParam) effects.get(i)[2];
            // Same order as the list given, so entry i of the request is entry i of effects.
            params.value[i] = details != null ? value(details, effects.get(i)) : 0;
        }
        return params;
    }

    private static stParamsVIP micParams(ArrayList<Object[]> effects, UserProfileDetails details) {
        stParamsVIP params = new stParamsVIP(effects.size());
        for (int i = 0; i < params.numParam; i++) {
            params.feature[i] = (etFeature) effects.get(i)[1];
            params.param[i] = (etParamVIP) effects.get(i)[2];
            params.value[i] = details != null ? value(details, effects.get(i)) : 0;
        }
        return params;
    }

    /**
     * Saves the effect values last read from the device, with the current presets, under a new
     * id and GUID.
     */
    public UserProfile createUserProfile(String name) {
        load();
        int id = 0;
        for (UserProfileItem item : mItems) {
            // The new id is one above the largest in use, 0 for an empty list; ids 0 and 3 give 4,
            // so a deleted id comes back only when it was the highest.
            id = Math.max(id, item.mID + 1);
        }
        UserProfileDetails details = new UserProfileDetails();
        synchronized (mCurrent) {
            for (Object[] effect : EFFECTS) {
                Float value = mCurrent.get(effect[2]);
                // A parameter never reported keeps the value a new UserProfileDetails starts with.
                if (value != null) {
                    setValue(details, field(effect), value);
                }
            }
        }
        // Presets are not in EFFECTS; they are read from the library at the moment of saving.
        details.mVoiceFXPreset = lib().GetCurrentActiveVoiceFXPresetIndex();
        details.mMicEQPreset = lib().GetCurrentActiveMicEQPresetIndex();
        details.mSpkEQPreset = lib().GetCurrentActiveGraphicEQPresetIndex();
        mItems.add(new UserProfileItem(id, ProfileType.USER, UUID.randomUUID().toString(), name, null));
        mDetails.add(details);
        save();
        // The new profile was appended last, so the last element of the rebuilt list is it.
        return getUserProfiles().get(mItems.size() - 1);
    }

    public void renameUserProfile(int id, String name) {
        int i = position(id);
        if (i >= 0) {
            mItems.get(i).mName = name;
            save();
        }
    }

    public void deleteUserProfile(int id) {
        int i = position(id);
        if (i >= 0) {
            mItems.remove(i);
            mDetails.remove(i);
            save();
        }
    }

    /**
     * Sends all the profile's effect values and presets, then makes its GUID the device's active
     * profile.
     */
    public void applyUserProfile(int id) {
        int i = position(id);
        if (i < 0) {
            return;
        }
        UserProfileDetails details = mDetails.get(i);
        ArrayList<Object[]> spk = new ArrayList<Object[]>(), mic = new ArrayList<Object[]>();
        for (Object[] effect : EFFECTS) {
            if (effect[2] instanceof etParam) {
                spk.add(effect);
            } else if (effect[2] instanceof etParamVIP) {
                mic.add(effect);
            } else if (details.mDolbyDRCMode >= 0) {
                lib().SetParamValue(etContext.eContext_Standard, (etFeature) effect[1], (etParamDDD) effect[2],
                        details.mDolbyDRCMode);
            }
        }
        lib().SetParamValues(etContext.eContext_Standard, spkParams(spk, details));
        lib().SetParamValues(etContext.eContext_Standard, micParams(mic, details));
        if (details.mVoiceFXPreset >= 0) {
            // Each preset list is fetched before its active preset is set; a negative preset index
            // skips both calls.
            lib().GetVoiceFXPresetsList();
            lib().SetActivePresetVoiceFX(details.mVoiceFXPreset);
        }
        if (details.mMicEQPreset >= 0) {
            lib().GetMicEQPresetsList();
            lib().SetActivePresetMicEQ(details.mMicEQPreset);
        }
        // The GUID was made by UUID.randomUUID in createUserProfile, so it parses back; it goes to
        // data store 1 after all the values and presets have been sent.
        lib().setDataStore((short) 1, UUID.fromString(mItems.get(i).mGUID));
    }

    @Override
    void handle(Object arg) {
        if (arg instanceof GetParamCallback) {
            GetParamCallback reply = (GetParamCallback) arg;
            boolean read = false;
            synchronized (mCurrent) {
                for (int i = 0; i < reply.count(); i++) {
                    for (Object[] effect : EFFECTS) {
                        // Parameters are enum constants, so identity matches; a reply may carry
                        // several values, each stored as a float.
                        if (reply.param(i) == effect[2]) {
                            mCurrent.put(effect[2], reply.value(i));
                            read = true;
                        }
                    }
                }
            }
            // Listeners are told once per reply, after the lock is released, and only when at
            // least one value belonged to EFFECTS; replies about other parameters change nothing.
            if (read) {
                for (Listener listener : listeners()) {
                    listener.updateCurrentSettings();
                }
            }
        }
    }
}
