package com.fennolor.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CentralServiceTest {

    @Test
    public void notificationsFollowTheNextAlarmAndTellOfAMissedOne() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        CtAlarmClockAppLogic logic = CtAlarmClockAppLogic.instance();
        logic.init(app);
        CtAlarmClockSettingItem item = new CtAlarmClockSettingItem("Wake", true, 7, 15, -1, (byte) 0);
        logic.addAlarm(item);

        CentralService.updateNotification(app, logic);
        assertEquals(1, notifications.size());
        Notification next = notifications.getAllNotifications().get(0);
        assertTrue(next.extras.getString(Notification.EXTRA_TEXT).startsWith("Wake  "));
        assertTrue(next.extras.getString(Notification.EXTRA_TEXT).endsWith("07:15 AM"));

        logic.toggleAlarmState(item, true);
        CentralService.updateNotification(app, logic);
        assertEquals(0, notifications.size());

        CentralService.missAlarmNotification(app, item, logic);
        assertEquals(app.getString(R.string.missed_alarm),
                notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
