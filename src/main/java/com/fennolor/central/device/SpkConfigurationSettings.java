/*
 * Reads and writes the device's speaker layout, its bass management parameters and four on/off
 * feature controls. Requests go out through lib(), and each reply returns later through handle,
 * which tells the listeners according to the reply type: a speaker configuration mask, a
 * configuration-changed event, a feature-control status or availability mask, or a batch of bass
 * management values. The only state kept is the last reported layout, which
 * currentSpeakerConfiguration returns. Support checks query the library at call time.
 */
package com.fennolor.central.device;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.stFeatureControl;
import com.fennolor.lib.soundcoreMgr.stParamEx;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetFeatureControlCallback;
import com.fennolor.logic.device.GetParamCallback;
import com.fennolor.logic.device.GetSpeakerConfigurationCallback;

/**
 * The speaker layout, bass management (crossover, subwoofer boost, full-range front and rear) and
 * the feature controls of the speaker setup page (direct mode, SPDIF-in direct, high-wattage power
 * adapter, headphone high gain). In the device's configuration masks, layout n of
 * SPEAKER_CONFIGURATION (HEADPHONES = 1) is bit n - 1; a feature control is the bit of its
 * stFeatureControl.Feature ordinal.
 */
public class SpkConfigurationSettings extends DeviceSettings<SpkConfigurationSettings.Listener> {
    public enum SPEAKER_CONFIGURATION {
        UNKNOWN,
        HEADPHONES,
        STEREO_2_0,
        MULTI_CHANNEL_2_1,
        MULTI_CHANNEL_3_0,
        MULTI_CHANNEL_3_1,
        MULTI_CHANNEL_4_0,
        MULTI_CHANNEL_4_1,
        MULTI_CHANNEL_5_0,
        MULTI_CHANNEL_5_1
    }

    /**
     * The settings that have an info page; the key is the ordinal.
     */
    public enum Setting {
        MALCOLM_SUBFEATURE_BASS_MANAGEMENT,
        MALCOLM_SUBFEATURE_DIRECT_MODE,
        MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT,
        MALCOLM_SUBFEATURE_POWER_ADAPTER_HIGH_WATTAGE;

        public static int lookupKey(Setting setting) {
            return setting.ordinal();
        }

        public static Setting lookup(int key) {
            // A key outside 0 to 3 throws ArrayIndexOutOfBoundsException; keys made by lookupKey
            // follow the declaration order above.
            return values()[key];
        }
    }

    public interface Listener {
        void updateSpeakerConfiguration(SPEAKER_CONFIGURATION speakerConfiguration);
        void updateSpeakerConfigurationChanged();
        void updateBassManagementEnable(boolean isEnable);
        void updateBassManagementCrossoverFreq(int crossoverFreq);
        void updateBassManagementSubwooferBoostEnable(boolean isEnable);
        void updateDirectModeEnable(boolean isEnable);
        void updateSPDIFInDirectEnable(boolean isEnable);
        void updatePowerAdapterHighWattageEnable(boolean isEnable);
        void updatePowerAdapterHighWattageAvailable(boolean isEnable);
        void updateFullRangeFrontLeftRightEnable(boolean isEnable);
        void updateFullRangeRearLeftRightEnable(boolean isEnable);
        void updateHeadphoneHighGainEnable(boolean isEnable);
    }

    /**
     * The parameters getBassManagementSettings asks for, in request order; handle recognises the
     * same five in any order.
     */
    private static final etParam[] BASS_MANAGEMENT = {
        etParam.eParamBassMgt_Enable, etParam.eParamBassMgt_Freq_Hz, etParam.eParamSubwoofer_Boost,
        etParam.eParamBassMgt_SpeakerSizeFLFR, etParam.eParamBassMgt_SpeakerSizeRLRR
    };

    /**
     * Written only by handle when a configuration reply arrives.
     */
    private SPEAKER_CONFIGURATION mSpeakerConfiguration = SPEAKER_CONFIGURATION.UNKNOWN;

    public SpkConfigurationSettings(DeviceControl dc) {
        super(dc);
    }

    private static int mask(SPEAKER_CONFIGURATION speakerConfiguration) {
        // Layout n is bit n - 1: STEREO_2_0 (ordinal 2) gives 1 << 1 = 2, MULTI_CHANNEL_5_1
        // (ordinal 9) gives 1 << 8 = 256. UNKNOWN gives 0, so it never tests as supported and
        // setting it sends an empty mask.
        return speakerConfiguration == SPEAKER_CONFIGURATION.UNKNOWN ? 0 : 1 << (speakerConfiguration.ordinal() - 1);
    }

