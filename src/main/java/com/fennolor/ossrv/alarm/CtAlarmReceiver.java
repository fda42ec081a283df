package com.fennolor.ossrv.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;

/**
 * Sets alarms with the system's AlarmManager and receives them: a ringing alarm opens the ringing
 * screen (phone or tablet by screen size) with the alarm id. After a device restart the alarm
 * logic sets the stored alarms again.
 */
public class CtAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "CtAlarmReceiver";
    public static final String EXTRA_ALARM_ID = "com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_ID";
    private static final String ACTION_ALARM = "com.fennolor.ossrv.alarm.intent.ACTION_ALARM";

    /** Sets (or moves) the alarm with this id to ring at the given wall-clock time in ms. */
    public static void setAlarm(Context context, int alarmId, long triggerAtMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = getAlarmIntent(context, alarmId);
        if (Build.VERSION.SDK_INT >= 21) {
            PendingIntent showIntent = PendingIntent.getActivity(context, 0,
                    getPageIntent(context, "AlarmPageActivity"), immutable(PendingIntent.FLAG_UPDATE_CURRENT));
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent), operation);
        } else if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }
    }

    public static void cancelAlarm(Context context, int alarmId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(context, alarmId));
    }

    /** An intent for the phone or tablet page of this name in the app, by screen size. */
    public static Intent getPageIntent(Context context, String activityName) {
        boolean tablet = CtUtilitySystemCheck.isTabletDimension(context.getResources().getDisplayMetrics());
        return new Intent().setClassName(context,
                context.getPackageName() + (tablet ? ".tablet." : ".mobile.") + activityName);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            CtAlarmClockAppLogic.instance().init(context);
            return;
        }
        int alarmId = intent.getIntExtra(EXTRA_ALARM_ID, -32768);
        CtUtilityLogger.i(TAG, "alarm " + alarmId + " rings");
        Intent ringing = getPageIntent(context, "AlarmTriggeredActivity");
        ringing.putExtra(EXTRA_ALARM_ID, alarmId);
        ringing.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(ringing);
    }

    private static PendingIntent getAlarmIntent(Context context, int alarmId) {
        Intent intent = new Intent(context, CtAlarmReceiver.class).setAction(ACTION_ALARM)
                .putExtra(EXTRA_ALARM_ID, alarmId);
        return PendingIntent.getBroadcast(context, alarmId, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static int immutable(int flags) {
        return (Build.VERSION.SDK_INT >= 23) ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
