/*
 * Speaker stand-in (test side, compiled with the tests; not part of the app).
 *
 * It replaces the speaker the app controls, a device that is not rebuilt here: it only lets the
 * app's own code run end to end. It sits below every app class, where Robolectric gives a seam:
 * - Bluetooth: a bonded, A2DP-connected device (ShadowBluetoothAdapter, ShadowBluetoothDevice,
 *   ShadowBluetoothA2dp) whose RFCOMM socket streams (ShadowBluetoothSocket) it reads and feeds;
 * - USB: an attached accessory (ShadowUsbManager); it reads what the app writes to the accessory
 *   file and sends its answers as the accessory's data through UsbDataBroadcast.
 * It decodes the app's frames [flag][command][payload length][payload], keeps the speaker's state
 * and answers each request from that state in the frames the app's parsers read.
 */
package com.fennolor.host;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelUuid;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.SoundCoreDevice;
import com.fennolor.lib.soundcoreMgr.SoundCoreDeviceManager;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;
import com.fennolor.ossrv.bluetooth.UsbDataBroadcast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

public class SpeakerStandIn {

    public static final String NAME = "Speaker Stand-in";
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String USB_SERIAL = "STANDIN-USB-0001";
    /** The manufacturer string the app's USB device manager accepts. */
    private static final String USB_MANUFACTURER = "Creative Technology Ltd";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Charset USB_CHARSET = Charset.forName("ISO-8859-1");
    private static final int MAX_PAYLOAD = 250;
    private static final int VENDOR_ID = 0x0F00; // the stand-in's own

    /** Audio controls: speaker output, microphone (recording), line in (source). */
    private static final int[] AUDIO_CONTROLS = {
        0x01 | 0x40 | 0x80 | (2 << 12),
        0x03 | 0x40 | 0x80 | 0x200 | (1 << 12),
        0x04 | 0x40 | 0x80 | 0x100 | (2 << 12),
    };
    /** Profiles per type (0 speaker, 1 microphone): {type, subtype}; the default is marked. */
    private static final int[][][] PROFILES = {
        { {0x01, 0x01}, {0x02, 0x03}, {0x03, 0x01} },
        { {0x41, 0x01}, {0x41, 0x02} },
    };
    private static final int[] DEFAULT_PROFILE = {1, 0};

    private static SpeakerStandIn sCurrent = null;

    private interface Link {
        void send(byte[] frame) throws IOException;
    }

    private final Context mContext;
    private final LinkedBlockingQueue<byte[]> mOutgoing = new LinkedBlockingQueue<byte[]>();
    private final List<byte[]> mReceived = new ArrayList<byte[]>();
    private final List<Thread> mThreads = new ArrayList<Thread>();
    private volatile Link mLink = null;
    private volatile boolean mShutdown = false;

    private BluetoothDevice mDevice = null;
    private BluetoothA2dp mA2dp = null;
    private BluetoothSocket mSocket = null;
    private Thread mSocketReader = null;
    private boolean mConnectFailure = false;

    // the speaker's state
    private int mDeviceId = 1;
    private int mFeatureMask = 0x1F;
    private int mMalcolmMask = 0x1FFF;
    private int mHardwareMask = 0x7F;
    private int mAdvancedMask = 0xB3;
    private final Map<Integer, Float> mParams = new HashMap<Integer, Float>();
    private final short[] mVolume = new short[AUDIO_CONTROLS.length];
    private final boolean[] mMute = new boolean[AUDIO_CONTROLS.length];
    private final int[] mActiveProfile = DEFAULT_PROFILE.clone();
    private final Map<String, Map<Integer, Float>> mSavedProfiles = new HashMap<String, Map<Integer, Float>>();
    private boolean mInControl = false;
    private int mCommits = 0;
    private int mBatteryLevel = 7;
    private boolean mCharging = false;
    private boolean mLowBattery = false;
    private int mSupportedSpeakerConfigurations = 0x1FF;
    private int mSpeakerConfiguration = 0x2;
    private long mButtonState = 0;
    private int mLedData = 1;
    private final int[] mJackControl = {1};
    private final int[] mMicInBoost = {0};
    private boolean mAutoConnect = true;
    private int mFeatureStatus = 0;
    private int mWhiteNoiseMask = 0;
    private int mActiveCalibrationPreset = 0;
    private final String[] mCalibrationPresetNames = {"Preset 1", "Preset 2", "Preset 3"};
    private final Map<Integer, byte[]> mDataStore = new HashMap<Integer, byte[]>();

