package com.fennolor.central.quickcontrol;

import static com.fennolor.central.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.fennolor.central.AppServices;
import com.fennolor.central.R;
import com.fennolor.host.SpeakerStandIn;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.etParamVIP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/** Job J26: the quick-control notification, with the speaker stand-in connected. */
@RunWith(RobolectricTestRunner.class)
public class QuickControlTest {

    /** Button, its status view, and the speaker parameter it drives {module, id}. */
    private static final int[][] BUTTONS = {
        {R.id.button_fx, R.id.status_fx, 149, etParamVIP.eParamVIPVFX_Enable.ordinal()},
        {R.id.button_crystalizer, R.id.status_crystalizer, 150, etParam.eParamCrystalizer_Enable.ordinal()},
        {R.id.button_surround, R.id.status_surround, 150, etParam.eParamCMSS3D_Enable.ordinal()},
        {R.id.button_smartvol, R.id.status_smartvol, 150, etParam.eParamSmartVolume_Enable.ordinal()},
        {R.id.button_dialogplus, R.id.status_dialogplus, 150, etParam.eParamDialogPlus_Enable.ordinal()},
    };

    private final Application mApp = RuntimeEnvironment.getApplication();
    private SpeakerStandIn mSpeaker;

    @Before
    public void connectSpeaker() throws Exception {
        mSpeaker = newProcess(true);
    }

    /** Each button toggles its own effect; a change on the speaker shows after the next poll, at the set interval. */
    @Test
    public void notificationTogglesAndFollowsTheSpeaker() throws Exception {
        AppServices.instance().init(mApp);
        // The notification appears only after init, and awaitShown waits for it rather than
        // expecting it to be posted at once.
        awaitShown(true);
        View view = notificationView();
        // Each button is clicked twice, on then off, so every row leaves its effect off again;
        // awaitEffect checks both the speaker's value and the status colour.
        for (int[] button : BUTTONS) {
            assertEquals(View.VISIBLE, view.findViewById(button[0]).getVisibility());
            click(button[0]);
            awaitEffect(button, true);
            click(button[0]);
            awaitEffect(button, false);
        }

        // as the Settings page sets it
        AppServices.instance().quickControl().setPollingInterval(120000);
        // After the interval is set to 120000, the first repeating alarm must report that
        // interval.
        ShadowAlarmManager.ScheduledAlarm poll = pollingAlarm();
        assertEquals(120000, poll.getIntervalMs());
        // The change is made on the speaker's side, and the received frames are cleared so that
        // awaitFrame only sees frames sent after the poll.
        mSpeaker.changeParam(150, etParam.eParamCMSS3D_Enable.ordinal(), 1f);
        mSpeaker.clearReceivedFrames();
        // Firing the alarm and idling the main looper lets the app queue job 2, whose service must
        // be the polling job service.
        shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).fireAlarm(poll);
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = ((JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(2);
        assertEquals(QuickControlPollingJobService.class.getName(), job.getService().getClassName());
        // The queued job is run directly by calling its handler.
        poll();
        assertNotNull(mSpeaker.awaitFrame(17, TIMEOUT_MS));
        // BUTTONS[2] is the surround row, the same parameter changed on the speaker above.
        awaitEffect(BUTTONS[2], true);
    }

    @Test
    public void goneWhileSpeakerIsAwayOrSwitchedOffBackAfterwards() throws Exception {
        AppServices.instance().init(mApp);
        awaitShown(true);

        // the switch on the Settings page
        AppServices.instance().quickControl().setEnable(false);
        // Switching off removes the notification and the repeating alarm together, and switching
        // on brings both back.
        awaitShown(false);
        assertNull(pollingAlarm());
        AppServices.instance().quickControl().setEnable(true);
        awaitShown(true);
        assertNotNull(pollingAlarm());

        mSpeaker.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        awaitShown(false);
        mSpeaker.connect();
        // Moves the main looper's clock two seconds ahead so that delayed posts after the
        // reconnect run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        awaitShown(true);

        // another host takes control and the link: gone (at the revoke or the next poll), back after it lets go
        mSpeaker.revokeControl();
        // The check polls on every try, because the notification may go either at the revoke or
        // only at the next poll.
        await(() -> { poll(); return notification() == null; });
        mSpeaker.setConnectFailure(false);
        await(() -> { poll(); return notification() != null; });

        // Both the adapter state and the STATE_OFF broadcast are set, so the app sees Bluetooth
        // off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        awaitShown(false);
    }

    @Test
    public void bootBringsTheNotificationBack() throws Exception {
        // No init call: the boot broadcast alone must bring back the notification and the
        // repeating alarm.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        awaitShown(true);
        assertNotNull(pollingAlarm());
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under the view's tag and id.
        return shadowOf(manager).getNotification(QuickControlView.notificationTag, QuickControlView.notificationId);
    }

    private View notificationView() {
        // Inflates a fresh view on each call, so awaitEffect always reads the notification's
        // current state.
        return notification().contentView.apply(mApp, new FrameLayout(mApp));
    }

    /** Runs the polling job as the system does on its alarm. */
    private static void poll() {
        // Builds and creates a new service instance on each call, then handles an empty intent.
        Robolectric.buildService(QuickControlPollingJobService.class).create().get().onHandleWork(new Intent());
    }

    private ShadowAlarmManager.ScheduledAlarm pollingAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
                (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Only a repeating alarm (interval above 0) counts; the first one is returned, or null
            // if there is none.
            if (alarm.getIntervalMs() > 0)
                return alarm;
        }
        return null;
    }

    /**
     * Taps the notification's button; as the system does with its PendingIntent, resolves the
     * intent against the manifest and runs the service it names.
     */
    private void click(int buttonId) {
        // A one-element array lets the anonymous handler pass the intent out.
        final Intent[] sent = new Intent[1];
        notification().contentView.apply(mApp, new FrameLayout(mApp), new RemoteViews.InteractionHandler() {
            @Override
            public boolean onInteraction(View view, PendingIntent pendingIntent, RemoteViews.RemoteResponse response) {
                // Captures the saved intent instead of letting the system send it; the pending
                // intent must target a service.
                assertTrue(shadowOf(pendingIntent).isServiceIntent());
                sent[0] = shadowOf(pendingIntent).getSavedIntent();
                return true;
            }
        }).findViewById(buttonId).performClick();
        // Proves the manifest declares a service that matches the captured intent.
        assertEquals(QuickControlService.class.getName(),
                mApp.getPackageManager().resolveService(sent[0], 0).serviceInfo.name);
        Robolectric.buildService(QuickControlService.class, sent[0]).create().get().onHandleIntent(sent[0]);
    }

    private void awaitEffect(int[] button, boolean on) throws Exception {
        // Active colour when on, passive when off; the status background must be a ColorDrawable.
        int color = mApp.getColor(on ? R.color.quick_control_active_color : R.color.quick_control_passive_color);
        // Both must hold at the same moment, for example on means the parameter reads 1f and the
        // status shows the active colour.
        await(() -> mSpeaker.getParam(button[2], button[3]) == (on ? 1f : 0f)
                && ((ColorDrawable) notificationView().findViewById(button[1]).getBackground()).getColor() == color);
    }

    private void awaitShown(boolean shown) throws Exception {
        // With shown true this waits for a posted notification; with false it waits until there is
        // none.
        await(() -> (notification() != null) == shown);
    }
}
