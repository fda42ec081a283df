package com.fennolor.central.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.host.SpeakerStandIn;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.logic.bluetoothcontrol.CtBluetoothControlAppLogic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Job J20 on the phone: the Settings page, with the stand-in speaker connected. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsPageTest {
    private static final long TIMEOUT_MS = 10000;
    private static final String PREFERENCES = "SBCentralPreference";

    private Application mApp;
    private SpeakerStandIn mSpeaker;
    private ActivityController<SettingsActivity> mController;
    private Activity mPage;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Each switch and choice reaches the speaker or the stored settings and shows again on reopening. */
    @Test
    public void settingsReachTheSpeakerAndShowAgain() throws Exception {
        startWithSpeaker();
        mPage.findViewById(R.id.item_about).performClick();
        assertEquals(mApp.getString(R.string.format_about, mApp.getString(R.string.app_name)),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        ShadowDialog.getLatestDialog().dismiss();

        mPage.findViewById(R.id.switch_welcome_message).performClick();
        assertFalse(CtBluetoothControlAppLogic.instance().getWelcomeMessageState());
        mPage.findViewById(R.id.switch_quick_control).performClick();
        assertFalse(CtUtilitySharedPreference.getPreference(mApp, PREFERENCES, "Quick Control Enable", true));
        mPage.findViewById(R.id.quickControlIntervalText).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(300000, AppServices.instance().quickControl().getPollingInterval());

        mPage.findViewById(R.id.switch_auto_connect).performClick();
        mPage.findViewById(R.id.switch_led_control).performClick();
        mPage.findViewById(R.id.radio_jack_selector_mic_in).performClick();
        await(() -> !mSpeaker.isAutoConnect() && mSpeaker.getLedData() == 0 && mSpeaker.getJackSelectorControl(0) == 2
                && mPage.findViewById(R.id.micInBoostLevel).isEnabled());
        drag(mPage.findViewById(R.id.micInBoostLevel), 2);
        await(() -> mSpeaker.getMicInBoost(0) == 20);

        mController.pause().stop().destroy();
        open();
        await(() -> !checked(R.id.switch_auto_connect) && !checked(R.id.switch_led_control)
                && checked(R.id.radio_jack_selector_mic_in) && "20 dB".equals(text(R.id.micInBoostValue)));
        assertFalse(checked(R.id.switch_welcome_message));
        assertFalse(checked(R.id.switch_quick_control));
        assertEquals(mApp.getResources().getQuantityString(R.plurals.quick_control_polling_rates, 5, 5),
                text(R.id.quickControlIntervalText));
    }

    /** Resetting the help guide makes the main page show it again on the next failed connection. */
    @Test
    public void guideResetShowsTheGuideAgain() throws Exception {
        CtUtilitySharedPreference.setPreference(mApp, PREFERENCES, "Hide App Guide Reset", true);
        SpeakerStandIn.resetDeviceLayer();
        newProcess();
        mController = Robolectric.buildActivity(SettingsActivity.class).setup();
        mController.get().findViewById(R.id.btn_reset_help_guide).performClick();
        assertFalse(CtUtilitySharedPreference.getPreference(mApp, PREFERENCES, "Hide App Guide Reset", true));
        mController.pause().stop().destroy();

        // the app starts again, and the speaker refuses its link
        mSpeaker = SpeakerStandIn.pairAndConnect(mApp);
        mSpeaker.setConnectFailure(true);
        newProcess();
        Activity main = Robolectric.buildActivity(DeviceMainActivity.class).setup().get();
        View guide = main.findViewById(R.id.app_guide);
        for (int second = 0; second < 40 && guide.getVisibility() != View.VISIBLE; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, guide.getVisibility());
    }

    /** Restore defaults asks first; confirmed, the speaker goes back to its defaults. */
    @Test
    public void restoreDefaultsAsksAndResetsTheSpeaker() throws Exception {
        startWithSpeaker();
        mPage.findViewById(R.id.switch_led_control).performClick();
        await(() -> mSpeaker.getLedData() == 0);
        mPage.findViewById(R.id.btn_restore_default).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, mSpeaker.getLedData());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> mSpeaker.getLedData() == 1);
    }

    /** On the tablet's devices page a tap on the speaker's picture speaks the welcome message, while it is on. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void deviceImageTapPlaysTheWelcomeMessage() throws Exception {
        mSpeaker = SpeakerStandIn.pairAndConnect(mApp);
        newProcess();
        Activity main = Robolectric.buildActivity(com.fennolor.central.tablet.DeviceMainActivity.class).setup().get();
        await(() -> main.findViewById(R.id.image_device) != null
                && main.findViewById(R.id.image_device).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.image_device).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(mApp.getString(R.string.welcome_message, SpeakerStandIn.NAME), tts.getLastSpokenText());

        tts.clearLastSpokenText();
        CtBluetoothControlAppLogic.instance().setWelcomeMessageState(false);
        main.findViewById(R.id.image_device).performClick();
        assertNull(tts.getLastSpokenText());
    }

    // ---------------------------------------------------------------------------------------------

    private void startWithSpeaker() throws Exception {
        mSpeaker = SpeakerStandIn.pairAndConnect(mApp);
        newProcess();
        open();
    }

    /** The Settings page, once the speaker's sections show with its values (they come after the sections). */
    private void open() throws Exception {
        mController = Robolectric.buildActivity(SettingsActivity.class).setup();
        mPage = mController.get();
        await(() -> mPage.findViewById(R.id.section_restore_default) != null
                && mPage.findViewById(R.id.section_restore_default).getVisibility() == View.VISIBLE
                && mPage.findViewById(R.id.section_jack_selector_control).getVisibility() == View.VISIBLE
                && checked(R.id.switch_auto_connect) == mSpeaker.isAutoConnect()
                && checked(R.id.switch_led_control) == (mSpeaker.getLedData() != 0));
        idle();
    }

    private boolean checked(int id) {
        return ((CompoundButton) mPage.findViewById(id)).isChecked();
    }

    private String text(int id) {
        return ((TextView) mPage.findViewById(id)).getText().toString();
    }

    private static void drag(SeekBar bar, int progress) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getPaddingLeft() + width * bar.getProgress() / (float) bar.getMax();
        float to = bar.getPaddingLeft() + width * progress / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, to, y, 0));
        idle();
    }

    /** AppServices lives as long as the process: each start gets the one a fresh start has. */
    private static void newProcess() throws Exception {
        AppServices services = AppServices.instance();
        set(services, "mDeviceServices", new DeviceServices());
        set(services, "mAppContext", null);
        set(services, "mInitCount", 0);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void await(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!check.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
