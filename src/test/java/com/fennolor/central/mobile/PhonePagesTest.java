/*
 * Opens feature pages from DeviceMainActivity's tiles and checks that each control's value reaches
 * the SpeakerStandIn, and that changes made on the speaker come back to the page. startApp builds
 * the main page and waits for control before any test runs. tap() clicks a tile by its label and
 * returns the started activity, and page() picks that activity's fragment view. Results are read
 * from the speaker through getParam, getVolume, isMuted, getFeatureStatus and similar getters,
 * mostly inside await rather than right after the click. feature() and held() turn the speaker's
 * mask and parameter values into booleans, while inverted() reads the app's own polarity setting.
 */
package com.fennolor.central.mobile;

import static com.fennolor.central.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.central.FragmentRemoteBackPanelPage;
import com.fennolor.central.FragmentRemoteFrontPanelPage;
import com.fennolor.central.FragmentSpkPolarityPage;
import com.fennolor.central.FragmentSpkSettingsPage;
import com.fennolor.central.R;
import com.fennolor.central.TestApp;
import com.fennolor.central.device.SpkConfigurationSettings.SPEAKER_CONFIGURATION;
import com.fennolor.central.device.SpkSetupSettings.SPEAKER_TYPE;
import com.fennolor.host.SpeakerStandIn;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.etParamDDD;
import com.fennolor.lib.soundcoreMgr.stFeatureControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** Jobs J10, J11, J12, J13, J15, J16, J17 and J18 on the phone, from the devices page with the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhonePagesTest {

    /**
     * First argument to getParam for the etParamDDD values, as 150 is for the etParam values in
     * held() and in the crossover check.
     */
    private static final int DOLBY = 151;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Fresh for each test from newProcess(true) in startApp; every assertion about the device
     * reads from it.
     */
    private SpeakerStandIn mSpeaker;
    /**
     * The devices page; every tap() starts from its tiles.
     */
    private Activity mMain;

    @Before
    public void startApp() throws Exception {
        mSpeaker = newProcess(true);
        mMain = Robolectric.buildActivity(DeviceMainActivity.class).setup().get();
        // Waiting for control here means the first tap already reaches a controlled speaker, so no
        // test repeats this wait.
        await(() -> services().isInControl());
    }

    /** J10: Full, Normal and Night reach the speaker and stay there. */
    @Test
    public void cinematicDynamicRangeIsHeldByTheSpeaker() throws Exception {
        View page = page(tap(R.string.item_cinematic), null);
        // Pairs of radio button id and the value the speaker should hold. Night comes first and
        // Full last, so each click changes the value from the one before: 2, then 1, then 0.
        int[][] choices = {
            {R.id.radioButton_DRC_Night, 2}, {R.id.radioButton_DRC_Normal, 1}, {R.id.radioButton_DRC_Full, 0},
        };
        for (int[] choice : choices) {
            page.findViewById(choice[0]).performClick();
            await(() -> mSpeaker.getParam(DOLBY, etParamDDD.eParamDDDDynamicRange.ordinal()) == choice[1]);
        }
    }

    /** J11: scout mode is switched on, kept for the next visit, and off again. */
    @Test
    public void scoutModeToggles() throws Exception {
        CheckBox box = page(tap(R.string.item_scoutmode), null).findViewById(R.id.checkBox_ScoutMode);
        assertFalse(box.isChecked());
        box.performClick();
        // Each page(tap(...)) opens a new scout mode activity, so the checkbox state is read back
        // from the app rather than kept by the old view.
        CheckBox again = page(tap(R.string.item_scoutmode), null).findViewById(R.id.checkBox_ScoutMode);
        assertTrue(again.isChecked());
        again.performClick();
        CheckBox off = page(tap(R.string.item_scoutmode), null).findViewById(R.id.checkBox_ScoutMode);
        assertFalse(off.isChecked());
    }

    /** J12: the speaker's three audio controls are shown with their levels; a level and a mute reach it. */
    @Test
    public void mixerShowsAndSetsTheAudioControls() throws Exception {
        ViewGroup rows = page(tap(R.string.item_mixer), null).findViewById(R.id.mixerControls);
        // The rows are filled in later, so the wait covers both the three rows and the first level
        // of 50.
        await(() -> rows.getChildCount() == 3 && level(rows, 0).getProgress() == 50);
        assertEquals("Speaker", text(rows.getChildAt(0).findViewById(R.id.mixerControlName)));
        assertEquals("Microphone", text(rows.getChildAt(1).findViewById(R.id.mixerControlName)));

        // The drag to 80 may not land exactly there, so the speaker is compared with the bar's own
        // progress, and a value above 50 shows it went up.
        drag(level(rows, 2), 80);
        await(() -> mSpeaker.getVolume(2) == level(rows, 2).getProgress() && mSpeaker.getVolume(2) > 50);
        rows.getChildAt(1).findViewById(R.id.mixerControlMute).performClick();
        await(() -> mSpeaker.isMuted(1));
        // Muting row 1 leaves control 0 alone: mute is kept per control index.
        assertFalse(mSpeaker.isMuted(0));
    }

    /** J13: the front panel's volume and mute buttons and a back panel button reach the speaker. */
    @Test
    public void remoteButtonsReachTheSpeaker() throws Exception {
        Activity remote = tap(R.string.item_remote);
        // Two pages, front and back panel, each picked below by its fragment type.
        assertEquals(2, ((ViewPager) remote.findViewById(R.id.pager)).getAdapter().getCount());
        View front = page(remote, FragmentRemoteFrontPanelPage.class);
        // The volume button is clicked only once it is enabled, after the page has the speaker's
        // state.
        await(() -> front.findViewById(R.id.remoteVolumeUp).isEnabled());
        front.findViewById(R.id.remoteVolumeUp).performClick();
        // One press from the starting level of 50 gives 51.
        await(() -> mSpeaker.getVolume(0) == 51);
        front.findViewById(R.id.remoteMute).performClick();
        await(() -> mSpeaker.isMuted(0));

        ViewGroup back = page(remote, FragmentRemoteBackPanelPage.class).findViewById(R.id.remoteBackPanelButtons);
        assertEquals(2, back.getChildCount());
        back.getChildAt(1).performClick();
        // The second back-panel button leaves the speaker's button state at 0x2.
        await(() -> mSpeaker.getButtonState() == 0x2);
    }

    /** J15: layout, test noise, the options (high wattage asks first) of the speaker configuration; 2.0 keeps bass off. */
    @Test
    public void speakerConfigurationReachesTheSpeaker() throws Exception {
        Activity configuration = tap(R.string.item_speaker_configuration);
        View page = page(configuration, FragmentSpkSettingsPage.class);
        Spinner layouts = page.findViewById(R.id.spinner_Speaker_Configuration_Setting);
        // Nine layouts, with the speaker starting on stereo 2.0. The awaits after each
        // setSelection show index 0 is headphones, index 1 stereo 2.0 and the last, index 8, 5.1.
        await(() -> layouts.getCount() == 9 && mApp.getString(R.string.speaker_configuration_stereo_2_0)
                .equals(text(page.findViewById(R.id.textView_Speaker_Configuration_Setting))));
        layouts.setSelection(0);
        // The speaker keeps the layout as one bit at ordinal minus one: an ordinal of 9 gives 1 <<
        // 8 = 0x100, the value the polarity test waits for after choosing 5.1.
        await(() -> mSpeaker.getSpeakerConfiguration() == 1 << (SPEAKER_CONFIGURATION.HEADPHONES.ordinal() - 1));
        // The high gain option appears only while headphones are chosen.
        await(() -> page.findViewById(R.id.linearLayout_HeadphoneHighGain).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.radio_HeadphoneHighGain).performClick();
        await(() -> feature(stFeatureControl.Feature.HEADPHONE_HIGH_GAIN));
        layouts.setSelection(layouts.getCount() - 1);
        await(() -> mSpeaker.getSpeakerConfiguration() == 1 << (SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1.ordinal() - 1));
        // The rear speaker pictures show once the 5.1 layout is active.
        await(() -> page.findViewById(R.id.imageViewSpeakerRearRight).getVisibility() == View.VISIBLE);

        // The test button toggles noise: the first click gives a non-zero white noise mask, and a
        // second click clears it.
        page.findViewById(R.id.toggleButtonTest).performClick();
        await(() -> mSpeaker.getWhiteNoiseMask() != 0);
        page.findViewById(R.id.toggleButtonTest).performClick();
        await(() -> mSpeaker.getWhiteNoiseMask() == 0);

        page.findViewById(R.id.directModeEnable).performClick();
        await(() -> feature(stFeatureControl.Feature.DIRECT_MODE));
        page.findViewById(R.id.spdifInDirectEnable).performClick();
        await(() -> feature(stFeatureControl.Feature.SPDIF_IN_DIRECT));
        View highWattage = page.findViewById(R.id.powerAdapterHighWattageEnable);
        await(highWattage::isEnabled);
        highWattage.performClick();
        // The click only opens a confirmation, so after idle() the feature bit is still clear;
        // confirm() accepts it and the bit is then set.
        idle();
        assertFalse(feature(stFeatureControl.Feature.POWER_ADAPTER_HIGH_WATTAGE));
        confirm();
        await(() -> feature(stFeatureControl.Feature.POWER_ADAPTER_HIGH_WATTAGE));

        View bass = page.findViewById(R.id.bassManagementEnable);
        await(() -> page.findViewById(R.id.linearLayout_BassManagement).getVisibility() == View.VISIBLE && bass.isEnabled());
        bass.performClick();
        await(() -> held(etParam.eParamBassMgt_Enable));
        SeekBar crossover = page.findViewById(R.id.bassManagementCrossover);
        await(crossover::isEnabled);
        drag(crossover, 70);
        // The crossover bar's progress is offset by 10 Hz: progress 70 gives 80 Hz, and progress 0
        // would give 10, so a value above 10 shows the bar moved.
        float hertz = crossover.getProgress() + 10;
        assertTrue(hertz > 10);
        // The speaker's float value must equal the derived hertz exactly, and the label shows it
        // as an int.
        await(() -> mSpeaker.getParam(150, etParam.eParamBassMgt_Freq_Hz.ordinal()) == hertz);
        assertEquals(mApp.getString(R.string.hertz_mask, (int) hertz), text(page.findViewById(R.id.bassManagementCrossoverValue)));
        page.findViewById(R.id.bassManagementSubwooferBoostEnable).performClick();
        await(() -> held(etParam.eParamSubwoofer_Boost));
        page.findViewById(R.id.fullRangeFrontLeftRightEnable).performClick();
        await(() -> held(etParam.eParamBassMgt_SpeakerSizeFLFR));
        View rear = page.findViewById(R.id.fullRangeRearLeftRightEnable);
        await(rear::isEnabled);
        rear.performClick();
        await(() -> held(etParam.eParamBassMgt_SpeakerSizeRLRR));

        // stereo 2.0 shows bass management with its controls off, also when the speaker reports it on
        layouts.setSelection(1);
        await(() -> mSpeaker.getSpeakerConfiguration() == 1 << (SPEAKER_CONFIGURATION.STEREO_2_0.ordinal() - 1)
                && !bass.isEnabled());
        // Values set on the speaker side reach the checkbox, which follows both 0 and 1, while
        // crossover and subwoofer boost stay disabled.
        mSpeaker.changeParam(150, etParam.eParamBassMgt_Enable.ordinal(), 0f);
        await(() -> !((CheckBox) bass).isChecked());
        mSpeaker.changeParam(150, etParam.eParamBassMgt_Enable.ordinal(), 1f);
        await(() -> ((CheckBox) bass).isChecked());
        assertFalse(crossover.isEnabled());
        assertFalse(page.findViewById(R.id.bassManagementSubwooferBoostEnable).isEnabled());
    }

    /** J15: the info pages open on the tapped setting and page through all three, wrapping around. */
    @Test
    public void settingInfoPagesPageThrough() throws Exception {
        Activity configuration = tap(R.string.item_speaker_configuration);
        View page = page(configuration, FragmentSpkSettingsPage.class);
        // The info page opens on the setting whose info button was tapped, here SPDIF in direct.
        page.findViewById(R.id.spdifInDirectInfo).performClick();
        Activity info = next(configuration);
        TextView title = info.findViewById(R.id.profileInfoTitle);
        assertEquals(mApp.getString(R.string.speaker_configuration_spdif_in_direct), text(title));
        // Expected titles for three right presses: high wattage, direct mode, then SPDIF in direct
        // again, so the pages wrap after three.
        int[] titles = {
            R.string.speaker_configuration_power_adapter_high_wattage, R.string.speaker_configuration_direct_mode,
            R.string.speaker_configuration_spdif_in_direct,
        };
        for (int expected : titles) {
            info.findViewById(R.id.rightButton).performClick();
            idle();
            assertEquals(mApp.getString(expected), text(title));
        }
        // Left steps back one page from SPDIF in direct, to direct mode.
        info.findViewById(R.id.leftButton).performClick();
        idle();
        assertEquals(mApp.getString(R.string.speaker_configuration_direct_mode), text(title));
    }

    /** J16: the wizard steps through the 5.1 pairs with their test noise, inverts, applies; cancel restores. */
    @Test
    public void polarityWizardInvertsAppliesAndCancels() throws Exception {
        // The layout is set through the app's settings rather than the spinner; 0x100 is the bit
        // for 5.1.
        services().spkConfigurationSettings().setSpeakerConfiguration(SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1);
        await(() -> mSpeaker.getSpeakerConfiguration() == 0x100);
        Activity configuration = tap(R.string.item_speaker_configuration);
        configuration.findViewById(R.id.speakersPolarity).performClick();
        View page = page(configuration, FragmentSpkPolarityPage.class);
        // The wizard is ready once Start is shown, the subwoofer picture is visible for 5.1 and
        // the progress bar is gone.
        await(() -> page.findViewById(R.id.buttonStart).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.imageViewSpeakerSubwoofer).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        page.findViewById(R.id.buttonStart).performClick();
        // Start plays noise on the first pair, mask 0x3; Next moves to the second pair, mask 0x30,
        // the pair that holds rear right.
        await(() -> mSpeaker.getWhiteNoiseMask() == 0x3);
        page.findViewById(R.id.buttonNext).performClick();
        await(() -> mSpeaker.getWhiteNoiseMask() == 0x30);
        // The invert box applies to the pair on screen, so clicking it here flips REAR_RIGHT in
        // the app's settings.
        page.findViewById(R.id.speakerPolarityInvertCheckBox).performClick();
        assertTrue(inverted(SPEAKER_TYPE.REAR_RIGHT));
        // Three more Next presses pass the remaining pairs and reach the step that shows Apply.
        for (int step = 0; step < 3; step++) {
            page.findViewById(R.id.buttonNext).performClick();
        }
        assertEquals(View.VISIBLE, page.findViewById(R.id.buttonApply).getVisibility());
        // Apply ends the run and brings Start back.
        page.findViewById(R.id.buttonApply).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.buttonStart).getVisibility());

        // A second run: inverting on the first pair flips FRONT_RIGHT. During this run
        // inverted(REAR_RIGHT) reads false, and the speaker holds front right but not rear right.
        page.findViewById(R.id.buttonStart).performClick();
        page.findViewById(R.id.speakerPolarityInvertCheckBox).performClick();
        assertTrue(inverted(SPEAKER_TYPE.FRONT_RIGHT));
        assertFalse(inverted(SPEAKER_TYPE.REAR_RIGHT));
        await(() -> held(etParam.eParamCalibrator_ChannelPolarityFrontRight)
                && !held(etParam.eParamCalibrator_ChannelPolarityRearRight));
        View cancel = configuration.findViewById(R.id.cancelButton);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // Cancel restores the applied state, rear right inverted and front right not, and stops
        // the noise, both in the app and on the speaker.
        cancel.performClick();
        assertFalse(inverted(SPEAKER_TYPE.FRONT_RIGHT));
        assertTrue(inverted(SPEAKER_TYPE.REAR_RIGHT));
        assertEquals(View.VISIBLE, page.findViewById(R.id.buttonStart).getVisibility());
        await(() -> mSpeaker.getWhiteNoiseMask() == 0 && !held(etParam.eParamCalibrator_ChannelPolarityFrontRight)
                && held(etParam.eParamCalibrator_ChannelPolarityRearRight));
    }

    /** J17: the speaker's presets are listed by name with the active one checked; one is selected; the sweep plays and stops. */
    @Test
    public void calibrationSelectsPresetsAndPlaysTheSweep() throws Exception {
        View page = page(tap(R.string.item_speaker_setup), null);
        ListView presets = page.findViewById(R.id.calibrationPresets);
        // Three presets, with position 0 checked; the items are the preset names, so position 1 is
        // "Preset 2".
        await(() -> presets.getCount() == 3 && presets.getCheckedItemPosition() == 0);
        assertEquals("Preset 2", presets.getItemAtPosition(1));

        // Clicking position 2 makes preset 2 active on the speaker, and the list keeps it checked.
        presets.performItemClick(null, 2, 2);
        await(() -> mSpeaker.getActiveCalibrationPreset() == 2);
        assertEquals(2, presets.getCheckedItemPosition());

        // Cleared first, so the frames awaited next are only those the two taps send.
        mSpeaker.clearReceivedFrames();
        page.findViewById(R.id.calibrationSweepTone).performClick();
        page.findViewById(R.id.calibrationSweepTone).performClick();
        // The two taps should give two frames through awaitFrames(51, 2, ...); their first bytes,
        // 1 then 2, tell the first tap from the second.
        List<byte[]> sweep = mSpeaker.awaitFrames(51, 2, TIMEOUT_MS);
        assertNotNull(sweep);
        assertEquals(1, sweep.get(0)[0]);
        assertEquals(2, sweep.get(1)[0]);
    }

    /** J18: the gauge shows the speaker's level; a minute later it follows a low, charging battery. */
    @Test
    public void batteryPageFollowsTheSpeaker() throws Exception {
        View page = page(tap(R.string.item_battery), null);
        ImageView level = page.findViewById(R.id.imageView_BatteryLevel);
        await(() -> level.getVisibility() == View.VISIBLE);
        // The starting level shows as battery_08, with no charging icon.
        assertEquals(R.drawable.battery_08, shadowOf(level.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.imageView_BatteryCharging).getVisibility());
        CheckBox option = page.findViewById(R.id.checkBox_BatteryNotificationBar);
        // Checking the option posts the battery notification, which does not yet mention charging.
        option.performClick();
        String charging = mApp.getString(R.string.battery_charging);
        assertFalse(shadowOf(batteryNotification()).getContentText().toString().contains(charging));

        mSpeaker.setBatteryLevel(2);
        mSpeaker.setLowBattery(true);
        mSpeaker.setCharging(true);
        // The page rereads the battery after a minute, so the clock is moved 60 s on once the
        // speaker's values have changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> page.findViewById(R.id.imageView_BatteryCharging).getVisibility() == View.VISIBLE);
        // Level 2 with low battery gives the red battery_03_red picture.
        assertEquals(R.drawable.battery_03_red, shadowOf(level.getDrawable()).getCreatedFromResId());

        // the notification follows the reading and its tap opens the battery page through the splash
        Notification shown = batteryNotification();
        assertTrue(shadowOf(shown).getContentText().toString().contains(charging));
        // The notification's content intent starts the splash, which opens BatteryActivity after 5
        // s of clock.
        Activity splash = start(shadowOf(shown.contentIntent).getSavedIntent()).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        started(splash, BatteryActivity.class);
        // Unchecking the option cancels the notification, so the lookup finds none.
        option.performClick();
        assertNull(batteryNotification());
    }

    private Notification batteryNotification() {
        // Looks up the notification posted with this tag and id 0 through the shadow
        // NotificationManager; the result is null when none is showing.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("com.fennolor.central.battery", 0);
    }

    // ---------------------------------------------------------------------------------------------

    private boolean feature(stFeatureControl.Feature feature) {
        // The speaker keeps features as bits at their enum ordinals: a feature with ordinal 3 is
        // tested with the mask 1 << 3 = 0x8.
        return (mSpeaker.getFeatureStatus() & (1 << feature.ordinal())) != 0;
    }

    private boolean inverted(SPEAKER_TYPE speaker) {
        // Reads the app's own polarity setting, not the speaker, so it changes on the click
        // itself, while held() shows what reached the speaker.
        return services().spkSetupSettings().currentSpeakerPolarity(speaker);
    }

    /** True when the speaker holds this effects parameter on (a polarity inverted). */
    private boolean held(etParam param) {
        // Any non-zero value counts as on.
        return mSpeaker.getParam(150, param.ordinal()) != 0;
    }

    private static SeekBar level(ViewGroup rows, int row) {
        // Each mixer row holds its own level bar under the same id, so the lookup is made inside
        // the row.
        return rows.getChildAt(row).findViewById(R.id.mixerControlLevel);
    }

    /** Taps the main page's tile with this label and returns the activity it opens. */
    private Activity tap(int label) throws Exception {
        // tapTile clicks the tile on mMain, and next returns the activity that click started.
        return next(tapTile(mMain, label));
    }

    /** The view of the activity's page of this type (null: its only page). */
    private static View page(Activity activity, Class<?> type) {
        // idle() first lets the activity's fragments attach. A null type accepts the first
        // fragment found, and assertNotNull fails early when no view matches.
        idle();
        View page = TestApp.page(activity, fragment -> type == null || type.isInstance(fragment));
        assertNotNull(page);
        return page;
    }
}
