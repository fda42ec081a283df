/*
 * Holds the graphic EQ state for one device and keeps its preset list in step with it.
 * initEqSettings must run first: it reads this device's user presets from the preferences, counts
 * the factory presets and builds the list, which is empty until then. Changes go out through the
 * library and are cached in mCurve at once, and device replies arriving in handle update the same
 * cache. After a change the selected row is found again by comparing mCurve with each preset's
 * curve, and listeners hear of bands, list and selection.
 */
package com.fennolor.central.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennolor.central.R;
import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.stParamEx;
import com.fennolor.lib.soundcoreMgr.stParamInfo;
import com.fennolor.lib.soundcoreMgr.stParamRange;
import com.fennolor.lib.usereqpresetsMgr.CtUserEqPresetItem;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetParamCallback;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The graphic EQ: on/off, the preamp and ten bands in whole dB, and a preset list of the device's
 * factory presets, the user's presets for the current device (kept in the app's preferences) and a
 * last "custom" row. The list is one live instance that this class changes in place. The current
 * curve is cached from the device's answers and from what is sent; the selected preset is the row
 * whose curve equals it, else the custom row.
 */
public class EqSettings extends DeviceSettings<EqSettings.Listener> {
    private static final String TAG = "EqSettings";
    /**
     * The device address is appended to this prefix, so each device keeps its own JSON array of
     * user presets under its own key.
     */
    private static final String PREFERENCE_USER_PRESETS = "User EQ Presets ";

    /**
     * EqBand1 to EqBand10 are the device's bands 0 to 9; EqBandGain is the preamp.
     */
    public enum EqBand {
        EqBand1, EqBand2, EqBand3, EqBand4, EqBand5, EqBand6, EqBand7, EqBand8, EqBand9, EqBand10, EqBandGain
    }

    public enum PresetType {
        FACTORY,
        USER,
        CUSTOM
    }

    public interface Listener {
        void updateEqCheckbox(boolean enable);
        void updateEqPresetList();
        void updateEqPresetSelection(int index);
        void updateEqBand(EqBand band, int value);
        void updateEqBands(EqPresetBands bands);
    }

    /**
     * The curve's parameters: preamp, then bands 0 to 9, the order of EqPresetBands and of the
     * user presets.
     */
    private static final etParam[] CURVE = {
        etParam.eParamEQ_Preamp_Gain, etParam.eParamEQ_Band0_Gain, etParam.eParamEQ_Band1_Gain,
        etParam.eParamEQ_Band2_Gain, etParam.eParamEQ_Band3_Gain, etParam.eParamEQ_Band4_Gain,
        etParam.eParamEQ_Band5_Gain, etParam.eParamEQ_Band6_Gain, etParam.eParamEQ_Band7_Gain,
        etParam.eParamEQ_Band8_Gain, etParam.eParamEQ_Band9_Gain
    };

    private final ArrayList<EqPresetItem> mPresets = new ArrayList<EqPresetItem>();
    private final ArrayList<CtUserEqPresetItem> mUserPresets = new ArrayList<CtUserEqPresetItem>();
    /**
     * Last known curve in CURVE order, with the preamp at index 0. It holds floats because device
     * replies and factory presets give floats.
     */
    private final float[] mCurve = new float[CURVE.length];
    /**
     * Factory rows take list positions 0 to mNumFactoryPresets - 1, so user preset k sits at
     * position mNumFactoryPresets + k. Every conversion from a list position to a user preset
     * subtracts this.
     */
    private int mNumFactoryPresets = 0;
    private String mDeviceAddress = null;

    public EqSettings(DeviceControl dc) {
        super(dc);
    }

