package com.fennolor.central.device;

import static com.fennolor.central.TestApp.await;
import static com.fennolor.central.TestApp.TIMEOUT_MS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennolor.central.device.JackSelectorControl.JACK_SELECTOR_CONFIGURATION;
import com.fennolor.central.device.SpkConfigurationSettings.SPEAKER_CONFIGURATION;
import com.fennolor.central.device.SpkSetupSettings.SPEAKER_TYPE;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.etParamDDD;
import com.fennolor.lib.soundcoreMgr.stFeatureControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The settings classes as their pages drive them against the speaker stand-in: volume and mute
 * (J4), cinematic (J10), scout mode (J11), speaker configuration and test (J15), polarity (J16),
 * battery (J18), the settings page's speaker controls (J20).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSettingsTest {

    @Test
    public void masterVolumeAndMute() throws Exception {
        final ConnectedSpeaker s = new ConnectedSpeaker();
        MasterVolumeMute master = new MasterVolumeMute(s.services);
        master.addListener(new MasterVolumeMute.Listener() {
            public void progressBarLevelUpdate(int level) {
                s.heard.add("volume " + level);
            }

            public void masterMuteUpdate(boolean mute) {
                s.heard.add("mute " + mute);
            }
        });
        master.init();
        assertTrue(master.hasMasterVolume() && master.hasMasterMute());
        assertEquals(100, master.getSeekBarRange());
        assertEquals(100, master.setVolumeProgress(130));
        assertEquals(30, master.setVolumeProgress(30));
        master.setMute(true);
        master.refresh();
        s.expect("volume 30");
        s.expect("mute true");
        assertEquals(30, s.speaker.getVolume(0));
        assertTrue(s.speaker.isMuted(0));
    }

    @Test
    public void cinematicDynamicRange() throws Exception {
        final ConnectedSpeaker s = new ConnectedSpeaker();
        DDDSettings ddd = s.services.dddSettings();
        ddd.addListener(new DDDSettings.Listener() {
            public void updateDynamicRange(DDDSettings.DynamicRange dynamicRange) {
                s.heard.add(dynamicRange);
            }
        });
        assertTrue(ddd.supportDolbyDigitalDRC());
        ddd.setDRCRange(DDDSettings.DynamicRange.Night);
        ddd.getDDDSettings();
        s.expect(DDDSettings.DynamicRange.Night);
        assertEquals(2f, s.speaker.getParam(151, etParamDDD.eParamDDDDynamicRange.ordinal()), 0);
    }

    @Test
    public void scoutModeIsKeptByTheApp() throws Exception {
        final ConnectedSpeaker s = new ConnectedSpeaker();
        s.services.scoutModeSettings().setScoutModeEnable(true);
        ScoutModeSettings restarted = s.start().scoutModeSettings();
        restarted.addListener(new ScoutModeSettings.Listener() {
            public void updateScoutModeEnable(boolean bOnOff) {
                s.heard.add("scout " + bOnOff);
            }
        });
        restarted.getScoutModeSettings();
        s.expect("scout true");
    }

    @Test
    public void speakerConfigurationFeaturesAndTest() throws Exception {
        final ConnectedSpeaker s = new ConnectedSpeaker();
        SpkConfigurationSettings config = s.services.spkConfigurationSettings();
        config.addListener(new ConfigRecorder(s));
        assertTrue(config.supportSpeakerConfiguration() && config.supportBassManagement() && config.supportDirectMode());
        assertFalse(config.isSpeakerConfigurationSupported(SPEAKER_CONFIGURATION.UNKNOWN));

        config.setSpeakerConfiguration(SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1);
        config.getSpeakerConfiguration();
        s.expect(SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1);
        assertEquals(SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1, config.currentSpeakerConfiguration());
        assertEquals(0x100, s.speaker.getSpeakerConfiguration());

        config.setDirectMode(true);
        config.setBassManagementCrossoverFreq(120);
        config.setFullRangeRearLeftRight(true);
        config.getFeatureControlSettings();
        config.getBassManagementSettings();
        s.expect("direct true");
        s.expect("crossover 120");
        s.expect("rear true");
        assertEquals(1 << stFeatureControl.Feature.DIRECT_MODE.ordinal(), s.speaker.getFeatureStatus());
        assertEquals(1f, s.speaker.getParam(150, etParam.eParamBassMgt_SpeakerSizeRLRR.ordinal()), 0);

        SpkSetupSettings setup = s.services.spkSetupSettings();
        setup.addSpkTestListener(new SpkSetupSettings.SpkTestListener() {
            public void updateSpeakerTestStarted(SPEAKER_TYPE speakerType) {
                s.heard.add(speakerType);
            }

            public void updateMultiSpeakerTestStarted(ArrayList<SPEAKER_TYPE> speakerTypes) {
                s.heard.add(speakerTypes);
            }

            public void updateSpeakerTestStopped() {
                s.heard.add("stopped");
            }
        });
        setup.startSpeakerTest(SPEAKER_TYPE.CENTER);
        s.expect(SPEAKER_TYPE.CENTER);
        await(() -> s.speaker.getWhiteNoiseMask() == 0x4);
        setup.startMultiSpeakerTest(new ArrayList<SPEAKER_TYPE>(Arrays.asList(SPEAKER_TYPE.REAR_LEFT, SPEAKER_TYPE.REAR_RIGHT)));
        await(() -> s.speaker.getWhiteNoiseMask() == 0x30);
        setup.stopSpeakerTest();
        s.expect("stopped");
        await(() -> s.speaker.getWhiteNoiseMask() == 0);
    }

    @Test
    public void polarityWizardKeepsPolarities() throws Exception {
        final ConnectedSpeaker s = new ConnectedSpeaker();
        SpkSetupSettings setup = s.services.spkSetupSettings();
        setup.setSpeakerPolarities(new ArrayList<SpkPolarity>(Arrays.asList(
                new SpkPolarity(SPEAKER_TYPE.FRONT_LEFT, false), new SpkPolarity(SPEAKER_TYPE.SUBWOOFER, true))));
        setup.setSpeakerPolarity(SPEAKER_TYPE.FRONT_RIGHT, true);
        setup.setSpeakerPolarity(SPEAKER_TYPE.SUBWOOFER, false);
        await(() -> s.speaker.getParam(150, etParam.eParamCalibrator_ChannelPolarityFrontRight.ordinal()) == 1);

        SpkSetupSettings restarted = s.start().spkSetupSettings();
        restarted.addSpkPolarityListener(new PolarityRecorder(s));
        restarted.getSpeakerPolaritySettings();
        s.expect("front right true");
        assertTrue(restarted.currentSpeakerPolarity(SPEAKER_TYPE.FRONT_RIGHT));
        assertFalse(restarted.currentSpeakerPolarity(SPEAKER_TYPE.SUBWOOFER));
        restarted.cancelSpeakerPolarityCalibration();
        s.expect("cancel");
    }

    @Test
    public void batteryLevelAndStatus() throws Exception {
        final ConnectedSpeaker s = new ConnectedSpeaker();
        BatteryMonitor battery = s.services.batteryMonitor();
        battery.addListener(new BatteryMonitor.Listener() {
            public void updateBatteryInfo(int level, boolean isLowBattery, boolean isCharging) {
                s.heard.add(level + " " + isLowBattery + " " + isCharging);
            }
        });
        assertTrue(battery.supportBatteryControl());
        assertEquals(9, battery.batteryMaxLevel());
        s.speaker.setBatteryLevel(2);
        s.speaker.setLowBattery(true);
        s.heard.clear();
        battery.getBatteryStatus();
        assertEquals("2 true false", s.heard.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS)); // one update a reading

        battery.setNotificationState(true);
        assertTrue(s.start().batteryMonitor().getNotificationState());
    }

    @Test
    public void settingsPageSpeakerControls() throws Exception {
        final ConnectedSpeaker s = new ConnectedSpeaker();
        AutoConnect autoConnect = s.services.autoConnect();
        LEDControl led = s.services.ledControl();
        JackSelectorControl jack = s.services.jackSelectorControl();
        assertTrue(autoConnect.isSupported() && led.isSupported() && led.supportOnOff());
        assertTrue(jack.isSupported() && jack.supportLineIn(0) && jack.supportMicIn(0));
        autoConnect.addListener(new AutoConnect.Listener() {
            public void updateAutoConnect(boolean on) {
                s.heard.add("auto " + on);
            }
        });
        led.addListener(new LEDControl.Listener() {
            public void updateLEDControlOnOff(boolean onOff) {
                s.heard.add("led " + onOff);
            }
        });
        jack.addListener(new JackSelectorControl.Listener() {
            public void updateJackSelectorConfiguration(int index, JACK_SELECTOR_CONFIGURATION configuration, int boost) {
                s.heard.add(index + " " + configuration + " " + boost);
            }
        });

        autoConnect.setAutoConnect(false);
        autoConnect.getAutoConnect();
        s.expect("auto false");
        led.setLEDControlOnOff(false);
        led.getLEDControlOnOff();
        s.expect("led false");
        jack.setJackSelectorConfiguration(0, JACK_SELECTOR_CONFIGURATION.MIC_IN, 20);
        jack.getJackSelectorConfiguration(0);
        s.expect("0 MIC_IN 20");
        assertFalse(s.speaker.isAutoConnect());
        assertEquals(0, s.speaker.getLedData());
        assertEquals(2, s.speaker.getJackSelectorControl(0));

        jack.setJackSelectorConfiguration(0, JACK_SELECTOR_CONFIGURATION.LINE_IN);
        jack.getJackSelectorConfiguration(0);
        s.expect("0 LINE_IN 0");
    }

    private static class ConfigRecorder implements SpkConfigurationSettings.Listener {
        private final ConnectedSpeaker s;

        ConfigRecorder(ConnectedSpeaker speaker) {
            s = speaker;
        }

        public void updateSpeakerConfiguration(SPEAKER_CONFIGURATION speakerConfiguration) {
            s.heard.add(speakerConfiguration);
        }

        public void updateSpeakerConfigurationChanged() {
        }

        public void updateBassManagementEnable(boolean isEnable) {
        }

        public void updateBassManagementCrossoverFreq(int crossoverFreq) {
            s.heard.add("crossover " + crossoverFreq);
        }

        public void updateBassManagementSubwooferBoostEnable(boolean isEnable) {
        }

        public void updateDirectModeEnable(boolean isEnable) {
            s.heard.add("direct " + isEnable);
        }

        public void updateSPDIFInDirectEnable(boolean isEnable) {
        }

        public void updatePowerAdapterHighWattageEnable(boolean isEnable) {
        }

        public void updatePowerAdapterHighWattageAvailable(boolean isEnable) {
        }

        public void updateFullRangeFrontLeftRightEnable(boolean isEnable) {
        }

        public void updateFullRangeRearLeftRightEnable(boolean isEnable) {
            s.heard.add("rear " + isEnable);
        }

        public void updateHeadphoneHighGainEnable(boolean isEnable) {
        }
    }

    private static class PolarityRecorder implements SpkSetupSettings.SpkPolarityListener {
        private final ConnectedSpeaker s;

        PolarityRecorder(ConnectedSpeaker speaker) {
            s = speaker;
        }

        public void updateFrontLeftSpeakerPolarity(boolean isInverse) {
        }

        public void updateFrontRightSpeakerPolarity(boolean isInverse) {
            s.heard.add("front right " + isInverse);
        }

        public void updateCenterSpeakerPolarity(boolean isInverse) {
        }

        public void updateSubwooferSpeakerPolarity(boolean isInverse) {
        }

        public void updateRearLeftSpeakerPolarity(boolean isInverse) {
        }

        public void updateRearRightSpeakerPolarity(boolean isInverse) {
        }

        public void updateSideLeftSpeakerPolarity(boolean isInverse) {
        }

        public void updateSideRightSpeakerPolarity(boolean isInverse) {
        }

        public void cancelPolarityCalibration() {
            s.heard.add("cancel");
        }
    }
}