    public boolean supportSpeakerConfiguration() {
        return lib().supportSpeakerConfiguration();
    }

    public boolean isSpeakerConfigurationSupported(SPEAKER_CONFIGURATION speakerConfiguration) {
        return (lib().getSupportedSpeakerConfiguration() & mask(speakerConfiguration)) != 0;
    }

    /**
     * The last layout the device reported, UNKNOWN before the first.
     */
    public SPEAKER_CONFIGURATION currentSpeakerConfiguration() {
        return mSpeakerConfiguration;
    }

    public void getSpeakerConfiguration() {
        lib().getSpeakerConfiguration();
    }

    public void setSpeakerConfiguration(SPEAKER_CONFIGURATION speakerConfiguration) {
        // The layout is sent as its one-bit mask; the device's new layout comes back as a
        // configuration reply, not from this call.
        lib().setSpeakerConfiguration(mask(speakerConfiguration));
    }

    /**
     * True when the device reported a configuration for the bass management switch.
     */
    public boolean supportBassManagement() {
        // Any nonzero configuration value counts as support.
        return lib().getMalcolmParamConfig(etParam.eParamBassMgt_Enable) != 0;
    }

    public void getBassManagementSettings() {
        // One request with five entries, all under the bass management feature; the value slots
        // are left untouched since this is a read.
        stParamEx params = new stParamEx(BASS_MANAGEMENT.length);
        for (int i = 0; i < params.numParam; i++) {
            params.feature[i] = etFeature.eFeature_Effects_BassManagement;
            params.param[i] = BASS_MANAGEMENT[i];
        }
        lib().GetParamValues(etContext.eContext_Standard, params);
    }

    private void setBassManagement(etParam param, float value) {
        // A value sent through this form is not read back; the crossover frequency uses it, so
        // listeners hear its new value only after the next getBassManagementSettings.
        lib().SetParamValue(etContext.eContext_Standard, etFeature.eFeature_Effects_BassManagement, param, value);
    }

    /**
     * The speaker does not answer a set, and the page enables and records its switches from the
     * speaker's reports only, so a switch is read back once set.
     */
    private void setBassManagement(etParam param, boolean enable) {
        // Sent as 1 or 0, then read back so handle reports the value the device now holds.
        setBassManagement(param, enable ? 1 : 0);
        lib().GetParamValue(etContext.eContext_Standard, etFeature.eFeature_Effects_BassManagement, param);
    }

    public void setBassManagementEnable(boolean enable) {
        setBassManagement(etParam.eParamBassMgt_Enable, enable);
    }

    public void setBassManagementCrossoverFreq(int crossoverFreq) {
        // An int widens to float but not to boolean, so this calls the float overload and the
        // frequency is not read back.
        setBassManagement(etParam.eParamBassMgt_Freq_Hz, crossoverFreq);
    }

    public void setBassManagementSubwooferBoostEnable(boolean enable) {
        setBassManagement(etParam.eParamSubwoofer_Boost, enable);
    }

    /**
     * A full-range pair is a large speaker size (1) for the pair.
     */
    public void setFullRangeFrontLeftRight(boolean enable) {
        setBassManagement(etParam.eParamBassMgt_SpeakerSizeFLFR, enable);
    }

    public void setFullRangeRearLeftRight(boolean enable) {
        setBassManagement(etParam.eParamBassMgt_SpeakerSizeRLRR, enable);
    }

    private boolean supportFeature(stFeatureControl.Feature feature) {
        stFeatureControl featureControl = lib().getFeatureControl();
        // With no feature control data from the device, every feature counts as unsupported.
        return featureControl != null && featureControl.isFeatureSupported(feature);
    }

    public boolean supportDirectMode() {
        return supportFeature(stFeatureControl.Feature.DIRECT_MODE);
    }

    public boolean supportSPDIFInDirect() {
        return supportFeature(stFeatureControl.Feature.SPDIF_IN_DIRECT);
    }

    public boolean supportPowerAdapterHighWattage() {
        return supportFeature(stFeatureControl.Feature.POWER_ADAPTER_HIGH_WATTAGE);
    }

    public boolean supportHeadphoneHighGain() {
        return supportFeature(stFeatureControl.Feature.HEADPHONE_HIGH_GAIN);
    }

