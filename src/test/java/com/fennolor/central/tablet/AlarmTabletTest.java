/*
 * One Robolectric test on a 1280x800dp tablet screen takes an alarm through its whole life on the
 * alarm page. It adds an alarm at 19:05, checks the next-alarm display, disables the alarm,
 * enables snooze, fires the alarm clock through the shadow AlarmManager, dismisses the ringing
 * screen and deletes the alarm. Each activity the page starts is built by hand from the recorded
 * next-started intent. idle() between steps lets queued main-thread work update the list and the
 * display.
 */
package com.fennolor.central.tablet;

import static com.fennolor.central.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fennolor.central.R;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;


/** Jobs J22 to J25 on the tablet pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class AlarmTabletTest {

    @Test
    public void alarmIsAddedShownAsNextToggledEditedRungAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        newProcess(false);
        // Every media source reports a 600000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));

        AlarmPageActivity page = Robolectric.buildActivity(AlarmPageActivity.class).setup().visible().get();
        idle();
        // With no alarms yet, the date display shows no_active_alarm.
        assertEquals(app.getString(R.string.no_active_alarm), text(page, R.id.dateDisplay));

        page.findViewById(R.id.addAlarmButton).performClick();
        // The settings activity is built from the intent the page just started.
        AlarmSettingsPageActivity add = Robolectric.buildActivity(AlarmSettingsPageActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        TimePicker picker = add.findViewById(R.id.timePicker);
        // Input is 24-hour: 19:05 is shown as 19 - 12 = "07", "05", "PM", and the list row reads
        // "07:05 PM".
        picker.setCurrentHour(19);
        picker.setCurrentMinute(5);
        add.findViewById(R.id.saveButton).performClick();
        // Saving must finish the settings activity.
        assertTrue(add.isFinishing());
        idle();
        ListView list = page.findViewById(R.id.alarmList);
        assertEquals(1, list.getCount());
        assertEquals("07", text(page, R.id.hourText));
        assertEquals("05", text(page, R.id.minuteText));
        assertEquals("PM", text(page, R.id.ampmText));
        assertEquals("07:05 PM", ((TextView) list.getChildAt(0).findViewById(R.id.alarmTime)).getText().toString());

        list.getChildAt(0).findViewById(R.id.alarmEnableButton).performClick();
        idle();
        // Disabling the only alarm returns the display to no_active_alarm, and the logic's first
        // alarm reports it disabled.
        assertEquals(app.getString(R.string.no_active_alarm), text(page, R.id.dateDisplay));
        assertFalse(CtAlarmClockAppLogic.instance().getAllAlarmSettings().get(0).isEnabled());

        shadowOf(list).performItemClick(0);
        AlarmSettingsPageActivity edit = Robolectric.buildActivity(AlarmSettingsPageActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.alarmSnoozeSettingSwitch).performClick();
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        assertTrue(CtAlarmClockAppLogic.instance().getAllAlarmSettings().get(0).isSnoozeEnabled());
        // After the snooze edit, the shown minute still reads "05".
        assertEquals("05", text(page, R.id.minuteText));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarmClock = null;
        // If several alarms carry AlarmClockInfo, the last one found is fired.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.getAlarmClockInfo() != null)
                alarmClock = alarm; // the others are the app's polling alarms
        alarms.fireAlarm(alarmClock);
        idle();
        // The ringing activity is started from the application, so its intent is read from the
        // application's shadow.
        Intent ringIntent = shadowOf(app).getNextStartedActivity();
        AlarmTriggeredActivity ringing = Robolectric.buildActivity(AlarmTriggeredActivity.class, ringIntent).setup().get();
        assertEquals(app.getString(R.string.default_alarm_name), text(ringing, R.id.alarmTriggeredName));
        // The snooze button is visible because snooze was turned on in the edit above.
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.alarmTriggeredViewSnoozeBtn).getVisibility());
        ringing.findViewById(R.id.alarmTriggeredViewCloseBtn).performClick();
        assertTrue(ringing.isFinishing());

        // A long click opens a dialog; choosing its first item removes the alarm, as the count of
        // 0 afterwards shows.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(0, list.getCount());
    }

    private static String text(android.app.Activity activity, int id) {
        // Reads the text of a TextView on the given activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
