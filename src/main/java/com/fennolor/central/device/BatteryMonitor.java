/*
 * Pairs the speaker's level and status replies in handle. A level reply is only stored. A status
 * reply stores the status, and once a level is known it refreshes the notification and then calls
 * each listener. updateNotification scales the stored level with the speaker's min and max for
 * both the text and the icon level. The on/off option lives in the app's shared preference file.
 */
package com.fennolor.central.device;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fennolor.central.MainFeatureItem;
import com.fennolor.central.R;
import com.fennolor.central.mobile.SplashScreenActivity;
import com.fennolor.lib.soundcoreMgr.stBatteryControl;
import com.fennolor.lib.utility.CtUtilityMath;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetBatteryCallback;

/**
 * The speaker's battery level and status, and the app's battery notification option. The last
 * level and status are kept; a reading (the level, then the status) passes both on once and, while
 * the option is on, shows them in the notification bar. A tap there opens the battery page.
 */
public class BatteryMonitor extends DeviceSettings<BatteryMonitor.Listener> {
    /**
     * Preference key inside DeviceServices.PREFERENCE_FILE; it defaults to false when absent.
     */
    private static final String PREFERENCE_KEY = "Battery Notification Enable";
    private static final String NOTIFICATION_TAG = "com.fennolor.central.battery";
    /**
     * Passed as the start page extra, so a tap on the notification opens the app on the battery
     * item.
     */
    private static final int BATTERY_PAGE = MainFeatureItem.ITEM_MASK_BATTERY;

    /**
     * -1 means no level has arrived yet, so no notification is shown and no listener is called.
     */
    private int mLevel = -1;
    /**
     * Bit 0x1 is read as low battery and bit 0x2 as charging.
     */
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
        // 0 when the library reports no battery control; batteryMaxLevel does the same.
        return control != null ? control.batteryMinLevel() : 0;
    }

    public int batteryMaxLevel() {
        stBatteryControl control = lib().getBatteryControl();
        return control != null ? control.batteryMaxLevel() : 0;
    }

    public boolean getNotificationState() {
        // Reads false when the device link has no context.
        Context context = mDevice.getContext();
        return context != null && CtUtilitySharedPreference.getPreference(context, DeviceServices.PREFERENCE_FILE,
                PREFERENCE_KEY, false);
    }

    public void setNotificationState(boolean enable) {
        Context context = mDevice.getContext();
        // Without a context nothing is stored and the notification is left as it is.
        if (context != null) {
            CtUtilitySharedPreference.setPreference(context, DeviceServices.PREFERENCE_FILE, PREFERENCE_KEY, enable);
            updateNotification(context);
        }
    }

    /**
     * Shows the last reading while the option is on and removes it otherwise.
     */
    private void updateNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels under the same tag and id used by notify, so an option switched off removes the
        // shown notification.
        if (mLevel < 0 || !getNotificationState()) {
            manager.cancel(NOTIFICATION_TAG, 0);
            return;
        }
        String title = context.getString(R.string.title_battery);
        // Notification channels exist from API 26 on; the channel id reuses NOTIFICATION_TAG,
        // which the builder below also uses.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_TAG, title,
                    NotificationManager.IMPORTANCE_LOW));
        }
        boolean charging = (mStatus & 0x2) != 0;
        // Mapped by getValueInRange from the speaker's min..max onto 0..100; the icon level below
        // uses 0..9 with the same bounds.
        int percent = CtUtilityMath.getValueInRange(mLevel, batteryMinLevel(), batteryMaxLevel(), 0, 100);
        String text = context.getString(R.string.battery_level_mask, percent);
        Intent page = new Intent(context, SplashScreenActivity.class)
                .putExtra(SplashScreenActivity.EXTRA_START_PAGE, BATTERY_PAGE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is only passed on API 23 and later.
        int flags = (Build.VERSION.SDK_INT >= 23) ? PendingIntent.FLAG_IMMUTABLE : 0;
        // The fixed tag and id 0 make every update replace the single notification, and setOngoing
        // keeps the user from swiping it away.
        manager.notify(NOTIFICATION_TAG, 0, new NotificationCompat.Builder(context, NOTIFICATION_TAG)
                .setSmallIcon(charging ? R.drawable.item_battery_charging : R.drawable.item_battery,
                        CtUtilityMath.getValueInRange(mLevel, batteryMinLevel(), batteryMaxLevel(), 0, 9))
                .setContentTitle(title)
                .setContentText(charging ? text + "  " + context.getString(R.string.battery_charging) : text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, page, flags))
                .build());
    }

    @Override
    void handle(Object arg) {
        if (arg instanceof GetBatteryCallback) {
            GetBatteryCallback battery = (GetBatteryCallback) arg;
            // A non-negative level marks a level reply; a negative level means the reply carries
            // the status.
            if (battery.level() >= 0) {
                mLevel = battery.level();
            } else {
                mStatus = battery.status();
            }
            // Fires only on a status reply after some level is stored. Example: level 40 arrives
            // and is stored; status 0x3 follows and listeners get (40, true, true).
            if (mLevel >= 0 && battery.level() < 0) {
                Context context = mDevice.getContext();
                if (context != null) {
                    updateNotification(context);
                }
                for (Listener listener : listeners()) {
                    listener.updateBatteryInfo(mLevel, (mStatus & 0x1) != 0, (mStatus & 0x2) != 0);
                }
            }
        }
    }
}
