package com.fennolor.central.tablet;

import static com.fennolor.central.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.central.FragmentBatteryPage;
import com.fennolor.central.FragmentBluetoothPage;
import com.fennolor.central.FragmentDeviceImage;
import com.fennolor.central.FragmentMixerPage;
import com.fennolor.central.FragmentRemoteFrontPanelPage;
import com.fennolor.central.FragmentScoutModePage;
import com.fennolor.central.FragmentSettingsPage;
import com.fennolor.central.FragmentSpkCalibrationPage;
import com.fennolor.central.FragmentSpkPolarityPage;
import com.fennolor.central.FragmentSpkSettingsPage;
import com.fennolor.central.FragmentUserProfilePage;
import com.fennolor.central.MainFeatureItem;
import com.fennolor.central.R;
import com.fennolor.central.device.SpkConfigurationSettings.SPEAKER_CONFIGURATION;
import com.fennolor.host.SpeakerStandIn;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.etParamVIP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/**
 * Jobs J1, J3-J9, J15, J16 and the tabs on the tablet: the splash, the left menu and the right pane
 * each menu entry opens, with the speaker stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TabletPagesTest {

    private static final int EFFECTS = 150;
    private static final int VOICE = 149;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private SpeakerStandIn mSpeaker;
    private Activity mMain;

    /** J1: on a tablet-sized screen the launcher activity (the splash) opens the tablet devices page. */
    @Test
    public void splashOpensTheTabletDevicesPage() throws Exception {
        started(launch(), DeviceMainActivity.class);
    }

    /** J3, J4: the left menu shows the speaker's name, picture and features; its volume and mute reach the speaker. */
    @Test
    public void leftMenuShowsTheSpeakerAndSetsItsVolumeAndMute() throws Exception {
        startWithSpeaker();
        assertEquals(SpeakerStandIn.NAME, text(mMain.findViewById(R.id.deviceName)));
        ImageView image = mMain.findViewById(R.id.deviceImage);
        assertEquals(R.drawable.device_image, shadowOf(image.getDrawable()).getCreatedFromResId());
        await(() -> ((ImageView) row(R.string.item_battery).findViewById(R.id.featureIcon)).getDrawable().getLevel() == 7);
        row(R.string.item_mixer);

        SeekBar volume = mMain.findViewById(R.id.seekBarSpkVolume_mp);
        await(() -> volume.isShown() && volume.getMax() > 0 && volume.getProgress() == volume.getMax() / 2);
        drag(volume, volume.getMax());
        await(() -> mSpeaker.getVolume(0) == 100);
        mMain.findViewById(R.id.buttonSpk_mp).performClick();
        await(() -> mSpeaker.isMuted(0));
        assertTrue(mMain.findViewById(R.id.buttonSpk_mp).isSelected());
    }

    /** Every menu entry and the device panel open their page in the right pane. */
    @Test
    public void eachMenuEntryOpensItsPageInTheRightPane() throws Exception {
        startWithSpeaker();
        Object[][] pages = {
            {MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE, FragmentSpkProfileSelection2Page.class},
            {MainFeatureItem.ITEM_MASK_MIC_PROFILE, FragmentMicProfileSelectionPage.class},
            {MainFeatureItem.ITEM_MASK_SCOUT_MODE, FragmentScoutModePage.class},
            {MainFeatureItem.ITEM_MASK_SPEAKER_CONFIGURATION, FragmentSpkConfigurationPage.class},
            {MainFeatureItem.ITEM_MASK_SPEAKER_SETUP, FragmentSpkCalibrationPage.class},
            {MainFeatureItem.ITEM_MASK_MIXER, FragmentMixerPage.class},
            {MainFeatureItem.ITEM_MASK_BATTERY, FragmentBatteryPage.class},
            {MainFeatureItem.ITEM_MASK_REMOTE, FragmentRemoteFrontPanelPage.class},
            {MainFeatureItem.ITEM_MASK_USER_PROFILE, FragmentUserProfilePage.class},
            {MainFeatureItem.ITEM_MASK_BLUETOOTH, FragmentBluetoothPage.class},
            {MainFeatureItem.ITEM_MASK_SETTING, FragmentSettingsPage.class},
        };
        for (Object[] page : pages) {
            select(MainFeatureItem.getItemLabelId((Integer) page[0]));
            rightPage((Class<?>) page[1]);
        }
        mMain.findViewById(R.id.device_panel).performClick();
        rightPage(FragmentDeviceImage.class);
    }

    /** J6, J7: a speaker profile is picked and its info read; its SBX page switches effects, explains one and saves. */
    @Test
    public void sbxProfileSettingsAndInfoReachTheSpeaker() throws Exception {
        startWithSpeaker();
        select(R.string.item_sbx_pro_profile);
        AdapterView<?> grid = rightPage(FragmentSpkProfileSelection2Page.class).findViewById(R.id.profileGrid);
        item(grid, 2).findViewById(R.id.profileIcon).performClick();
        await(() -> mSpeaker.getActiveProfile(0) == 2);
        item(grid, 0).findViewById(R.id.profileInfo).performClick();
        View info = dialog("dialogFragmentSpkProfileInfo");
        assertEquals(mApp.getString(R.string.spk_profile_info_dynamic_boost), text(info.findViewById(R.id.profile_info)));

        editActiveProfile(grid);
        View sbx = rightPage(FragmentSBXPage.class);
        CheckBox surround = sbx.findViewById(R.id.surroundEnable);
        boolean on = !surround.isChecked();
        surround.performClick();
        await(() -> mSpeaker.getParam(EFFECTS, etParam.eParamCMSS3D_Enable.ordinal()) == (on ? 1f : 0f));
        sbx.findViewById(R.id.bassInfo).performClick();
        assertEquals(mApp.getString(R.string.sbx_bass), text(dialog("DialogFragmentSBXSettingsInfo").findViewById(R.id.setting_name)));

        mSpeaker.clearReceivedFrames();
        sbx.findViewById(R.id.saveButton).performClick();
        byte[] save = mSpeaker.awaitFrame(28, TIMEOUT_MS);
        assertEquals(0, save[0]);
        assertEquals(2, save[2]);
        rightPage(FragmentSpkProfileSelection2Page.class);
    }

    /** J8: on the SBX page's Equalizer tab a factory preset and an upright band slider reach the speaker. */
    @Test
    public void equalizerTabSetsPresetAndBand() throws Exception {
        startWithSpeaker();
        select(R.string.item_sbx_pro_profile);
        editActiveProfile(rightPage(FragmentSpkProfileSelection2Page.class).findViewById(R.id.profileGrid));
        View sbx = rightPage(FragmentSBXPage.class);
        sbx.findViewById(R.id.tabButton2).performClick();
        idle();
        assertTrue(sbx.findViewById(R.id.tabButton2).isSelected());
        CheckBox enable = sbx.findViewById(R.id.EqCheckbox);
        SeekBar band = sbx.findViewById(R.id.eq_band_1);
        enable.performClick(); // the speaker's EQ starts off
        await(() -> mSpeaker.getParam(EFFECTS, etParam.eParamEQ_Enable.ordinal()) == 1f);
        awaitEqShownOn(enable, band);

        Spinner presets = sbx.findViewById(R.id.presetSpinner);
        presets.setSelection(2);
        idle();
        float[] factory = CtSoundCoreManager.instance().GetFactoryPresetGraphicEQ(2).value;
        await(() -> mSpeaker.getParam(EFFECTS, etParam.eParamEQ_Band9_Gain.ordinal()) == factory[10]);

        int target = band.getProgress() == 0 ? band.getMax() : 0;
        dragUpright(band, target);
        float value = target + services().eqSettings().getEqBandMinValue();
        await(() -> mSpeaker.getParam(EFFECTS, etParam.eParamEQ_Band0_Gain.ordinal()) == value);
    }

    /** J9: a mic profile is picked and its info read; the CrystalVoice page switches a mic effect and explains it. */
    @Test
    public void crystalVoiceProfileAndSettingsReachTheSpeaker() throws Exception {
        startWithSpeaker();
        select(R.string.item_crystalvoice_profile);
        AdapterView<?> grid = rightPage(FragmentMicProfileSelectionPage.class).findViewById(R.id.profileGrid);
        item(grid, 1).findViewById(R.id.profileIcon).performClick();
        await(() -> mSpeaker.getActiveProfile(1) == 1);
        item(grid, 1).findViewById(R.id.profileInfo).performClick();
        View info = dialog("dialogFragmentMicProfileInfo");
        assertEquals(View.VISIBLE, info.findViewById(R.id.profile_2).getVisibility());
        info.findViewById(R.id.profile_button_2).performClick();
        assertEquals(mApp.getString(R.string.mic_profile_info_voice_focus), text(info.findViewById(R.id.profile_info)));

        editActiveProfile(grid);
        View voice = rightPage(FragmentCrystalVoicePage.class);
        assertEquals(mApp.getString(R.string.mic_profile_voice_focus), text(voice.findViewById(R.id.profileName)));
        CheckBox noiseReduction = voice.findViewById(R.id.noiseReductionEnable);
        mSpeaker.changeParam(VOICE, etParamVIP.eParamVIPNoiseReduction_Enable.ordinal(), 1f);
        await(() -> noiseReduction.isChecked());
        noiseReduction.performClick();
        await(() -> mSpeaker.getParam(VOICE, etParamVIP.eParamVIPNoiseReduction_Enable.ordinal()) == 0f);
        voice.findViewById(R.id.voiceFxEnable).performClick();
        await(() -> mSpeaker.getParam(VOICE, etParamVIP.eParamVIPVFX_Enable.ordinal()) == 1f);
        voice.findViewById(R.id.echoCancellationInfo).performClick();
        assertEquals(mApp.getString(R.string.crystalvoice_echo_cancellation),
                text(dialog("DialogFragmentCrystalVoiceSettingsInfo").findViewById(R.id.setting_name)));
    }

    /** J15, J16: the speaker configuration page in the right pane: a layout, the info popup, the polarity tab. */
    @Test
    public void speakerConfigurationAndPolarityInTheRightPane() throws Exception {
        startWithSpeaker();
        select(R.string.item_speaker_configuration);
        View configuration = rightPage(FragmentSpkConfigurationPage.class);
        View settings = innerPage(FragmentSpkSettingsPage.class);
        Spinner layouts = settings.findViewById(R.id.spinner_Speaker_Configuration_Setting);
        await(() -> layouts.getCount() == 9);
        layouts.setSelection(0);
        await(() -> mSpeaker.getSpeakerConfiguration() == 1 << (SPEAKER_CONFIGURATION.HEADPHONES.ordinal() - 1));
        settings.findViewById(R.id.spdifInDirectInfo).performClick();
        assertEquals(mApp.getString(R.string.speaker_configuration_spdif_in_direct),
                text(dialog("DialogFragmentSpkConfigurationSettingsInfo").findViewById(R.id.setting_name)));
        layouts.setSelection(1);
        await(() -> mSpeaker.getSpeakerConfiguration() == 1 << (SPEAKER_CONFIGURATION.STEREO_2_0.ordinal() - 1));

        configuration.findViewById(R.id.speakersPolarity).performClick();
        View polarity = innerPage(FragmentSpkPolarityPage.class);
        // each configuration report restarts the wizard: start once the page has the stereo layout's polarities
        await(() -> polarity.findViewById(R.id.imageViewSpeakerFrontRight).isShown()
                && !polarity.findViewById(R.id.progressBar).isShown() && polarity.findViewById(R.id.buttonStart).isShown());
        polarity.findViewById(R.id.buttonStart).performClick();
        await(() -> mSpeaker.getWhiteNoiseMask() == 0x3);
        configuration.findViewById(R.id.speakersSettings).performClick();
        await(() -> mSpeaker.getWhiteNoiseMask() == 0);
    }

    /** J5, J21: the bottom bar's tabs open the tablet's Resources and Alarm pages; Devices returns; Back opens Alarm.
     *  With no speaker, a turn of the screen keeps the app. */
    @Test
    public void bottomBarOpensTheTabletResourcesAndAlarmPages() throws Exception {
        newProcess(false);
        mMain = Robolectric.buildActivity(DeviceMainActivity.class).setup().recreate().get();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        idle();
        Activity resources = openTab(mMain, R.id.resourcesButton, ResourcesActivity.class);
        assertTrue(resources.findViewById(R.id.resourcesButton).isSelected());
        resources.findViewById(R.id.devicesButton).performClick();
        started(resources, DeviceMainActivity.class);
        Activity alarm = openTab(mMain, R.id.alarmButton, AlarmPageActivity.class);
        assertTrue(alarm.findViewById(R.id.alarmButton).isSelected());

        shadowOf(mMain).setIsTaskRoot(false); // Back on the devices page: the Alarm tab, with the app sent behind
        mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        started(mMain, AlarmPageActivity.class);
        assertTrue(shadowOf(mMain).isTaskMovedToBack());
    }

    // ---------------------------------------------------------------------------------------------

    /** The stand-in speaker, then the tablet devices page, once it holds control and lists the speaker's features. */
    private void startWithSpeaker() throws Exception {
        mSpeaker = newProcess(true);
        mMain = Robolectric.buildActivity(DeviceMainActivity.class).setup().get();
        await(() -> services().isInControl() && positionOf(R.string.item_battery) >= 0
                && services().profileSettings().getNumMicProfiles() == 2);
    }

    /** Taps the left menu's entry with this label. */
    private void select(int label) throws Exception {
        ListView list = mMain.findViewById(R.id.list_main_feature);
        int position = position(label);
        list.performItemClick(row(label), position, position);
    }

    /** A fresh view of the left menu's row with this label, once the list has it. */
    private View row(int label) throws Exception {
        ListView list = mMain.findViewById(R.id.list_main_feature);
        return list.getAdapter().getView(position(label), null, list);
    }

    private int position(int label) throws Exception {
        int[] position = new int[1];
        await(() -> (position[0] = positionOf(label)) >= 0);
        return position[0];
    }

    private int positionOf(int label) {
        ListView list = mMain.findViewById(R.id.list_main_feature);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (mApp.getString(label).contentEquals(((TextView) row.findViewById(R.id.featureName)).getText())) {
                return i;
            }
        }
        return -1;
    }

    /** The view of the right pane's page, once it is of this type. */
    private View rightPage(Class<?> type) throws Exception {
        View pane = mMain.findViewById(R.id.pagerSelection);
        View[] page = new View[1];
        await(() -> (page[0] = pageIn(pane, type)) != null);
        return page[0];
    }

    /** The view of the page of this type inside the right pane's page (its tab pager). */
    private View innerPage(Class<?> type) throws Exception {
        View[] page = new View[1];
        await(() -> (page[0] = pageIn(mMain.findViewById(R.id.pager), type)) != null);
        return page[0];
    }

    private View pageIn(View pager, Class<?> type) {
        return page(mMain, fragment -> type.isInstance(fragment) && fragment.getView().getParent() == pager
                && fragment.getView().isShown());
    }

    /** The view of the dialog shown under this tag. */
    private View dialog(String tag) {
        idle();
        Fragment dialog = ((FragmentActivity) mMain).getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog);
        return dialog.getView();
    }

    /** Edit of the active profile on a profile selection page. */
    private void editActiveProfile(AdapterView<?> grid) throws Exception {
        await(() -> findEdit(grid) != null);
        findEdit(grid).performClick();
    }

    private static View findEdit(AdapterView<?> grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View edit = grid.getChildAt(i).findViewById(R.id.profileEdit);
            if (edit.getVisibility() == View.VISIBLE) {
                return edit;
            }
        }
        return null;
    }
}
