package com.fennolor.central.device;

import android.content.Context;

import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.logic.device.DeviceControl;

/**
 * Scout mode on or off. The device protocol has no command for it, so the app keeps the setting
 * in its preferences, and a request answers from there.
 */
public class ScoutModeSettings extends DeviceSettings<ScoutModeSettings.Listener> {
    private static final String PREFERENCE_KEY = "Scout Mode Enable";

    public interface Listener {
        void updateScoutModeEnable(boolean bOnOff);
    }

    public ScoutModeSettings(DeviceControl dc) {
        super(dc);
    }

    public void setScoutModeEnable(boolean enable) {
        Context context = mDevice.getContext();
        if (context != null) {
            CtUtilitySharedPreference.setPreference(context, DeviceServices.PREFERENCE_FILE, PREFERENCE_KEY, enable);
        }
    }

    public void getScoutModeSettings() {
        Context context = mDevice.getContext();
        if (context != null) {
            boolean enable = CtUtilitySharedPreference.getPreference(context, DeviceServices.PREFERENCE_FILE,
                    PREFERENCE_KEY, false);
            for (Listener listener : listeners()) {
                listener.updateScoutModeEnable(enable);
            }
        }
    }

    @Override
    void handle(Object arg) {
    }
}
