package com.fennolor.central;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmServicesTest {

    private int mListChanges = 0;

    @Test
    public void editorAddsAlarmsAndCancelKeepsTheStoredOne() {
        AlarmServices services = new AlarmServices(RuntimeEnvironment.getApplication());
        services.addListener(new AlarmServices.Listener() {
            public void updateNextActiveAlarm() {}
            public void onAlarmListChanged() { mListChanges++; }
            public void onAlarmToneStopped() {}
        });
        services.currentAlarm().createNewAlarm("Wake");
        Alarm alarm = services.currentAlarm().getCopy();
        alarm.setHourOfDay(6);
        alarm.setMinute(30);
        alarm.setRepeat((byte) 0x1F);
        services.currentAlarm().update();
        services.currentAlarm().apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, services.numAlarms());
        assertEquals(0x1F, services.getAlarm(0).repeat());
        assertTrue(mListChanges > 0);
        assertArrayEquals(new String[] { "06", "30", "AM" }, services.getNextEnabledAlarmTriggerTime());

        services.currentAlarm().editAlarm(0);
        services.currentAlarm().getCopy().setName("Other");
        services.currentAlarm().cancel();
        services.refreshAlarms();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wake", services.getAlarm(0).name());

        Alarm listed = services.getAlarm(0);
        listed.setEnable(false);
        services.updateAlarm(listed, false);
        assertNull(services.getNextEnabledAlarmTriggerTime());
    }
}
