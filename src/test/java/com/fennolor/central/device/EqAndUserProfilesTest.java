package com.fennolor.central.device;

import static com.fennolor.central.TestApp.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fennolor.central.device.EqSettings.EqBand;
import com.fennolor.central.device.EqSettings.PresetType;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.etParamDDD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The graphic EQ with its user presets (J8) and the user profiles (J14). */
@RunWith(RobolectricTestRunner.class)
public class EqAndUserProfilesTest {
    private static final int BAND0 = etParam.eParamEQ_Band0_Gain.ordinal();
    private static final int BAND1 = etParam.eParamEQ_Band1_Gain.ordinal();

    private static EqSettings.Listener recorder(final ConnectedSpeaker s) {
        return new EqSettings.Listener() {
            public void updateEqCheckbox(boolean enable) {
                s.heard.add("enable " + enable);
            }

            public void updateEqPresetList() {
            }

            public void updateEqPresetSelection(int index) {
                s.heard.add("selection " + index);
            }

            public void updateEqBand(EqBand band, int value) {
                s.heard.add(band + " " + value);
            }

            public void updateEqBands(EqPresetBands bands) {
                s.heard.add("bands " + bands.m_preamp + " " + bands.m_band0 + " " + bands.m_band1);
            }
        };
    }

    @Test
    public void graphicEqPresetsAndBands() throws Exception {
        final ConnectedSpeaker s = new ConnectedSpeaker();
        EqSettings eq = s.services.eqSettings();
        eq.addListener(recorder(s));
        eq.initEqSettings(s.services.getActiveDevice().deviceAddress());
        ArrayList<EqPresetItem> list = eq.getEqPresetsList();
        assertEquals(11, list.size());
        assertEquals(PresetType.CUSTOM, list.get(10).m_type);
        assertEquals(-12, eq.getEqBandMinValue());
        assertEquals(12, eq.getPreampBandMaxValue());

        eq.setEqPreset(8); // Rock: preamp -3, band 0 4, band 1 3
        s.expect("bands -3 4 3");
        await(() -> s.speaker.getParam(150, BAND1) == 3f);
        assertEquals(8, eq.getEqPresetIndex());

        eq.setEq(EqBand.EqBand1, 5); // band 0
        s.expect("EqBand1 5"); // the band's label follows the slider
        s.expect("selection 10");
        await(() -> s.speaker.getParam(150, BAND0) == 5f);

        eq.addCurrentPreset("Mine");
        assertSame(list, eq.getEqPresetsList());
        assertEquals(PresetType.USER, list.get(10).m_type);
        s.expect("selection 10");

        s.speaker.changeParam(150, BAND1, -6f);
        s.expect("EqBand2 -6");
        s.expect("selection 11");
        eq.setEqPreset(10);
        s.expect("bands -3 5 3");
        await(() -> s.speaker.getParam(150, BAND1) == 3f);

        eq.setEqEnable(false);
        eq.getEqEnable();
        s.expect("enable false");
        eq.getCurrentEqBands();
        s.expect("bands -3 5 3");
        s.expect("selection 10");
    }

    @Test
    public void userEqPresetsArePerDeviceAndSurviveRestart() throws Exception {
        final ConnectedSpeaker s = new ConnectedSpeaker();
        EqSettings eq = s.services.eqSettings();
        eq.initEqSettings("A");
        eq.addCurrentPreset("One");
        eq.addCurrentPreset("Two");
        eq.setEq(EqBand.EqBandGain, -4);
        eq.updateUserPreset(11);
        eq.removeUserPreset(10);

        EqSettings restarted = s.start().eqSettings();
        restarted.initEqSettings("A");
        EqPresetItem two = restarted.getEqPresetItem(10);
        assertEquals("Two", two.m_name);
        assertEquals(PresetType.USER, two.m_type);
        restarted.addListener(recorder(s));
        restarted.getCurrentEqBands();
        s.expect("selection 10");
        restarted.initEqSettings("B");
        assertEquals(11, restarted.getEqPresetsList().size());
    }

    @Test
    public void userProfilesSnapshotApplyAndSurviveRestart() throws Exception {
        final ConnectedSpeaker s = new ConnectedSpeaker();
        UserProfileSettings profiles = s.services.userProfileSettings();
        profiles.addListener(new UserProfileSettings.Listener() {
            public void updateUserProfileList() {
            }

            public void updateCurrentSettings() {
                s.heard.add("read");
            }
        });
        final int crystalizer = etParam.eParamCrystalizer_Enable.ordinal();
        final int level = etParam.eParamCrystalizer_Level.ordinal();
        final int range = etParamDDD.eParamDDDDynamicRange.ordinal();
        s.services.quickControlSettings().setCrystalizerEnable(true);
        s.speaker.changeParam(150, level, 0.75f);
        s.services.dddSettings().setDRCRange(DDDSettings.DynamicRange.Normal);
        s.expect("read"); // the speaker's notice of the level
        s.heard.clear();
        profiles.getCurrentSettings();
        for (int i = 0; i < 3; i++) {
            s.expect("read");
        }
        UserProfile evening = profiles.createUserProfile("Evening");
        assertEquals(UserProfileSettings.ProfileType.USER, evening.getUserProfileType());

        s.services.quickControlSettings().setCrystalizerEnable(false);
        s.speaker.changeParam(150, level, 0f);
        s.services.dddSettings().setDRCRange(DDDSettings.DynamicRange.Full);
        profiles.applyUserProfile(evening.getUserProfileID());
        await(() -> s.speaker.getParam(150, crystalizer) == 1f && s.speaker.getParam(150, level) == 0.75f
                && s.speaker.getParam(151, range) == 1f && !Arrays.equals(new byte[16], s.speaker.getDataStore(1)));

        UserProfileSettings restarted = s.start().userProfileSettings();
        assertEquals("Evening", restarted.getUserProfiles().get(0).getUserProfileName());
        restarted.renameUserProfile(evening.getUserProfileID(), "Late");
        restarted.createUserProfile("Second");
        restarted.deleteUserProfile(evening.getUserProfileID() + 1);
        ArrayList<UserProfile> left = s.start().userProfileSettings().getUserProfiles();
        assertArrayEquals(new Object[] {"Late"}, new Object[] {left.get(0).getUserProfileName()});
        assertEquals(1, left.size());
    }
}
