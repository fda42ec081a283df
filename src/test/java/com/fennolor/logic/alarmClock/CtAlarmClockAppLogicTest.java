/*
 * Tests the CtAlarmClockAppLogic singleton against Robolectric's AlarmManager and MediaPlayer
 * shadows. It covers scheduling for the next repeat day or for tomorrow, snoozing and stopping,
 * ringing until missed, deleting a ringing alarm, and reloading stored alarms. setUp collects the
 * logic's events in mEvents and every MediaPlayer created in mPlayers. Stored state is read back
 * through a new CtAlarmClockSettings, so the asserts see what was saved, not the item objects the
 * test holds.
 */
package com.fennolor.logic.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class CtAlarmClockAppLogicTest {

    private Application mApp;
    private CtAlarmClockAppLogic mLogic;
    private ShadowAlarmManager mAlarmManager;
    private final List<CtAlarmClockAppLogicEvents> mEvents = new ArrayList<>();
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mLogic = CtAlarmClockAppLogic.instance();
        mLogic.init(mApp);
        mLogic.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object data) {
                mEvents.add(((CtAlarmClockAppLogicCallbackWrapper) data).getEvent());
            }
        });
        mAlarmManager = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // Every source reports a duration of 600000 ms (10 minutes) and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Players are recorded in creation order, which the usage checks in
        // ringingPlaysOnTheChosenOutputsUntilMissed rely on.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> mPlayers.add(player));
    }

    /** Today plus some days, at the current hour and minute (a time already begun). */
    private static Calendar daysAheadAtThisMinute(int days) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.add(Calendar.DAY_OF_MONTH, days);
        return time;
    }

    private static byte maskOf(Calendar day) {
        // Maps DAY_OF_WEEK (Sunday 1 to Saturday 7) to bit 0 for Monday through bit 6 for Sunday.
        // Wednesday gives (4 + 5) % 7 = 2, mask 0x04; Sunday gives (1 + 5) % 7 = 6, mask 0x40.
        return (byte) (1 << ((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));
    }

    private CtAlarmClockSettingItem addAlarm(int daysAhead, boolean repeat) {
        Calendar day = daysAheadAtThisMinute(daysAhead);
        // A repeat mask of 0 makes a one-time alarm; a repeating one repeats on the target day
        // only.
        CtAlarmClockSettingItem item = new CtAlarmClockSettingItem("Wake", true, day.get(Calendar.HOUR_OF_DAY),
                day.get(Calendar.MINUTE), -1, repeat ? maskOf(day) : 0);
        item.setSnoozeEnabled(true);
        item.setSnoozeDurationMinutes(10);
        mLogic.addAlarm(item);
        return item;
    }

    @Test
    public void enabledAlarmIsSetForItsNextRepeatDayOrTomorrow() {
        CtAlarmClockSettingItem weekly = addAlarm(3, true);
        // Three days ahead at this minute is still in the future, so the weekly alarm fires
        // exactly then.
        assertEquals(daysAheadAtThisMinute(3).getTimeInMillis(), weekly.calculateNextTriggerTime().getTimeInMillis());
        CtAlarmClockSettingItem once = addAlarm(0, false);
        // This minute today has already begun, so the one-time alarm moves to the same minute
        // tomorrow.
        long tomorrow = daysAheadAtThisMinute(1).getTimeInMillis();
        assertEquals(tomorrow, once.getTriggerTime().getTimeInMillis());

        // The earlier of the two scheduled alarms is tomorrow's one-time alarm.
        ShadowAlarmManager.ScheduledAlarm next = mAlarmManager.peekNextScheduledAlarm();
        assertEquals(tomorrow, next.getTriggerAtMs());
        assertEquals(2, mAlarmManager.getScheduledAlarms().size());

        // Runs whatever adding the alarms posted to the main looper, then clears the events, so
        // only the toggle's effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        mEvents.clear();
        mLogic.toggleAlarmState(once, false);
        assertFalse(new CtAlarmClockSettings(mApp).getAssociatedAlarmSetting(once.getId()).isEnabled());
        // Switching the alarm off removes it from the system; the weekly alarm stays.
        assertEquals(1, mAlarmManager.getScheduledAlarms().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mEvents.isEmpty()); // the list changed the item itself: no refresh asked
    }

    @Test
    public void snoozeSetsTheAlarmAfterItsSnoozeLengthAndStopSetsTheNextRepeat() {
        CtAlarmClockSettingItem item = addAlarm(2, true);
        mLogic.startAlarm(item);
        long before = System.currentTimeMillis();
        mLogic.snoozeAlarm(item);
        long snoozed = mAlarmManager.peekNextScheduledAlarm().getTriggerAtMs();
        // The snooze time is taken from the clock during the call, so it must lie 10 minutes after
        // some moment between before and this check.
        assertTrue(snoozed >= before + 10 * 60000L && snoozed <= System.currentTimeMillis() + 10 * 60000L);
        assertEquals(1, new CtAlarmClockSettings(mApp).getAssociatedAlarmSetting(item.getId()).getSnoozeCount());

        mLogic.startAlarm(item);
        mLogic.stopAlarm(item);
        CtAlarmClockSettingItem stored = new CtAlarmClockSettings(mApp).getAssociatedAlarmSetting(item.getId());
        assertEquals(0, stored.getSnoozeCount());
        // The next alarm is the repeat two days ahead, not a snooze 10 minutes away, so stopping
        // also removed the snoozed alarm.
        assertEquals(daysAheadAtThisMinute(2).getTimeInMillis(), mAlarmManager.peekNextScheduledAlarm().getTriggerAtMs());

        CtAlarmClockSettingItem once = addAlarm(0, false);
        mLogic.startAlarm(once);
        mLogic.stopAlarm(once);
        assertFalse(new CtAlarmClockSettings(mApp).getAssociatedAlarmSetting(once.getId()).isEnabled());
        // The one-time alarm is switched off after ringing, and the weekly alarm is the only one
        // left with the system.
        assertEquals(1, mAlarmManager.getScheduledAlarms().size());
    }

    @Test
    public void ringingPlaysOnTheChosenOutputsUntilMissed() {
        CtAlarmClockSettingItem item = addAlarm(1, false);
        item.setOutput(CtAlarmClockSettingItem.OUTPUT_BOTH, "Speaker");
        item.setVolumeSetting(80);
        mLogic.startAlarm(item);
        // OUTPUT_BOTH makes two players: the first with alarm usage, the second with media usage.
        assertEquals(2, mPlayers.size());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(mPlayers.get(0)).getAudioAttributes().getUsage());
        assertEquals(AudioAttributes.USAGE_MEDIA, shadowOf(mPlayers.get(1)).getAudioAttributes().getUsage());
        assertTrue(mPlayers.get(0).isPlaying() && mPlayers.get(0).isLooping());

        // Moves the main looper five minutes on. By then the media-usage player is released, a
        // missed-alarm event has been sent and the one-time alarm is switched off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayers.get(1)).getState());
        assertTrue(mEvents.contains(CtAlarmClockAppLogicEvents.MISS_ALARM_NOTIFICATION));
        assertFalse(new CtAlarmClockSettings(mApp).getAssociatedAlarmSetting(item.getId()).isEnabled());
    }

    @Test
    public void deletingTheRingingAlarmClosesItsScreen() {
        CtAlarmClockSettingItem item = addAlarm(1, false);
        mLogic.startAlarm(item);
        mLogic.deleteAlarm(item);
        // Idling runs whatever the delete posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mEvents.contains(CtAlarmClockAppLogicEvents.CLOSE_ALARM_TRIGGER_VIEW));
        assertNull(new CtAlarmClockSettings(mApp).getAssociatedAlarmSetting(item.getId()));
        assertTrue(mAlarmManager.getScheduledAlarms().isEmpty());
    }

    @Test
    public void storedAlarmsOutlastARestartAndAreSetAgain() throws Exception {
        CtAlarmClockSettingItem item = addAlarm(4, true);
        item.setAlarmType(CtAlarmClockSettingItem.ALARM_TYPE_MUSIC);
        item.setAlarmTone("content://media/external/audio/media/7");
        item.setOutput(CtAlarmClockSettingItem.OUTPUT_BLUETOOTH, "Speaker");
        mLogic.updateAlarm(item, true);
        mLogic.updateDefaultAlarmSound(item);

        // a new process after a device restart: no alarm with the system, a new logic
        ((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
                .cancel(mAlarmManager.peekNextScheduledAlarm().operation);
        // Clearing sInstance by reflection makes instance() build a new logic, whose init has only
        // the stored settings to go on.
        Field instance = CtAlarmClockAppLogic.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        CtAlarmClockAppLogic restarted = CtAlarmClockAppLogic.instance();
        restarted.init(mApp);
        instance.set(null, mLogic); // the other tests' services keep the first one

        CtAlarmClockSettingItem stored = restarted.getAllAlarmSettings().get(0);
        assertEquals("Wake", stored.getName());
        assertEquals(item.getAlarmRepeatMask(), stored.getAlarmRepeatMask());
        assertEquals(10, stored.getSnoozeDurationMinutes());
        assertEquals("content://media/external/audio/media/7", stored.getAlarmTone());
        assertEquals("Speaker", stored.getOutputName());
        // The sound type saved by updateDefaultAlarmSound is read back by the new logic.
        assertEquals(CtAlarmClockSettingItem.ALARM_TYPE_MUSIC, restarted.getUpdatedAlarmSoundType());
        // The new logic's init sets the stored alarm with the system again, four days ahead at
        // this minute.
        assertEquals(daysAheadAtThisMinute(4).getTimeInMillis(), mAlarmManager.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