    /**
     * Loads the device's factory preset names and the user presets saved for this device.
     */
    public void initEqSettings(String deviceAddress) {
        mDeviceAddress = deviceAddress;
        // Cleared first so that calling this again, for example with another device address, does
        // not keep the previous device's presets.
        mUserPresets.clear();
        try {
            // Each stored entry is an array of id, name, then the eleven curve values from index 2
            // on. A missing key reads as an empty array, which gives no user presets.
            JSONArray presets = new JSONArray(prefs().getString(PREFERENCE_USER_PRESETS + deviceAddress, "[]"));
            for (int i = 0; i < presets.length(); i++) {
                JSONArray preset = presets.getJSONArray(i);
                int[] v = new int[CURVE.length];
                for (int j = 0; j < v.length; j++) {
                    v[j] = preset.getInt(2 + j);
                }
                mUserPresets.add(new CtUserEqPresetItem(preset.getInt(0), deviceAddress, preset.getString(1), v[0], v[1],
                        v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10]));
            }
        } catch (JSONException e) {
            // Entries read before the unreadable one stay loaded and the rest are dropped. The
            // factory count and the list are still built below.
            CtUtilityLogger.w(TAG, "initEqSettings() - unreadable user presets", e);
        }
        mNumFactoryPresets = lib().GetGraphicEQPresetsList().length;
        rebuildPresetList();
    }

    private SharedPreferences prefs() {
        return mDevice.getContext().getSharedPreferences(DeviceServices.PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    private void saveUserPresets() {
        JSONArray presets = new JSONArray();
        for (CtUserEqPresetItem user : mUserPresets) {
            JSONArray preset = new JSONArray().put(user.getPresetID()).put(user.getPresetName());
            // Written in the same order that initEqSettings reads back: id, name, then the curve.
            for (int value : curve(user)) {
                preset.put(value);
            }
            presets.put(preset);
        }
        // apply() writes in the background, and mUserPresets in memory stays what this class works
        // from.
        prefs().edit().putString(PREFERENCE_USER_PRESETS + mDeviceAddress, presets.toString()).apply();
    }

    private static int[] curve(CtUserEqPresetItem user) {
        return new int[] { user.getPreamp(), user.getBand0(), user.getBand1(), user.getBand2(), user.getBand3(),
            user.getBand4(), user.getBand5(), user.getBand6(), user.getBand7(), user.getBand8(), user.getBand9() };
    }

    private int[] currentCurve() {
        int[] v = new int[CURVE.length];
        for (int i = 0; i < v.length; i++) {
            // Rounding lets a cached float such as 2.6 compare as 3 against the integer user
            // presets. 2.5 becomes 3 and -2.5 becomes -2.
            v[i] = Math.round(mCurve[i]);
        }
        return v;
    }

    private void rebuildPresetList() {
        mPresets.clear();
        String[] names = lib().GetGraphicEQPresetsList();
        for (int i = 0; i < names.length; i++) {
            mPresets.add(new EqPresetItem(i, PresetType.FACTORY, names[i]));
        }
        for (CtUserEqPresetItem user : mUserPresets) {
            mPresets.add(new EqPresetItem(user.getPresetID(), PresetType.USER, user.getPresetName()));
        }
        // The custom row is always added last, so its position is mPresets.size() - 1.
        mPresets.add(new EqPresetItem(-1, PresetType.CUSTOM, mDevice.getContext().getString(R.string.eq_preset_custom)));
    }

    public ArrayList<EqPresetItem> getEqPresetsList() {
        // Returns the live list itself. rebuildPresetList clears and refills this same instance,
        // so holders of the list see the new rows by the time updateEqPresetList is called.
        return mPresets;
    }

    public EqPresetItem getEqPresetItem(int position) {
        return (position >= 0 && position < mPresets.size()) ? mPresets.get(position) : null;
    }

    /**
     * The list position of the preset whose curve is the current one, else of the custom row; -1
     * before initEqSettings.
     */
    public int getEqPresetIndex() {
        for (int i = 0; i < mNumFactoryPresets; i++) {
            stParamEx factory = lib().GetFactoryPresetGraphicEQ(i);
            int j = 0;
            // Factory curves are compared unrounded, as exact floats in CURVE order. They are
            // checked before the user presets, so a user preset whose curve equals a factory one
            // is never the row selected.
            while (j < CURVE.length && factory.value[j] == mCurve[j]) {
                j++;
            }
            if (j == CURVE.length) {
                return i;
            }
        }
        int[] current = currentCurve();
        for (int i = 0; i < mUserPresets.size(); i++) {
            if (Arrays.equals(curve(mUserPresets.get(i)), current)) {
                // Example: with 8 factory presets, a match on the second user preset (i = 1) gives
                // position 9.
                return mNumFactoryPresets + i;
            }
        }
        // Without a match this is the custom row. Before initEqSettings the list is empty, so this
        // yields -1.
        return mPresets.size() - 1;
    }

    /**
     * Sends the factory or user preset at this list position; the custom row sends nothing.
     */
    public void setEqPreset(int position) {
        EqPresetItem item = getEqPresetItem(position);
        if (item == null || item.m_type == PresetType.CUSTOM) {
            return;
        }
        if (item.m_type == PresetType.FACTORY) {
            lib().SetActivePresetGraphicEQ(item.m_id);
            // The factory values are copied into the cache in CURVE order, so the selection check
            // and currentCurve see the new curve without waiting for a device reply.
            System.arraycopy(lib().GetFactoryPresetGraphicEQ(item.m_id).value, 0, mCurve, 0, CURVE.length);
        } else {
            // Turns the list position into a user preset index. With 8 factory presets, position
            // 10 is mUserPresets index 2.
            int[] user = curve(mUserPresets.get(position - mNumFactoryPresets));
            stParamEx params = new stParamEx(CURVE.length);
            for (int i = 0; i < CURVE.length; i++) {
                params.feature[i] = etFeature.eFeature_Effects_GraphicEQ;
                params.param[i] = CURVE[i];
                // All eleven values go to the device in one SetParamValues call, and each one is
                // cached as it is added.
                params.value[i] = mCurve[i] = user[i];
            }
            lib().SetParamValues(etContext.eContext_Standard, params);
        }
        EqPresetBands bands = new EqPresetBands(currentCurve());
        for (Listener listener : listeners()) {
            listener.updateEqBands(bands);
            // The selection sent is the requested position, not a recomputed one, so it stays on
            // this row even if an earlier row has the same curve.
            listener.updateEqPresetSelection(position);
        }
    }

    /**
     * Follows a profile load: the factory preset at the same index is applied.
     */
    public void loadPresetIndex(int index) {
        // Indexes outside the factory range, user preset positions among them, are ignored.
        if (index >= 0 && index < mNumFactoryPresets) {
            setEqPreset(index);
        }
    }

    public void setEqEnable(boolean enable) {
        lib().SetParamValue(etContext.eContext_Standard, etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Enable,
                enable ? 1 : 0);
    }

    public void getEqEnable() {
        // This only sends a request. handle reports eParamEQ_Enable values that arrive in
        // GetParamCallback replies.
        lib().GetParamValue(etContext.eContext_Standard, etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Enable);
    }

    public void getCurrentEqBands() {
        lib().getCurrentEQBandSettings();
    }

    public void setEq(EqBand band, int value) {
        int i = curveIndex(band);
        // The value is cached before it is sent, so notifySelection below already sees it.
        // Listeners are told at once rather than after a device reply.
        mCurve[i] = value;
        lib().SetParamValue(etContext.eContext_Standard, etFeature.eFeature_Effects_GraphicEQ, CURVE[i], value);
        for (Listener listener : listeners()) {
            listener.updateEqBand(band, value);
        }
        notifySelection();
    }

    private static int curveIndex(EqBand band) {
        // Example: EqBand3 has ordinal 2 and maps to index 3, which is eParamEQ_Band2_Gain.
        // EqBandGain maps to 0, the preamp.
        return band == EqBand.EqBandGain ? 0 : band.ordinal() + 1;
    }

    /**
     * Saves the current curve as a new user preset of this device.
     */
    public void addCurrentPreset(String name) {
        int id = 0;
        for (CtUserEqPresetItem user : mUserPresets) {
            // The new id is one more than the largest id in use, or 0 when there is none. Ids 0
            // and 3 give 4.
            id = Math.max(id, user.getPresetID() + 1);
        }
        int[] v = currentCurve();
        mUserPresets.add(new CtUserEqPresetItem(id, mDeviceAddress, name, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7],
                v[8], v[9], v[10]));
        userPresetsChanged();
    }

    /**
     * Replaces the curve of the user preset at this list position with the current one.
     */
    public void updateUserPreset(int index) {
        // index is a list position, not an index into mUserPresets. The id and name are kept, and
        // only the curve is replaced.
        CtUserEqPresetItem old = mUserPresets.get(index - mNumFactoryPresets);
        int[] v = currentCurve();
        mUserPresets.set(index - mNumFactoryPresets, new CtUserEqPresetItem(old.getPresetID(), mDeviceAddress,
                old.getPresetName(), v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10]));
        userPresetsChanged();
    }

    public void removeUserPreset(int index) {
        mUserPresets.remove(index - mNumFactoryPresets);
        userPresetsChanged();
    }

    private void userPresetsChanged() {
        // Order matters: the list is rebuilt before updateEqPresetList so listeners read the new
        // rows, and the selection is worked out last against that list.
        saveUserPresets();
        rebuildPresetList();
        for (Listener listener : listeners()) {
            listener.updateEqPresetList();
        }
        notifySelection();
    }

    private void notifySelection() {
        int index = getEqPresetIndex();
        for (Listener listener : listeners()) {
            listener.updateEqPresetSelection(index);
        }
    }

    public int getEqBandMaxValue() {
        // All ten bands use band 0's range. The float is cut to an int, so 12.9 becomes 12 and
        // -12.9 becomes -12.
        return (int) range(etParam.eParamEQ_Band0_Gain)[1];
    }

    public int getEqBandMinValue() {
        return (int) range(etParam.eParamEQ_Band0_Gain)[0];
    }

    public int getPreampBandMaxValue() {
        return (int) range(etParam.eParamEQ_Preamp_Gain)[1];
    }

    public int getPreampBandMinValue() {
        return (int) range(etParam.eParamEQ_Preamp_Gain)[0];
    }

    /**
     * {min, max}: the device's custom range for the parameter where it gave one, else the
     * parameter's own range.
     */
    private float[] range(etParam param) {
        // A null result means the device gave no custom range for this parameter.
        stParamRange custom = lib().getMalcolmParamCustomRange(param);
        if (custom != null) {
            return new float[] { custom.minVal, custom.maxVal };
        }
        stParamInfo info = lib().GetParamInfo(etContext.eContext_Standard, etFeature.eFeature_Effects_GraphicEQ, param);
        return new float[] { info.minVal, info.maxVal };
    }

    @Override
    void handle(Object arg) {
        if (!(arg instanceof GetParamCallback)) {
            return;
        }
        GetParamCallback reply = (GetParamCallback) arg;
        boolean curveChanged = false;
        // One reply can carry several parameters. Each one is checked against the enable flag and
        // against every curve parameter.
        for (int i = 0; i < reply.count(); i++) {
            if (reply.param(i) == etParam.eParamEQ_Enable) {
                for (Listener listener : listeners()) {
                    listener.updateEqCheckbox(reply.value(i) != 0);
                }
            }
            for (int j = 0; j < CURVE.length; j++) {
                if (reply.param(i) == CURVE[j]) {
                    mCurve[j] = reply.value(i);
                    curveChanged = true;
                    // A reply with a single parameter is reported band by band. Replies with
                    // several parameters are reported once, below, as a whole curve.
                    if (reply.count() == 1) {
                        // Maps curve index j back to the enum: 0 is the preamp, and j from 1 to 10
                        // gives EqBand1 to EqBand10.
                        EqBand band = j == 0 ? EqBand.EqBandGain : EqBand.values()[j - 1];
                        for (Listener listener : listeners()) {
                            listener.updateEqBand(band, Math.round(reply.value(i)));
                        }
                    }
                }
            }
        }
        if (curveChanged) {
            if (reply.count() > 1) {
                // Built from the whole cache, so bands missing from this reply keep their last
                // known values.
                EqPresetBands bands = new EqPresetBands(currentCurve());
                for (Listener listener : listeners()) {
                    listener.updateEqBands(bands);
                }
            }
            // Replies that carry only the enable flag do not trigger a selection update.
            notifySelection();
        }
    }
}
