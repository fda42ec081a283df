package com.fennolor.ossrv.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CtAlarmReceiverTest {

    private Intent fireNextAlarm(Application app) {
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void deliveredAlarmOpensTheRingingScreenOfTheScreenSizeWithItsId() {
        Application app = RuntimeEnvironment.getApplication();
        CtAlarmClockAppLogic logic = CtAlarmClockAppLogic.instance();
        logic.init(app);
        CtAlarmClockSettingItem item = new CtAlarmClockSettingItem("Wake", true, 7, 0, -1, (byte) 0);
        logic.addAlarm(item);

        Intent ringing = fireNextAlarm(app);
        assertEquals("com.fennolor.central.mobile.AlarmTriggeredActivity", ringing.getComponent().getClassName());
        assertEquals(item.getId(), ringing.getIntExtra(CtAlarmReceiver.EXTRA_ALARM_ID, -1));

        RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
        logic.updateAlarm(item, false);
        ringing = fireNextAlarm(app);
        assertEquals("com.fennolor.central.tablet.AlarmTriggeredActivity", ringing.getComponent().getClassName());
    }
}
