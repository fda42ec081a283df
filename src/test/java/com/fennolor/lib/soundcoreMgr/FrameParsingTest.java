package com.fennolor.lib.soundcoreMgr;

import android.hardware.usb.UsbAccessory;

import com.fennolor.host.SpeakerStandIn;
import com.fennolor.lib.soundcoreMgr.config.SoundCoreManagerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.fennolor.lib.soundcoreMgr.HandshakeTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Received bytes cut into frames, and frames read by the manager's parsers. */
@RunWith(RobolectricTestRunner.class)
public class FrameParsingTest {

    private CtSoundCoreManager mManager;
    private BlockingQueue<Object> mEvents;

    @Before
    public void setUp() {
        SpeakerStandIn.resetDeviceLayer();
        mManager = CtSoundCoreManager.instance();
        mEvents = DeviceLinkTest.observe(mManager);
        mManager.init(RuntimeEnvironment.getApplication(), new SoundCoreManagerConfig());
    }

    private void receive(byte[] frame) {
        mManager.handleIncomingCommands(frame, frame.length);
    }

    @Test
    public void bytesAreCutIntoFramesByTheirLengthByte() throws Exception {
        final List<byte[]> frames = new ArrayList<byte[]>();
        ResponseThread responses = new ResponseThread();
        responses.addListener(new ResponseThread.Listener() {
            @Override
            public void onResponse(byte[] payload) {
                synchronized (frames) {
                    frames.add(payload);
                    frames.notifyAll();
                }
            }
        });
        responses.start();
        UsbSoundCoreDevice device = new UsbSoundCoreDevice(responses,
                new UsbAccessory("maker", "model", null, null, null, "serial"));
        // two frames and the head of a third, then its rest
        device.dataReceived(new String(new char[] {0, 6, 1, 1, 0, 3, 2, 0x80, 0xFF, 0, 49}));
        device.dataReceived(new String(new char[] {1, 1}));
        synchronized (frames) {
            while (frames.size() < 3)
                frames.wait(5000);
        }
        assertArrayEquals(new byte[] {0, 6, 1, 1}, frames.get(0));
        assertArrayEquals(new byte[] {0, 3, 2, (byte) 0x80, (byte) 0xFF}, frames.get(1));
        assertArrayEquals(new byte[] {0, 49, 1, 1}, frames.get(2));
    }

    @Test
    public void paramReplyMustHoldItsCountOfEntries() throws Exception {
        int gain = Float.floatToIntBits(-3.5f);
        receive(frame(17, 2, 0, 149, etParamVIP.eParamVIPMicEQ_Gain2.ordinal(), gain, gain >> 8, gain >> 16, gain >> 24));
        receive(frame(17, 1, 0, 149, etParamVIP.eParamVIPMicEQ_Gain2.ordinal(), gain, gain >> 8, gain >> 16, gain >> 24));
        Object[] reply = DeviceLinkTest.awaitReply(mEvents, 17);
        assertEquals(1, reply[1]);
        assertEquals(etFeature.eFeature_Effects_MicEQ, reply[2]);
        assertEquals(etParamVIP.eParamVIPMicEQ_Gain2, reply[3]);
        assertEquals(-3.5f, (Float) reply[4], 0f);
    }

    @Test
    public void controlRevokedOnlyWhileInControl() throws Exception {
        receive(frame(6, 0));
        receive(frame(6, 1));
        assertEquals(CtSoundCoreManager.EVENT.CONTROL_STATE_CHANGED, nextEvent());
        receive(frame(6, 0));
        assertEquals(CtSoundCoreManager.EVENT.CONTROL_STATE_REVOKED, nextEvent());
    }

    @Test
    public void speakerPresetsShownAreThoseTheDeviceLists() throws Exception {
        mManager.speakerPresetList();
        receive(frame(43, 2, 2, 3, 0, 1, 0));
        DeviceLinkTest.awaitEvent(mEvents, CtSoundCoreManager.EVENT.SPEAKER_PRESET_SUPPORT_CHANGED);
        List<stSpeakerPreset> presets = mManager.speakerPresetList();
        assertEquals(2, presets.size());
        assertEquals(1, presets.get(0).getIndex());
        assertEquals(3, presets.get(1).getIndex());
    }

    @Test
    public void dataStoreProfileUuidIsBigEndian() throws Exception {
        int[] payload = new int[20];
        payload[0] = 1;
        payload[2] = 1;
        payload[3] = 16;
        for (int i = 0; i < 16; i++)
            payload[4 + i] = i + 1;
        receive(frame(81, payload));
        Object[] reply = DeviceLinkTest.awaitReply(mEvents, 81);
        assertEquals(UUID.fromString("01020304-0506-0708-090a-0b0c0d0e0f10"), reply[2]);
    }

    private Object nextEvent() throws InterruptedException {
        return mEvents.poll(DeviceLinkTest.TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }
}
