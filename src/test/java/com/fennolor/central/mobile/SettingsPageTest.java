package com.fennolor.central.mobile;

import static com.fennolor.central.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CompoundButton;

import com.fennolor.central.AppServices;
import com.fennolor.central.R;
import com.fennolor.central.TestApp;
import com.fennolor.host.SpeakerStandIn;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.logic.bluetoothcontrol.CtBluetoothControlAppLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job J20 on the phone: the Settings page, with the stand-in speaker connected. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsPageTest {
    /**
     * Shared preferences file from which the quick control switch is read back.
     */
    private static final String PREFERENCES = "SBCentralPreference";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private SpeakerStandIn mSpeaker;
    /**
     * Kept so the first test can take the page through pause, stop and destroy before reopening
     * it.
     */
    private ActivityController<SettingsActivity> mController;
    private Activity mPage;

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
        // The default passed is true, so false here can only come from the switch having stored
        // false.
        assertFalse(CtUtilitySharedPreference.getPreference(mApp, PREFERENCES, "Quick Control Enable", true));
        mPage.findViewById(R.id.quickControlIntervalText).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(300000, AppServices.instance().quickControl().getPollingInterval());

        mPage.findViewById(R.id.switch_auto_connect).performClick();
        mPage.findViewById(R.id.switch_led_control).performClick();
        mPage.findViewById(R.id.radio_jack_selector_mic_in).performClick();
        // Choosing mic in sets jack selector control 0 to 2 and enables the boost seek bar, which
        // is waited for before dragging it.
        await(() -> !mSpeaker.isAutoConnect() && mSpeaker.getLedData() == 0 && mSpeaker.getJackSelectorControl(0) == 2
                && mPage.findViewById(R.id.micInBoostLevel).isEnabled());
        drag(mPage.findViewById(R.id.micInBoostLevel), 2);
        await(() -> mSpeaker.getMicInBoost(0) == 20);

        // The page is fully destroyed so the new one must read every value back from the speaker
        // and the stored settings.
        mController.pause().stop().destroy();
        open();
        await(() -> !checked(R.id.switch_auto_connect) && !checked(R.id.switch_led_control)
                && checked(R.id.radio_jack_selector_mic_in) && "20 dB".equals(text(R.id.micInBoostValue)));
        assertFalse(checked(R.id.switch_welcome_message));
        assertFalse(checked(R.id.switch_quick_control));
        assertEquals(mApp.getResources().getQuantityString(R.plurals.quick_control_polling_rates, 5, 5),
                text(R.id.quickControlIntervalText));
    }

    /** Restore defaults asks first; confirmed, the speaker goes back to its defaults. */
    @Test
    public void restoreDefaultsAsksAndResetsTheSpeaker() throws Exception {
        startWithSpeaker();
        mPage.findViewById(R.id.switch_led_control).performClick();
        await(() -> mSpeaker.getLedData() == 0);
        mPage.findViewById(R.id.btn_restore_default).performClick();
        idle();
        // Before confirming, restore defaults has not touched the speaker, so the LED stays at 0.
        assertEquals(0, mSpeaker.getLedData());
        confirm();
        await(() -> mSpeaker.getLedData() == 1);
    }

    /** On the tablet's devices page a tap on the speaker's picture speaks the welcome message, while it is on. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void deviceImageTapPlaysTheWelcomeMessage() throws Exception {
        mSpeaker = newProcess(true);
        Activity main = Robolectric.buildActivity(com.fennolor.central.tablet.DeviceMainActivity.class).setup().get();
        await(() -> main.findViewById(R.id.image_device) != null
                && main.findViewById(R.id.image_device).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.image_device).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init is completed by hand with SUCCESS before the spoken text is read.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(mApp.getString(R.string.welcome_message, SpeakerStandIn.NAME), tts.getLastSpokenText());

        tts.clearLastSpokenText();
        // With the welcome message off, the next tap on the picture speaks nothing.
        CtBluetoothControlAppLogic.instance().setWelcomeMessageState(false);
        main.findViewById(R.id.image_device).performClick();
        assertNull(tts.getLastSpokenText());
    }

    // ---------------------------------------------------------------------------------------------

    private void startWithSpeaker() throws Exception {
        mSpeaker = newProcess(true);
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
        // Remaining tasks run so the page settles after the waited values appear.
        idle();
    }

    private boolean checked(int id) {
        return ((CompoundButton) mPage.findViewById(id)).isChecked();
    }

    private String text(int id) {
        return TestApp.text(mPage.findViewById(id));
    }
}
