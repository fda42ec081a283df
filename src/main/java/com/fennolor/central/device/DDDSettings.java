/*
 * Reads and writes the single dynamic range parameter of the DRC feature in the standard context.
 * Replies arrive as GetParamCallback lists of parameter and value pairs, and each valid dynamic
 * range entry reaches the listeners as an enum constant.
 */
package com.fennolor.central.device;

import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParamDDD;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetParamCallback;

/**
 * Dolby Digital dynamic range compression. The device's DynamicRange value is the ordinal of
 * DynamicRange.
 */
public class DDDSettings extends DeviceSettings<DDDSettings.Listener> {
    public enum DynamicRange {
        Full,
        Normal,
        Night
    }

    public interface Listener {
        void updateDynamicRange(DynamicRange dynamicRange);
    }

    public DDDSettings(DeviceControl dc) {
        super(dc);
    }

    /**
     * True when the device reported a configuration for the dynamic range parameter.
     */
    public boolean supportDolbyDigitalDRC() {
        // A config of 0 counts as unsupported.
        return lib().getMalcolmParamConfig(etParamDDD.eParamDDDDynamicRange) != 0;
    }

    public void getDDDSettings() {
        lib().GetParamValue(etContext.eContext_Standard, etFeature.eFeature_DynamicRangeCompression,
                etParamDDD.eParamDDDDynamicRange);
    }

    public void setDRCRange(DynamicRange dynamicRange) {
        // The ordinal is sent: Full 0, Normal 1, Night 2.
        lib().SetParamValue(etContext.eContext_Standard, etFeature.eFeature_DynamicRangeCompression,
                etParamDDD.eParamDDDDynamicRange, dynamicRange.ordinal());
    }

    @Override
    void handle(Object arg) {
        if (arg instanceof GetParamCallback) {
            GetParamCallback reply = (GetParamCallback) arg;
            // One reply can carry several parameters; only the dynamic range entries are acted on,
            // and each one notifies the listeners again.
            for (int i = 0; i < reply.count(); i++) {
                int value = (int) reply.value(i);
                // Values outside the enum's range are dropped. Example: 2 maps to Night, while 3
                // or -1 produce no callback.
                if (reply.param(i) == etParamDDD.eParamDDDDynamicRange && value >= 0
                        && value < DynamicRange.values().length) {
                    for (Listener listener : listeners()) {
                        listener.updateDynamicRange(DynamicRange.values()[value]);
                    }
                }
            }
        }
    }
}