    /**
     * Asks for the feature states and their availability.
     */
    public void getFeatureControlSettings() {
        // Two requests; the status reply and the availability reply each come back as a
        // GetFeatureControlCallback, told apart in handle by isAvailability.
        lib().queryFeatureControlStatus();
        lib().queryFeatureControlAvailability();
    }

    public void setDirectMode(boolean enable) {
        lib().setFeatureControlStatus(stFeatureControl.Feature.DIRECT_MODE, enable);
    }

    public void setSPDIFInDirect(boolean enable) {
        lib().setFeatureControlStatus(stFeatureControl.Feature.SPDIF_IN_DIRECT, enable);
    }

    public void setPowerAdapterHighWattage(boolean enable) {
        lib().setFeatureControlStatus(stFeatureControl.Feature.POWER_ADAPTER_HIGH_WATTAGE, enable);
    }

    public void setHeadphoneHighGain(boolean enable) {
        lib().setFeatureControlStatus(stFeatureControl.Feature.HEADPHONE_HIGH_GAIN, enable);
    }

    private static boolean bit(long mask, stFeatureControl.Feature feature) {
        // A long mask, so feature ordinals up to 63 fit; e.g. ordinal 3 tests bit value 8.
        return (mask & (1L << feature.ordinal())) != 0;
    }

    @Override
    void handle(Object arg) {
        if (arg instanceof GetSpeakerConfigurationCallback) {
            int mask = ((GetSpeakerConfigurationCallback) arg).mask();
            for (SPEAKER_CONFIGURATION c : SPEAKER_CONFIGURATION.values()) {
                // Only a mask equal to exactly one layout's bit, or 0 for UNKNOWN, matches; a mask
                // with several bits set matches none, and the previous layout is kept and reported
                // again.
                if (mask(c) == mask) {
                    mSpeakerConfiguration = c;
                }
            }
            for (Listener listener : listeners()) {
                listener.updateSpeakerConfiguration(mSpeakerConfiguration);
            }
        } else if (arg == CtSoundCoreManager.EVENT.SPEAKER_CONFIGURATION_CHANGED) {
            for (Listener listener : listeners()) {
                listener.updateSpeakerConfigurationChanged();
            }
        } else if (arg instanceof GetFeatureControlCallback) {
            GetFeatureControlCallback features = (GetFeatureControlCallback) arg;
            long mask = features.mask();
            for (Listener listener : listeners()) {
                // An availability reply only updates the power adapter availability; a status
                // reply updates all four switches, each from its own bit.
                if (features.isAvailability()) {
                    listener.updatePowerAdapterHighWattageAvailable(bit(mask, stFeatureControl.Feature.POWER_ADAPTER_HIGH_WATTAGE));
                } else {
                    listener.updateDirectModeEnable(bit(mask, stFeatureControl.Feature.DIRECT_MODE));
                    listener.updateSPDIFInDirectEnable(bit(mask, stFeatureControl.Feature.SPDIF_IN_DIRECT));
                    listener.updatePowerAdapterHighWattageEnable(bit(mask, stFeatureControl.Feature.POWER_ADAPTER_HIGH_WATTAGE));
                    listener.updateHeadphoneHighGainEnable(bit(mask, stFeatureControl.Feature.HEADPHONE_HIGH_GAIN));
                }
            }
        } else if (arg instanceof GetParamCallback) {
            GetParamCallback reply = (GetParamCallback) arg;
            for (int i = 0; i < reply.count(); i++) {
                Object param = reply.param(i);
                // Any nonzero value is on, so a speaker size of 1 reports a full-range pair;
                // parameters other than the five below match no branch and are ignored.
                boolean on = reply.value(i) != 0;
                for (Listener listener : listeners()) {
                    if (param == etParam.eParamBassMgt_Enable) {
                        listener.updateBassManagementEnable(on);
                    } else if (param == etParam.eParamBassMgt_Freq_Hz) {
                        // The crossover frequency is the one value passed on as a number,
                        // truncated toward zero, e.g. 80.6 becomes 80.
                        listener.updateBassManagementCrossoverFreq((int) reply.value(i));
                    } else if (param == etParam.eParamSubwoofer_Boost) {
                        listener.updateBassManagementSubwooferBoostEnable(on);
                    } else if (param == etParam.eParamBassMgt_SpeakerSizeFLFR) {
                        listener.updateFullRangeFrontLeftRightEnable(on);
                    } else if (param == etParam.eParamBassMgt_SpeakerSizeRLRR) {
                        listener.updateFullRangeRearLeftRightEnable(on);
                    }
                }
            }
        }
    }
}
