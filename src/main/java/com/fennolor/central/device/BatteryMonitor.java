package com.fennolor.central.device;

import android.content.Context;

import com.fennolor.lib.soundcoreMgr.stBatteryControl;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetBatteryCallback;

/**
 * The speaker's battery level and status, and the app's battery notification option. The last
 * level and status are kept; a reading (the level, then the status) passes both on once.
 */
public class BatteryMonitor extends DeviceSettings<BatteryMonitor.Listener> {
    private static final String PREFERENCE_KEY = "Battery Notification Enable";

    private int mLevel = -1;
    private long mStatus = 0;

    public interface Listener {
        void updateBatteryInfo(int level, boolean isLowBattery, boolean isCharging);
    }

    public BatteryMonitor(DeviceControl dc) {
        super(dc);
    }

    public boolean supportBatteryControl() {
        return lib().supportBatteryControl();
    }

    /**
     * Asks for the level and the status; the status answer brings Listener.updateBatteryInfo.
     */
    public void getBatteryStatus() {
        lib().getBatteryLevel();
        lib().getBatteryStatus();
    }

    public int batteryMinLevel() {
        stBatteryControl control = lib().getBatteryControl();
        return control != null ? control.batteryMinLevel() : 0;
    }

    public int batteryMaxLevel() {
        stBatteryControl control = lib().getBatteryControl();
        return control != null ? control.batteryMaxLevel() : 0;
    }

    public boolean getNotificationState() {
        Context context = mDevice.getContext();
        return context != null && CtUtilitySharedPreference.getPreference(context, DeviceServices.PREFERENCE_FILE,
                PREFERENCE_KEY, false);
    }

    public void setNotificationState(boolean enable) {
        Context context = mDevice.getContext();
        if (context != null) {
            CtUtilitySharedPreference.setPreference(context, DeviceServices.PREFERENCE_FILE, PREFERENCE_KEY, enable);
        }
    }

    @Override
    void handle(Object arg) {
        if (arg instanceof GetBatteryCallback) {
            GetBatteryCallback battery = (GetBatteryCallback) arg;
            if (battery.level() >= 0) {
                mLevel = battery.level();
            } else {
                mStatus = battery.status();
            }
            if (mLevel >= 0 && battery.level() < 0) {
                for (Listener listener : listeners()) {
                    listener.updateBatteryInfo(mLevel, (mStatus & 0x1) != 0, (mStatus & 0x2) != 0);
                }
            }
        }
    }
}