    private SpeakerStandIn(Context context) {
        mContext = context.getApplicationContext();
        factoryReset();
    }

    // ------------------------------------------------------------------------------------------
    // setting up

    /**
     * Gives the app's device layer a fresh start, then pairs the speaker, marks it connected for
     * media (A2DP) and opens its RFCOMM side. Call before the app starts (AppServices.init / the
     * first activity); an app already running is told by a broadcast (idle the main looper).
     */
    public static SpeakerStandIn pairAndConnect(Context context) {
        resetDeviceLayer();
        SpeakerStandIn speaker = new SpeakerStandIn(context);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        speaker.mDevice = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice device = shadowOf(speaker.mDevice);
        device.setName(NAME);
        device.setUuids(new ParcelUuid[] {new ParcelUuid(SPP_UUID)});
        device.setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(speaker.mDevice));
        speaker.mA2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, speaker.mA2dp);
        speaker.start();
        synchronized (speaker) {
            speaker.attachSocket();
        }
        speaker.connect();
        return speaker;
    }

    /**
     * Gives the app's device layer a fresh start and attaches the speaker as a USB accessory
     * (with no Bluetooth speaker connected). Call before the app starts.
     */
    public static SpeakerStandIn attachUsb(Context context) {
        resetDeviceLayer();
        final SpeakerStandIn speaker = new SpeakerStandIn(context);
        final File file = new File(RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        try {
            new FileOutputStream(file).close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final UsbAccessory accessory = new UsbAccessory(USB_MANUFACTURER, NAME, "USB speaker stand-in",
                "1.0", null, USB_SERIAL);
        shadowOf((UsbManager) speaker.mContext.getSystemService(Context.USB_SERVICE))
                .setAttachedUsbAccessory(accessory);
        speaker.mLink = new Link() {
            @Override
            public void send(byte[] frame) {
                UsbDataBroadcast.instance().post(UsbDataBroadcast.Event.DATA,
                        UsbDataBroadcast.addressOf(accessory), new String(frame, USB_CHARSET));
            }
        };
        speaker.start();
        speaker.spawn("speaker stand-in USB reader", new Runnable() {
            @Override
            public void run() {
                speaker.readAccessoryFile(file);
            }
        });
        return speaker;
    }

    /**
     * Stops the last stand-in and replaces the app's device-layer singletons (CtSoundCoreManager,
     * CtBluetoothDeviceManager, UsbDataBroadcast) by new ones, because Robolectric keeps static
     * state from test to test. Also grants the app's Bluetooth permissions, as an install would.
     * pairAndConnect and attachUsb call it.
     */
    public static void resetDeviceLayer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        synchronized (SpeakerStandIn.class) {
            if (sCurrent != null)
                sCurrent.shutdown();
            sCurrent = null;
        }
        try {
            CtSoundCoreManager old = CtSoundCoreManager.instance();
            for (String name : new String[] {"mCommandThread", "mResponseThread"}) {
                Thread thread = (Thread) field(CtSoundCoreManager.class, name).get(old);
                if (thread != null)
                    thread.interrupt();
            }
            Object handlerThread = field(CtSoundCoreManager.class, "mHandlerCreationThread").get(old);
            Method getLooper = handlerThread.getClass().getDeclaredMethod("getLooper");
            getLooper.setAccessible(true);
            ((Looper) getLooper.invoke(handlerThread)).quit();
            SoundCoreDevice active = old.getActiveDevice();
            try {
                if (active != null)
                    active.disconnect();
            } catch (RuntimeException e) {
                // Robolectric cannot close an accessory descriptor without java.io opened to it;
                // the link is dropped all the same
            }
            field(CtSoundCoreManager.class, "theInstance").set(null, create(CtSoundCoreManager.class));
            field(CtSoundCoreManager.class, "theConfig").set(null, null);
            field(SoundCoreDeviceManager.class, "theConfig").set(null, null);
            field(CtBluetoothDeviceManager.class, "theInstance").set(null, create(CtBluetoothDeviceManager.class));
            field(UsbDataBroadcast.class, "theInstance").set(null, create(UsbDataBroadcast.class));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object create(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private void start() {
        synchronized (SpeakerStandIn.class) {
            sCurrent = this;
        }
        spawn("speaker stand-in writer", new Runnable() {
            @Override
            public void run() {
                writeFrames();
            }
        });
    }

    private synchronized Thread spawn(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        mThreads.add(thread);
        thread.start();
        return thread;
    }

    private void shutdown() {
        mShutdown = true;
        synchronized (this) {
            for (Thread thread : mThreads)
                thread.interrupt();
        }
    }

    // ------------------------------------------------------------------------------------------
    // the speaker's side of the link

    /** Takes the RFCOMM socket the app will get next and serves it. Caller holds the lock. */
    private void attachSocket() {
        final BluetoothSocket socket;
        try {
            socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final ShadowBluetoothSocket shadow = shadowOf(socket);
        final OutputStream feeder = shadow.getInputStreamFeeder();
        if (mSocketReader != null)
            mSocketReader.interrupt();
        mSocket = socket;
        mLink = new Link() {
            @Override
            public void send(byte[] frame) throws IOException {
                feeder.write(frame);
                feeder.flush();
            }
        };
        mSocketReader = spawn("speaker stand-in RFCOMM reader", new Runnable() {
            @Override
            public void run() {
                readSocket(socket, shadow.getOutputStreamSink());
            }
        });
        if (mConnectFailure)
            refuse(socket);
    }

    /** The app's connect() on this socket will throw. */
    private static void refuse(BluetoothSocket socket) {
        shadowOf(socket).setConnectException(new IOException("speaker refused the connection"));
        try {
            socket.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new socket for the next connection, once the app or the speaker closed the link. */
    private synchronized void renewSocket(BluetoothSocket closed) {
        if (mSocket == closed && !mShutdown) {
            ShadowBluetoothDevice.reset();
            attachSocket();
        }
    }

    private void readSocket(BluetoothSocket socket, InputStream sink) {
        DataInputStream input = new DataInputStream(sink);
        try {
            while (!mShutdown) {
                byte[] header = new byte[3];
                input.readFully(header);
                byte[] payload = new byte[header[2] & 0xFF];
                input.readFully(payload);
                received(header[1] & 0xFF, payload);
            }
        } catch (IOException e) {
            // the app closed its end
        }
        renewSocket(socket);
    }

    private void readAccessoryFile(File file) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        long position = 0;
        try {
            RandomAccessFile input = new RandomAccessFile(file, "r");
            while (!mShutdown) {
                long length = input.length();
                if (length <= position) {
                    Thread.sleep(5);
                    continue;
                }
                byte[] bytes = new byte[(int) (length - position)];
                input.seek(position);
                input.readFully(bytes);
                position = length;
                pending.write(bytes);
                byte[] data = pending.toByteArray();
                int start = 0;
                while (data.length - start >= 3 && data.length - start >= 3 + (data[start + 2] & 0xFF)) {
                    int end = start + 3 + (data[start + 2] & 0xFF);
                    received(data[start + 1] & 0xFF, Arrays.copyOfRange(data, start + 3, end));
                    start = end;
                }
                pending.reset();
                pending.write(data, start, data.length - start);
            }
            input.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            // stand-in stopped
        }
    }

    private void writeFrames() {
        try {
            while (!mShutdown) {
                byte[] frame = mOutgoing.take();
                if (frame.length == 0) { // after the frames before it: the speaker drops the link
                    closeLink();
                    continue;
                }
                Link link = mLink;
                if (link != null) {
                    try {
                        link.send(frame);
                    } catch (IOException e) {
                        // the app's end is gone: the frame is lost, as on a dropped link
                    }
                }
            }
        } catch (InterruptedException e) {
            // stand-in stopped
        }
    }

    // ------------------------------------------------------------------------------------------
    // frames

    /** Builds one answer frame: [0][command][payload length][payload]. */
    private final class Frame {
        private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
        private final int mCommand;

        Frame(int command) {
            mCommand = command;
        }

        Frame b(int value) {
            mBytes.write(value);
            return this;
        }

        Frame le16(int value) {
            return b(value).b(value >> 8);
        }

        Frame le32(long value) {
            return le16((int) value).le16((int) (value >> 16));
        }

        Frame f32(float value) {
            return le32(Float.floatToIntBits(value));
        }

        Frame bytes(byte[] value) {
            mBytes.write(value, 0, value.length);
            return this;
        }

        void send() {
            byte[] payload = mBytes.toByteArray();
            byte[] frame = new byte[3 + payload.length];
            frame[1] = (byte) mCommand;
            frame[2] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 3, payload.length);
            mOutgoing.offer(frame);
        }
    }

    private synchronized void received(int command, byte[] p) {
        byte[] frame = new byte[p.length + 1];
        frame[0] = (byte) command;
        System.arraycopy(p, 0, frame, 1, p.length);
        mReceived.add(frame);
        answer(command, p);
        notifyAll();
    }

    private static int u(byte[] p, int i) {
        return i < p.length ? p[i] & 0xFF : 0;
    }

    private static int le16(byte[] p, int i) {
        return u(p, i) | (u(p, i + 1) << 8);
    }

    private static int le32(byte[] p, int i) {
        return le16(p, i) | (le16(p, i + 2) << 16);
    }

    private static int key(int module, int id) {
        return (module << 8) | id;
    }

    private void answer(int command, byte[] p) {
        int op = u(p, 0);
        switch (command) {
        case 1: // protocol version
            new Frame(1).b(0).b(1).send();
            break;
        case 3: // largest payload the speaker takes
            new Frame(3).le16(MAX_PAYLOAD).send();
            break;
        case 5: // feature groups
            new Frame(5).le32(mFeatureMask).send();
            break;
        case 6: // control: 1 request, 0 release
            mInControl = op == 1;
            new Frame(6).b(mInControl ? 1 : 0).send();
            break;
        case 7: // device information
            new Frame(7).le16(mDeviceId).b(0).b(1).le16(VENDOR_ID).bytes(new byte[10]).send();
            break;
        case 8: // commit
            mCommits++;
            break;
        case 16:
            new Frame(16).le32(mMalcolmMask).send();
            break;
        case 17: { // get parameters {n, (module, id) x n}
            Frame frame = new Frame(17).b(op).b(0);
            for (int i = 0; i < op; i++) {
                int module = u(p, 1 + 2 * i), id = u(p, 2 + 2 * i);
                frame.b(module).b(id).f32(getParam(module, id));
            }
            frame.send();
            break;
        }
        case 18: // set parameters {n, (module, id, f32) x n}
            for (int i = 0; i < op; i++) {
                int at = 1 + 6 * i;
                mParams.put(key(u(p, at), u(p, at + 1)), Float.intBitsToFloat(le32(p, at + 2)));
            }
            break;
        case 20: // parameter configuration: bass management on (150, 12) and Dolby dynamic range (151, 6)
            new Frame(20).b(0).b(2).b(0).b(150).b(12).b(1).b(151).b(6).b(1).send();
            break;
        case 21: // custom ranges: none
            new Frame(21).b(0).b(0).send();
            break;
        case 25: { // profile list of a type
            int[][] profiles = PROFILES[op & 1];
            Frame frame = new Frame(25).b(0).b(op).b(profiles.length).b(profiles.length);
            for (int i = 0; i < profiles.length; i++) {
                frame.b(profiles[i][0] | (i == DEFAULT_PROFILE[op & 1] ? 0x80 : 0))
                        .b(profiles[i][1]).b(5);
            }
            frame.send();
            break;
        }
        case 26: { // active profile: get {1, type} / load {0, type, index}
            int type = u(p, 1) & 1;
            if (op == 0 && u(p, 2) < PROFILES[type].length) {
                mActiveProfile[type] = u(p, 2);
                loadProfile(type);
            }
            new Frame(26).b(type).b(mActiveProfile[type]).send();
            break;
        }
        case 28: { // save {0, type, index} / restore {1, type, index}
            int type = u(p, 1) & 1, index = u(p, 2);
            if (op == 0) {
                mSavedProfiles.put(type + ":" + index, moduleParams(profileModule(type)));
            } else {
                mSavedProfiles.remove(type + ":" + index);
                if (index == mActiveProfile[type])
                    loadProfile(type);
            }
            break;
        }
        case 32:
            new Frame(32).le32(mHardwareMask).send();
            break;
        case 33: { // audio controls
            Frame frame = new Frame(33).b(AUDIO_CONTROLS.length).b(AUDIO_CONTROLS.length).b(0).b(0);
            for (int info : AUDIO_CONTROLS)
                frame.le16(info);
            frame.send();
            break;
        }
        case 34: { // level ranges {n, index...}
            Frame frame = new Frame(34).b(op).b(0);
            for (int i = 0; i < op; i++)
                frame.b(u(p, 1 + i)).le16(100).le16(0).le16(1);
            frame.send();
            break;
        }
        case 35: { // level: get {1, id[, channel]} / set {0, id, level, [channel]}
            int id = u(p, 1);
            if (id >= mVolume.length)
                break;
            if (op == 0)
                mVolume[id] = (short) le16(p, 2);
            Frame frame = new Frame(35).b(id).le16(mVolume[id]);
            int channelAt = (op == 0) ? 4 : 2;
            if (p.length > channelAt)
                frame.b(u(p, channelAt));
            frame.send();
            break;
        }
        case 36: { // mute: get {1, id} / set {0, id, mute}
            int id = u(p, 1);
            if (id >= mMute.length)
                break;
            if (op == 0)
                mMute[id] = u(p, 2) != 0;
            new Frame(36).b(id).b(mMute[id] ? 1 : 0).send();
            break;
        }
        case 38: // hardware buttons
            if (op == 3) {
                new Frame(38).b(3).le32(0x1).send();
            } else if (op == 2) {
                new Frame(38).b(2).le32(0x3).send();
            } else {
                if (op == 0) {
                    long bit = 1L << u(p, 1);
                    mButtonState = (u(p, 2) != 0) ? (mButtonState | bit) : (mButtonState & ~bit);
                }
                new Frame(38).b(1).le32(mButtonState).send();
            }
            break;
        case 39: // battery level: range {2} / level {1}
            if (op == 2)
                new Frame(39).b(2).b(9).b(0).b(1).send();
            else
                new Frame(39).b(1).b(mBatteryLevel).send();
            break;
        case 40: // battery status: supported {2} / status {1}
            if (op == 2)
                new Frame(40).b(2).le32(0x3).send();
            else
                new Frame(40).b(1).le32((mLowBattery ? 1 : 0) | (mCharging ? 2 : 0)).send();
            break;
        case 41: // speaker configuration
            if (op == 2) {
                new Frame(41).b(2).le32(mSupportedSpeakerConfigurations).send();
            } else {
                if (op == 0)
                    mSpeakerConfiguration = le32(p, 1);
                new Frame(41).b(1).le32(mSpeakerConfiguration).send();
            }
            break;
        case 48:
            new Frame(48).le32(mAdvancedMask).send();
            break;
        case 49: // Bluetooth auto-connect
            if (op == 0)
                mAutoConnect = u(p, 1) != 0;
            new Frame(49).b(mAutoConnect ? 1 : 0).send();
            break;
        case 50: // room calibration setup: coefficients readable, presets named
            new Frame(50).b(1).b(1).b(2).b(0).b(1).b(0x3).send();
            break;
        case 51: // sweep tone {1 start | 2 stop, speaker}
            new Frame(51).b(op).b(u(p, 1)).send();
            break;
        case 54: // calibration presets: table {2} / active {1} / select {0, index}
            if (op == 2) {
                Frame frame = new Frame(54).b(2).b(mCalibrationPresetNames.length).b(0).b(0).b(0);
                for (int i = 0; i < mCalibrationPresetNames.length; i++)
                    frame.b(0x1);
                frame.send();
            } else {
                if (op == 0 && u(p, 1) < mCalibrationPresetNames.length)
                    mActiveCalibrationPreset = u(p, 1);
                new Frame(54).b(1).b(mActiveCalibrationPreset).send();
            }
            break;
        case 56: { // preset name: get {1, index} / set {0, index, 0, length LE16, 0, UTF-16LE}
            int index = u(p, 1);
            if (index >= mCalibrationPresetNames.length)
                break;
            if (op == 0) {
                int length = Math.min(le16(p, 3), p.length - 6);
                mCalibrationPresetNames[index] = new String(p, 6, length, Charset.forName("UTF-16LE"));
            } else {
                byte[] name = mCalibrationPresetNames[index].getBytes(Charset.forName("UTF-16LE"));
                new Frame(56).b(1).b(index).b(0).b(name.length).b(0).b(0).bytes(name).send();
            }
            break;
        }
        case 57: // feature control
            if (op == 2) {
                new Frame(57).b(2).le32(0x1ED).le32(0).send();
            } else if (op == 3 || op == 4) {
                new Frame(57).b(op).le32(0).send();
            } else if (op == 5) {
                new Frame(57).b(5).le32(0x1ED).send();
            } else {
                if (op == 0) {
                    int bit = 1 << u(p, 1);
                    mFeatureStatus = (u(p, 2) != 0) ? (mFeatureStatus | bit) : (mFeatureStatus & ~bit);
                    if (u(p, 1) == 3 && u(p, 2) != 0) // restore default
                        factoryReset();
                }
                new Frame(57).b(1).le32(mFeatureStatus).send();
            }
            break;
        case 58: // LED: supported {2} / get {1, mask} / set {0, mask, data}
            if (op == 2) {
                new Frame(58).b(2).le32(0x1).send();
            } else {
                int mask = le32(p, 1);
                if (op == 0)
                    mLedData = (mLedData & ~mask) | (le32(p, 5) & mask);
                new Frame(58).b(1).le32(mask).le32(mLedData & mask).send();
            }
            break;
        case 60: { // jack selector: list {2} / get {1, index} / set {0, index, control[, boost]}
            if (op == 2) {
                Frame frame = new Frame(60).b(2).b(mJackControl.length).b(0).b(0).b(0);
                for (int i = 0; i < mJackControl.length; i++)
                    frame.le32(0x6);
                frame.send();
                break;
            }
            int index = u(p, 1);
            if (index >= mJackControl.length)
                break;
            if (op == 0) {
                mJackControl[index] = u(p, 2);
                if (p.length > 3)
                    mMicInBoost[index] = u(p, 3);
            }
            new Frame(60).b(1).b(index).b(mJackControl[index]).b(mMicInBoost[index]).send();
            break;
        }
        case 61: // white noise {1, channel mask, duration} / {2}
            mWhiteNoiseMask = (op == 1) ? le32(p, 1) : 0;
            break;
        case 81: // data store: set {0, 0, index, size, data}
            if (op == 0)
                mDataStore.put(u(p, 2), Arrays.copyOfRange(p, 4, 4 + Math.min(u(p, 3), p.length - 4)));
            break;
        default:
            break;
        }
    }

    private static int profileModule(int type) {
        return (type == 0) ? 150 : 149;
    }

    private Map<Integer, Float> moduleParams(int module) {
        Map<Integer, Float> params = new HashMap<Integer, Float>();
        for (Map.Entry<Integer, Float> entry : mParams.entrySet()) {
            if ((entry.getKey() >> 8) == module)
                params.put(entry.getKey(), entry.getValue());
        }
        return params;
    }

    /** The active profile's saved values replace the module's values (none saved: factory). */
    private void loadProfile(int type) {
        int module = profileModule(type);
        mParams.keySet().removeAll(moduleParams(module).keySet());
        Map<Integer, Float> saved = mSavedProfiles.get(type + ":" + mActiveProfile[type]);
        if (saved != null)
            mParams.putAll(saved);
    }

    private synchronized void factoryReset() {
        mParams.clear();
        mSavedProfiles.clear();
        Arrays.fill(mVolume, (short) 50);
        Arrays.fill(mMute, false);
        mSpeakerConfiguration = 0x2;
        mLedData = 1;
        mAutoConnect = true;
        mDataStore.clear();
    }

    // ------------------------------------------------------------------------------------------
    // device-side changes

    /** Sets the effects (cmd 16), hardware (cmd 32) and advanced (cmd 48) sub-feature masks. */
    public synchronized void setSubFeatureMasks(int malcolm, int hardware, int advanced) {
        mMalcolmMask = malcolm;
        mHardwareMask = hardware;
        mAdvancedMask = advanced;
    }

    /** A parameter changed on the speaker; the app is told (cmd 17). */
    public synchronized void changeParam(int module, int id, float value) {
        mParams.put(key(module, id), value);
        new Frame(17).b(1).b(0).b(module).b(id).f32(value).send();
    }

    /**
     * The speaker takes control back from the app (cmd 6 {0}) for another host, which over
     * Bluetooth takes the link too: the app's RFCOMM link closes after the notice, and its connects
     * fail until the other host lets go (setConnectFailure(false)).
     */
    public synchronized void revokeControl() {
        mInControl = false;
        new Frame(6).b(0).send();
        if (mSocket != null) {
            mConnectFailure = true;
            mOutgoing.offer(new byte[0]);
        }
    }

    public synchronized void setBatteryLevel(int level) {
        mBatteryLevel = level;
    }

    public synchronized void setCharging(boolean charging) {
        mCharging = charging;
    }

    public synchronized void setLowBattery(boolean low) {
        mLowBattery = low;
    }

    /**
     * While on, the app's RFCOMM connects fail (a link already open stays open); switching it off
     * lets the next connect succeed.
     */
    public synchronized void setConnectFailure(boolean fail) {
        if (fail == mConnectFailure)
            return;
        mConnectFailure = fail;
        if (!mSocket.isConnected()) {
            if (fail) {
                refuse(mSocket);
            } else {
                ShadowBluetoothDevice.reset();
                attachSocket();
            }
        }
    }

    /**
     * The speaker goes away: media disconnected (broadcast) and its RFCOMM end closed.
     */
    public void disconnect() {
        closeLink();
        setMediaState(BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Closes the RFCOMM link from the speaker's end. The socket for the next connect is in place
     * first, so the app cannot connect again through the old one.
     */
    private synchronized void closeLink() {
        mInControl = false;
        BluetoothSocket closed = mSocket;
        ShadowBluetoothDevice.reset();
        attachSocket();
        try {
            shadowOf(closed).getInputStreamFeeder().close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The speaker comes (back): media connected (broadcast). */
    public void connect() {
        setMediaState(BluetoothProfile.STATE_CONNECTED);
    }

    private void setMediaState(int state) {
        shadowOf(mA2dp).addDevice(mDevice, state);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP, state);
        mContext.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                .putExtra(BluetoothProfile.EXTRA_STATE, state));
    }

    // ------------------------------------------------------------------------------------------
    // the speaker's state, as the tests read it

    public synchronized float getParam(int module, int id) {
        Float value = mParams.get(key(module, id));
        return (value != null) ? value : 0.0f;
    }

    public synchronized boolean isAppInControl() {
        return mInControl;
    }

    public synchronized int getCommitCount() {
        return mCommits;
    }

    public synchronized short getVolume(int control) {
        return mVolume[control];
    }

    public synchronized boolean isMuted(int control) {
        return mMute[control];
    }

    /** @param type 0 speaker profile, 1 microphone profile */
    public synchronized int getActiveProfile(int type) {
        return mActiveProfile[type];
    }

    public synchronized int getSpeakerConfiguration() {
        return mSpeakerConfiguration;
    }

    public synchronized long getButtonState() {
        return mButtonState;
    }

    public synchronized int getLedData() {
        return mLedData;
    }

    public synchronized int getJackSelectorControl(int jack) {
        return mJackControl[jack];
    }

    public synchronized int getMicInBoost(int jack) {
        return mMicInBoost[jack];
    }

    public synchronized boolean isAutoConnect() {
        return mAutoConnect;
    }

    public synchronized int getFeatureStatus() {
        return mFeatureStatus;
    }

    public synchronized int getWhiteNoiseMask() {
        return mWhiteNoiseMask;
    }

    public synchronized int getActiveCalibrationPreset() {
        return mActiveCalibrationPreset;
    }

    /** Index 1 holds the profile UUID (16 bytes, big-endian), index 2 a LE16 value. */
    public synchronized byte[] getDataStore(int index) {
        byte[] data = mDataStore.get(index);
        if (data == null)
            data = new byte[(index == 1) ? 16 : 2];
        return data.clone();
    }

    public synchronized void clearReceivedFrames() {
        mReceived.clear();
    }

    /**
     * Waits until count frames with the command have been received (since the last clear) and
     * returns their payloads in order; null on timeout.
     */
    public synchronized List<byte[]> awaitFrames(int command, int count, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<byte[]> payloads = new ArrayList<byte[]>();
            for (byte[] frame : mReceived) {
                if ((frame[0] & 0xFF) == command && payloads.size() < count)
                    payloads.add(Arrays.copyOfRange(frame, 1, frame.length));
            }
            long left = end - System.currentTimeMillis();
            if (payloads.size() == count || left <= 0)
                return (payloads.size() == count) ? payloads : null;
            wait(left);
        }
    }

    /** The payload of the first frame with the command; null on timeout. */
    public byte[] awaitFrame(int command, long timeoutMillis) throws InterruptedException {
        List<byte[]> payloads = awaitFrames(command, 1, timeoutMillis);
        return (payloads != null) ? payloads.get(0) : null;
    }
}
