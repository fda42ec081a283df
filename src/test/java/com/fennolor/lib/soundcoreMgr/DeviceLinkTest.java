/*
 * Runs CtSoundCoreManager end to end against a SpeakerStandIn attached as a USB accessory. The
 * test waits for the feature handshake, takes control, writes a Crystalizer level and reads it
 * back, releases control, and then checks on the speaker's side what arrived. Manager
 * notifications reach the test through an Observer that appends every argument to a blocking
 * queue. awaitEvent and awaitReply drain that queue in order and drop whatever does not match, so
 * each wait uses up everything queued before its match.
 */
package com.fennolor.lib.soundcoreMgr;

import com.fennolor.host.SpeakerStandIn;
import com.fennolor.lib.soundcoreMgr.config.SoundCoreManagerConfig;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Job J2 over the USB accessory (the page tests connect over Bluetooth): connect, handshake, take control, set and read back a setting, commit, release. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    /**
     * Applies to each poll, not to a whole wait: a steady stream of unmatched notifications keeps
     * a wait going past it.
     */
    static final long TIMEOUT_MS = 10000;

    @Test
    public void connectsOverUsbAccessory() throws Exception {
        // attachUsb replaces the manager singleton, so it must run before connectAndControl calls
        // instance(); in the other order the test would drive the old manager.
        connectAndControl(SpeakerStandIn.attachUsb(RuntimeEnvironment.getApplication()));
    }

    private void connectAndControl(SpeakerStandIn speaker) throws Exception {
        CtSoundCoreManager manager = CtSoundCoreManager.instance();
        BlockingQueue<Object> events = connect(manager);

        manager.requestControl();
        awaitEvent(events, CtSoundCoreManager.EVENT.CONTROL_STATE_CHANGED);
        assertTrue(manager.isInControl());
        assertTrue(speaker.isAppInControl());

        manager.SetParamValue(etContext.eContext_Standard, etFeature.eFeature_Effects_Crystalizer,
                etParam.eParamCrystalizer_Level, 0.75f);
        manager.GetParamValue(etContext.eContext_Standard, etFeature.eFeature_Effects_Crystalizer,
                etParam.eParamCrystalizer_Level);
        // The speaker answers each command 17 from the values it stores, so reading back 0.75
        // shows the set reached it before the get.
        Object[] reply = awaitReply(events, 17);
        assertEquals(etParam.eParamCrystalizer_Level, reply[3]);
        assertEquals(0.75f, (Float) reply[4], 0f);

        manager.releaseControl();
        // These are the command 6 payloads received since the speaker was created, in arrival
        // order, and nothing clears that log here, so the first is the request {1} and the second
        // the release {0}. Null means the two did not arrive within the timeout.
        List<byte[]> control = speaker.awaitFrames(6, 2, TIMEOUT_MS);
        assertNotNull(control);
        assertArrayEquals(new byte[] {1}, control.get(0));
        assertArrayEquals(new byte[] {0}, control.get(1));
        assertFalse(speaker.isAppInControl());
        assertEquals(1, speaker.getCommitCount());
        // getParam gives 0 for a key never set, so 0.75 proves the value is stored under module
        // 150 with the parameter's ordinal as id.
        assertEquals(0.75f, speaker.getParam(150, etParam.eParamCrystalizer_Level.ordinal()), 0f);
    }

    /** Starts the manager and waits for the handshake to complete. */
    private static BlockingQueue<Object> connect(CtSoundCoreManager manager) throws InterruptedException {
        // Observing before init makes sure the QUERY_FEATURE_COMPLETE posted during the handshake
        // is queued rather than missed.
        BlockingQueue<Object> events = observe(manager);
        manager.init(RuntimeEnvironment.getApplication(), new SoundCoreManagerConfig());
        awaitEvent(events, CtSoundCoreManager.EVENT.QUERY_FEATURE_COMPLETE);
        assertTrue(manager.isDeviceReady());
        return events;
    }

    static BlockingQueue<Object> observe(Observable observable) {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        observable.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                events.add(arg);
            }
        });
        return events;
    }

    static void awaitEvent(BlockingQueue<Object> events, CtSoundCoreManager.EVENT event)
            throws InterruptedException {
        // poll returns null once TIMEOUT_MS pass with nothing queued, which ends the loop; events
        // are compared by identity.
        for (Object arg; (arg = events.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS)) != null; ) {
            if (arg == event)
                return;
        }
        fail("no " + event);
    }

    /** The args of the next device reply to the command. */
    static Object[] awaitReply(BlockingQueue<Object> events, int command) throws InterruptedException {
        for (Object arg; (arg = events.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS)) != null; ) {
            if (arg instanceof CtBluetoothDeviceManagerCallbackWrapper) {
                CtBluetoothDeviceManagerCallbackWrapper reply = (CtBluetoothDeviceManagerCallbackWrapper) arg;
                // Keeps only data replies whose first parameter is the awaited command; their
                // first five parameters are copied out.
                if (reply.getEvent() == CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM
                        && Integer.valueOf(command).equals(reply.getParam(0))) {
                    Object[] args = new Object[5];
                    for (int i = 0; i < args.length; i++)
                        args[i] = reply.getParam(i);
                    return args;
                }
            }
        }
        fail("no reply to command " + command);
        return null;
    }
}
