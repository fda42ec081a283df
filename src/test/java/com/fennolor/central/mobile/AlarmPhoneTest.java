/*
 * Drives the phone's alarm screens under Robolectric: AlarmSettingActivity to add and edit alarms,
 * AlarmPageActivity to list, toggle and delete them, and AlarmTriggeredActivity for an alarm that
 * fires. Each test starts from newProcess(false), with a content provider under the "media"
 * authority that serves one tone and a ShadowMediaPlayer hook that records each player created.
 * Alarms are added either through the screens or straight into CtAlarmClockAppLogic, and they are
 * read back by id through getAllAlarmSettings. An alarm is rung by firing the earliest alarm-clock
 * alarm held by the shadow AlarmManager.
 */
package com.fennolor.central.mobile;

import static com.fennolor.central.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fennolor.central.R;
import com.fennolor.host.SpeakerStandIn;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;
import com.fennolor.ossrv.alarm.CtAlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs J22 to J25 on the phone: list, add, edit, toggle, delete, and the alarm that rings. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPhoneTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private CtAlarmClockAppLogic mLogic;
    /**
     * Filled in creation order by the create listener set in startApp, so a test reads index 0 for
     * the ringing player and the last entry for the newest sound preview.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    /** The media store with one alarm tone, "Beep" (internal storage only). */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The first path segment picks the volume: only "internal" gets a row, and external
         * queries return an empty cursor, which is how a phone with no music is faked. A
         * one-column projection gets just the name; any other projection gets id 1 and the name,
         * which is why the stored tone ends in /internal/audio/media/1.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("internal".equals(uri.getPathSegments().get(0)))
                cursor.addRow(projection.length == 1 ? new Object[] { "Beep" } : new Object[] { 1, "Beep" });
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void startApp() throws Exception {
        newProcess(false);
        // Registers the provider under the media authority, so the app's media store queries reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        mLogic = CtAlarmClockAppLogic.instance();
        // Every source reports a 600000 ms length with no preparation delay, so a preview or
        // ringing player stays playing for the whole test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    /** J22, J23, J25: two alarms added (one on weekdays, one with an empty name), listed and notified. */
    @Test
    public void alarmsAreAddedAndListed() {
        AlarmSettingActivity add = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
        TimePicker picker = add.findViewById(R.id.timePicker);
        picker.setCurrentHour(6);
        picker.setCurrentMinute(45);
        View repeat = dialog(add, R.id.alarmRepeatSettingButton, "DialogRepeat");
        // The weekday boxes are ticked for the 06:45 alarm; the list row later shows Friday in red
        // and Saturday in white.
        for (int day : new int[] { R.id.mondayEnable, R.id.tuesdayEnable, R.id.wednesdayEnable, R.id.thursdayEnable,
                R.id.fridayEnable })
            ((CheckBox) repeat.findViewById(day)).setChecked(true);
        repeat.findViewById(R.id.okButton).performClick();
        add.findViewById(R.id.alarmSettingAddBtn).performClick();
        // Adding finishes the setting activity, so this alarm is already stored when the next one
        // is built.
        assertTrue(add.isFinishing());

        AlarmSettingActivity unnamed = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
        ((TimePicker) unnamed.findViewById(R.id.timePicker)).setCurrentHour(21);
        dialog(unnamed, R.id.alarmNameSettingButton, "DialogFragmentRename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) shadowOf(rename).getView()).setText("");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        unnamed.findViewById(R.id.alarmSettingAddBtn).performClick();

        AlarmPageActivity page = Robolectric.buildActivity(AlarmPageActivity.class).setup().visible().get();
        ListView list = page.findViewById(R.id.alarmPageSettingList);
        idle();
        assertEquals(2, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("06:45 AM", ((TextView) row.findViewById(R.id.alarmTime)).getText().toString());
        assertEquals(mApp.getString(R.string.default_alarm_name),
                ((TextView) row.findViewById(R.id.alarmName)).getText().toString());
        assertEquals(mApp.getColor(R.color.red), ((TextView) row.findViewById(R.id.alarmRepeatFri)).getCurrentTextColor());
        assertEquals(mApp.getColor(R.color.white), ((TextView) row.findViewById(R.id.alarmRepeatSat)).getCurrentTextColor());
        assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.alarmName)).getText().toString());
        assertTrue(text(list.getChildAt(1), R.id.alarmTime).startsWith("09:"));
        // the current-alarm notification tells of the next one
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Which alarm comes next depends on the current time of day, so either ending of the
        // notification text is accepted.
        String next = shadowOf(notifications).getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TEXT);
        assertTrue(next, next.endsWith("06:45 AM") || next.contains("09:"));
    }

    /** J22-J24: toggled; edited (snooze length, sound preview, volume, output); discard asks; long-press delete. */
    @Test
    public void alarmIsToggledEditedAndDeleted() {
        SpeakerStandIn.pairAndConnect(mApp);
        CtAlarmClockSettingItem item = new CtAlarmClockSettingItem("Wake", true, 7, 0, -1, (byte) 0);
        mLogic.init(mApp);
        mLogic.addAlarm(item);
        AlarmPageActivity page = Robolectric.buildActivity(AlarmPageActivity.class).setup().visible().get();
        ListView list = page.findViewById(R.id.alarmPageSettingList);
        idle();
        // Each tap flips the enabled state. stored() reads the alarm back from the logic by id
        // rather than from the row.
        list.getChildAt(0).findViewById(R.id.alarmEnableBtn).performClick();
        assertFalse(stored(item).isEnabled());
        list.getChildAt(0).findViewById(R.id.alarmEnableBtn).performClick();
        assertTrue(stored(item).isEnabled());

        shadowOf(list).performItemClick(0);
        idle();
        // A tap on a row starts the setting activity with that alarm in the intent, and the test
        // builds the activity from the intent.
        Intent editIntent = shadowOf(page).getNextStartedActivity();
        AlarmSettingActivity edit = Robolectric.buildActivity(AlarmSettingActivity.class, editIntent).setup().get();
        assertEquals("Wake", text(edit.findViewById(R.id.layout_root), R.id.alarmName));
        edit.findViewById(R.id.alarmSnoozeSettingSwitch).performClick();
        View snooze = dialog(edit, R.id.alarmSnoozeSettingRow, "DialogSnooze");
        ((Spinner) snooze.findViewById(R.id.snoozeDuration)).setSelection(3);
        snooze.findViewById(R.id.okButton).performClick();
        assertEquals("20 minutes", text(edit.findViewById(R.id.layout_root), R.id.alarmSnooze));
        View sound = dialog(edit, R.id.alarmSoundSettingButton, "DialogSound");
        sound.findViewById(R.id.playButton).performClick();
        // The newest player is the preview that the play button started; pressing OK leaves it in
        // the END state.
        MediaPlayer preview = mPlayers.get(mPlayers.size() - 1);
        assertTrue(preview.isPlaying());
        sound.findViewById(R.id.okButton).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        assertEquals("Beep", text(edit.findViewById(R.id.layout_root), R.id.alarmSound));
        View output = dialog(edit, R.id.alarmLocationSettingButton, "DialogOutputSelection");
        output.findViewById(R.id.outputBoth).performClick();
        output.findViewById(R.id.okButton).performClick();
        assertEquals("This device and " + SpeakerStandIn.NAME,
                text(edit.findViewById(R.id.layout_root), R.id.alarmLocation));
        // The stored volume is only checked to be above 70, which leaves room for where the drag
        // lands near 80.
        drag(edit.findViewById(R.id.alarmVolume), 80);

        // Back with unsaved edits opens a confirmation dialog and keeps the activity open. The add
        // button is then pressed anyway and saves every edit.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertNotNull(edit.getSupportFragmentManager().findFragmentByTag("DialogFragmentConfirmation"));
        assertFalse(edit.isFinishing());
        edit.findViewById(R.id.alarmSettingAddBtn).performClick();
        CtAlarmClockSettingItem saved = stored(item);
        assertTrue(saved.isSnoozeEnabled());
        assertEquals(20, saved.getSnoozeDurationMinutes());
        assertEquals(CtAlarmClockSettingItem.OUTPUT_BOTH, saved.getOutputType());
        assertEquals(SpeakerStandIn.NAME, saved.getOutputName());
        // The tone picked in the sound dialog is stored as the provider row's content URI under
        // the internal volume.
        assertEquals("content://media/internal/audio/media/1", saved.getAlarmTone());
        assertTrue(saved.getVolumeSetting() > 70);

        idle();
        // A long press opens a list dialog in which item 0 deletes the alarm, and confirm()
        // presses OK on the dialog that follows, which leaves the list empty.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        confirm();
        assertEquals(0, list.getCount());
    }

    /** J23: the sound of an alarm set to a music file, with no music on the phone now, opens on the alarm tones. */
    @Test
    public void musicAlarmWithoutMusicOpensOnTheAlarmTones() {
        CtAlarmClockSettingItem item = new CtAlarmClockSettingItem("Song", true, 7, 0, -1, (byte) 0);
        // The track is on the external volume, where the provider has no rows, so it cannot be
        // found when the sound dialog opens.
        item.setAlarmType(CtAlarmClockSettingItem.ALARM_TYPE_MUSIC);
        item.setAlarmTone("content://media/external/audio/media/5");
        mLogic.init(mApp);
        mLogic.addAlarm(item);
        AlarmPageActivity page = Robolectric.buildActivity(AlarmPageActivity.class).setup().visible().get();
        idle();
        shadowOf((ListView) page.findViewById(R.id.alarmPageSettingList)).performItemClick(0);
        idle();
        AlarmSettingActivity edit = Robolectric.buildActivity(AlarmSettingActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        View sound = dialog(edit, R.id.alarmSoundSettingButton, "DialogSound");
        // The dialog falls back to the alarm tone row, with the only tone, Beep, selected.
        assertEquals(View.VISIBLE, sound.findViewById(R.id.alarmToneRow).getVisibility());
        assertEquals("Beep", ((Spinner) sound.findViewById(R.id.alarmTone)).getSelectedItem());
        sound.findViewById(R.id.okButton).performClick();
        assertEquals("Beep", text(edit.findViewById(R.id.layout_root), R.id.alarmSound));
    }

    /** J25: the alarm rings at its time over the lock screen; snooze sets it again, stop ends it, a miss is told. */
    @Test
    public void alarmRingsAndIsSnoozedStoppedOrMissed() {
        mLogic.init(mApp);
        CtAlarmClockSettingItem item = new CtAlarmClockSettingItem("Wake", true, 7, 0, -1, (byte) 0);
        item.setSnoozeEnabled(true);
        // Ten minutes is the value that the snooze toast and the rescheduled trigger are checked
        // against.
        item.setSnoozeDurationMinutes(10);
        mLogic.addAlarm(item);

        AlarmTriggeredActivity ringing = ring();
        assertEquals("Wake", text(ringing.findViewById(R.id.layout_root), R.id.alarmTriggeredName));
        assertTrue(mPlayers.get(0).isPlaying());
        assertTrue((ringing.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // now is taken before the tap and the upper bound after it, so the new trigger must fall
        // 10 minutes after some moment during the tap.
        long now = System.currentTimeMillis();
        ringing.findViewById(R.id.alarmTriggeredViewSnoozeBtn).performClick();
        assertEquals("Alarm snoozed for 10 minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(ringing.isFinishing());
        long snoozed = nextAlarmClock().getTriggerAtMs();
        assertTrue(snoozed >= now + 10 * 60000L && snoozed <= System.currentTimeMillis() + 10 * 60000L);
        assertFalse(mPlayers.get(0).isPlaying());

        ringing = ring();
        ringing.findViewById(R.id.alarmTriggeredViewCloseBtn).performClick();
        // Stopping leaves the stored alarm disabled, so it is switched back on before the third
        // ring.
        assertFalse(stored(item).isEnabled());
        assertTrue(ringing.isFinishing());

        mLogic.toggleAlarmState(stored(item), true);
        ringing = ring();
        // Five minutes pass unanswered on the looper's clock. This ends the ringing and posts a
        // notification titled as a missed alarm.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(ringing.isFinishing());
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(mApp.getString(R.string.missed_alarm), shadowOf(notifications).getAllNotifications().get(0)
                .extras.getString(android.app.Notification.EXTRA_TITLE));
    }

    private AlarmTriggeredActivity ring() {
        // Fires the earliest alarm-clock alarm and expects the app to start AlarmTriggeredActivity
        // with the alarm id extra. That activity is then built from the same intent.
        alarms().fireAlarm(nextAlarmClock());
        idle();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AlarmTriggeredActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.hasExtra(CtAlarmReceiver.EXTRA_ALARM_ID));
        return Robolectric.buildActivity(AlarmTriggeredActivity.class, intent).setup().get();
    }

    /** The next alarm set as an alarm clock (other parts of the app set other alarms). */
    private ShadowAlarmManager.ScheduledAlarm nextAlarmClock() {
        // Only alarms that carry AlarmClockInfo are counted, and the earliest trigger wins; the
        // result is null when none is scheduled.
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (alarm.getAlarmClockInfo() != null && (next == null || alarm.getTriggerAtMs() < next.getTriggerAtMs()))
                next = alarm;
        return next;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    private CtAlarmClockSettingItem stored(CtAlarmClockSettingItem item) {
        // The logic's current copy is returned, so changes made through the screens are seen; the
        // result is null once the alarm is gone.
        for (CtAlarmClockSettingItem stored : mLogic.getAllAlarmSettings())
            if (stored.getId() == item.getId())
                return stored;
        return null;
    }

    /** Taps the button and returns the view of the dialog it opens. */
    private static View dialog(FragmentActivity activity, int button, String tag) {
        activity.findViewById(button).performClick();
        // Runs the main looper so that the dialog fragment is committed before it is looked up by
        // tag.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Some dialogs have a fragment view and others only a dialog window, so the window's decor
        // view is used when there is no fragment view.
        return (dialog.getView() != null) ? dialog.getView() : dialog.getDialog().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
