/*
 * Checks when FeatureManager considers the feature query finished by feeding hand-built device
 * frames to processResponse and watching mFeatureQueried. Each test sets a group mask with command
 * 5 and then answers that group's follow-up queries one frame at a time. The manager is
 * initialised with no device, so only the frames given here drive the handshake.
 */
package com.fennolor.lib.soundcoreMgr;

import com.fennolor.host.SpeakerStandIn;
import com.fennolor.lib.soundcoreMgr.config.SoundCoreManagerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The feature-query handshake's branches, answered frame by frame. */
@RunWith(RobolectricTestRunner.class)
public class HandshakeTest {

    private FeatureManager mFeatures;

    @Before
    public void setUp() {
        // a manager with no device: what the handshake sends goes nowhere
        SpeakerStandIn.resetDeviceLayer();
        // Runs after resetDeviceLayer, which replaces the manager singleton, so instance() here is
        // the fresh one.
        CtSoundCoreManager.instance().init(RuntimeEnvironment.getApplication(), new SoundCoreManagerConfig());
        mFeatures = new FeatureManager();
    }

    /** A frame as the device sends it: [0][command][payload length][payload]. */
    static byte[] frame(int command, int... payload) {
        // Byte 0 stays 0; the command and each payload value are cut to one byte.
        byte[] frame = new byte[3 + payload.length];
        frame[1] = (byte) command;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++)
            frame[3 + i] = (byte) payload[i];
        return frame;
    }

    private void answer(byte[]... frames) {
        for (byte[] frame : frames)
            assertTrue(mFeatures.processResponse(frame));
    }

    @Test
    public void noFeatureGroupCompletesAtOnce() {
        answer(frame(5, 0, 0, 0, 0));
        assertTrue(mFeatures.mFeatureQueried);
    }

    @Test
    public void effectsGroupWaitsForParamsAndBothProfileLists() {
        // Group bit 0x2, then sub-features, custom ranges and the type 0 profile list, whose one
        // entry is marked default (0x81 has bit 0x80 set). The group stays open until the type 1
        // list arrives too.
        answer(frame(5, 0x2, 0, 0, 0), frame(16, 0, 0x10, 0, 0), frame(21, 0, 0), frame(25, 0, 0, 1, 1, 0x81, 1, 5));
        assertFalse(mFeatures.mFeatureQueried);
        answer(frame(25, 0, 1, 1, 1, 0x41, 1, 5));
        assertTrue(mFeatures.mFeatureQueried);
        assertEquals(1, mFeatures.getNumMalcolmProfile((byte) 0));
        assertTrue(mFeatures.getMalcolmProfileInfo((byte) 0, 0).isDefault());
    }

    @Test
    public void deviceId12SkipsParamsAndMicrophoneProfiles() throws Exception {
        CtSoundCoreManager manager = CtSoundCoreManager.instance();
        // The device id is taken up asynchronously, so the loop polls it for up to 100 × 20 ms = 2
        // s.
        manager.handleIncomingCommands(frame(7, 12, 0, 0, 1), 7);
        for (int i = 0; i < 100 && manager.getDeviceID() != 12; i++)
            Thread.sleep(20);
        answer(frame(5, 0x2, 0, 0, 0), frame(16, 0, 0x10, 0, 0));
        assertFalse(mFeatures.mFeatureQueried);
        // With device id 12 the type 0 profile list alone completes the group: no command 21 and
        // no type 1 list are awaited.
        answer(frame(25, 0, 0, 1, 1, 0x81, 1, 5));
        assertTrue(mFeatures.mFeatureQueried);
    }

    @Test
    public void hardwareGroupWaitsForBatteryStatusNotLevel() {
        answer(frame(5, 0x4, 0, 0, 0), frame(32, 0x4, 0, 0, 0), frame(39, 2, 9, 0, 1));
        assertFalse(mFeatures.mFeatureQueried);
        // The battery status answer, not the level range before it, closes the group; its
        // supported mask 0x3 makes hasChargingStatus report true.
        answer(frame(40, 2, 0x3, 0, 0, 0));
        assertTrue(mFeatures.mFeatureQueried);
        assertTrue(mFeatures.mBatteryControl.hasChargingStatus());
    }

    @Test
    public void failedAcknowledgementsCloseAdvancedAndFeatureControlGroups() {
        answer(frame(5, 0x18, 0, 0, 0), frame(2, 48, 0), frame(2, 57, 0), frame(2, 57, 0));
        // An acknowledgement of command 57 with status 1 is rejected and leaves the group open;
        // the next one, with 0, closes it.
        assertFalse(mFeatures.processResponse(frame(2, 57, 1)));
        assertFalse(mFeatures.mFeatureQueried);
        answer(frame(2, 57, 0));
        assertTrue(mFeatures.mFeatureQueried);
    }
}
