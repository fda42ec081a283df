/*
 * Posts and removes the alarm clock's notifications through NotificationManager. One shared
 * builder builds both kinds: it registers the alarm channel and attaches a tap action that opens
 * the alarm page. The next-alarm notification has its own tag and id 0, so each update replaces it
 * and a cancel removes it. Missed-alarm notifications use a second tag keyed by the alarm's id.
 * Both show the alarm's name and trigger time, each kind with its own time pattern.
 */
package com.fennolor.central;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;
import com.fennolor.ossrv.alarm.CtAlarmReceiver;

/**
 * The alarm clock's notifications: the next alarm (kept current, gone when no alarm is on) and a
 * missed alarm. Both open the alarm page.
 */
public class CentralService {

    private static final String CHANNEL_ID = "com.fennolor.central.alarm";
    private static final String TAG_NEXT_ALARM = "com.fennolor.central.alarm.next";
    private static final String TAG_MISSED_ALARM = "com.fennolor.central.alarm.missed";

    public static void updateNotification(Context context, CtAlarmClockAppLogic appLogic) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CtAlarmClockSettingItem next = appLogic.getNextEnabledAlarm();
        if (next == null) {
            // Same tag and id as the notify below, so this removes the one posted earlier; with no
            // enabled alarm nothing is built.
            manager.cancel(TAG_NEXT_ALARM, 0);
            return;
        }
        // Ongoing keeps it from being swiped away; the weekday in the pattern tells which day the
        // next alarm falls on.
        manager.notify(TAG_NEXT_ALARM, 0, builder(context)
                .setContentTitle(context.getString(R.string.next_active_alarm))
                .setContentText(alarmText(next, "EEE hh:mm a"))
                .setOngoing(true)
                .build());
    }

    /** One notification per missed alarm, replaced if the same alarm is missed again. */
    public static void missAlarmNotification(Context context, CtAlarmClockSettingItem item,
            CtAlarmClockAppLogic appLogic) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm's id keys it under the missed tag, so different alarms stack and a repeat of
        // the same one replaces it; auto-cancel removes it once tapped.
        manager.notify(TAG_MISSED_ALARM, item.getId(), builder(context)
                .setContentTitle(context.getString(R.string.missed_alarm))
                .setContentText(alarmText(item, "hh:mm a"))
                .setAutoCancel(true)
                .build());
    }

    private static String alarmText(CtAlarmClockSettingItem item, String timePattern) {
        return item.getName() + "  " + CtUtilityTime.getDateTimeString(item.getTriggerTime(), timePattern);
    }

    private static NotificationCompat.Builder builder(Context context) {
        // Channels exist from API 26; creating one again with the same id on each call leaves the
        // existing channel in place.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.alarm_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_IMMUTABLE only exists from API 23, and newer platforms require a mutability flag on
        // a PendingIntent.
        int flags = (Build.VERSION.SDK_INT >= 23) ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent alarmPage = PendingIntent.getActivity(context, 0,
                CtAlarmReceiver.getPageIntent(context, "AlarmPageActivity"), flags);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.alarm_on)
                .setContentIntent(alarmPage);
    }
}
