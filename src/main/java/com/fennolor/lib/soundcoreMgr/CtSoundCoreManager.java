/*
 * Drives a connected audio device through a numbered command/response byte protocol, as one shared
 * instance. Public methods pack little-endian payloads and hand them, with a command ID, to
 * sendCommand, which passes them to CommandSender for the active device of SoundCoreDeviceManager.
 * Device replies enter through handleIncomingCommands, wait on the ResponseThread, pass the
 * FeatureManager's response handler and end in processResponse. processResponse decodes each
 * command's bytes, updates cached state (control, payload limit, GraphicEQ/VoiceFX/MicEQ caches,
 * calibration and data-store values) and posts results as messages to the notification handler.
 * init must run once before any command can reach a device; most setters also call commitSettings,
 * which only acts after requestControl has been granted.
 */
package com.fennolor.lib.soundcoreMgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Message;

import com.fennolor.lib.soundcoreMgr.config.SoundCoreManagerConfig;
import com.fennolor.lib.utility.CtUtilityChecksum;
import com.fennolor.lib.utility.CtUtilityErrorSim;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityString;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * This class serves as a wrapper around device-specific implementations,
 * exposing common APIs. <br>
 * It is used to check what the current connected device is, and then
 * delegate to the device implementation to support common APIs.
 */
public class CtSoundCoreManager extends Observable {

    private static final String TAG = "CtSoundCoreManager";

    /**
     * Starting value of mProfileGUID and what reset restores; setDataStore compares index-1 writes
     * against the cached GUID and skips unchanged ones.
     */
    public static final UUID SOUNDCORD_CUSTOM_PROFILE_GUID = CtUtilityString
        .toUUID("00000000000000000000000000000000");

    /**
     * Resource IDs of the 18 VoiceFX presets. A position in this list is the preset index that
     * SetActivePresetVoiceFX accepts and handleCurrentActiveVFXPreset reports. Each resource holds
     * one float per entry of VFX_PARAMS, in that order.
     */
    private static final int[] VFX_PRESET_LIST = {
        R.array.neutral,
        R.array.female_to_male,
        R.array.male_to_female,
        R.array.scrappy_kid,
        R.array.elderly,
        R.array.orc,
        R.array.elf,
        R.array.dwarf,
        R.array.alien_brute,
        R.array.alien_infiltrator,
        R.array.robot,
        R.array.marine,
        R.array.emo,
        R.array.unstable,
        R.array.from_up_north,
        R.array.deep_voice,
        R.array.munchkin,
        R.array.demon
    };

    /**
     * Parameter order for VoiceFX presets: entry k is sent with column k of a preset resource and
     * is cached in mVfxPresets[k] by processResponse and handleParamsVIP, whose slot mapping is
     * written out separately, so a change of order here must be made there too.
     */
    private static final etParamVIP[] VFX_PARAMS = new etParamVIP[] {
        etParamVIP.eParamVIPVFX_Format1Freq,
        etParamVIP.eParamVIPVFX_Format2Freq,
        etParamVIP.eParamVIPVFX_Format3Freq,
        etParamVIP.eParamVIPVFX_PitchModulation,
        etParamVIP.eParamVIPVFX_EnvelopeModulation,
        etParamVIP.eParamVIPVFX_PitchVariability,
        etParamVIP.eParamVIPVFX_QuiverDepth,
        etParamVIP.eParamVIPVFX_ContourDepth
    };

    /**
     * Resource IDs of the 10 factory GraphicEQ presets; each resource lists one float per
     * EQ_PARAMS entry, and the list position is the value of mEqActivePreset.
     */
    private static final int[] EQ_PRESET_LIST = {
        R.array.flat,
        R.array.acoustic,
        R.array.classical,
        R.array.country,
        R.array.dance,
        R.array.jazz,
        R.array.new_age,
        R.array.pop,
        R.array.rock,
        R.array.vocal
    };

    /**
     * The 11 GraphicEQ parameters, preamp first; syncGraphicEqCache writes them into mEqPresets at
     * these same positions (preamp 0, Band0 1 through Band9 10).
     */
    private static final etParam[] EQ_PARAMS = new etParam[] {
        etParam.eParamEQ_Preamp_Gain,
        etParam.eParamEQ_Band0_Gain,
        etParam.eParamEQ_Band1_Gain,
        etParam.eParamEQ_Band2_Gain,
        etParam.eParamEQ_Band3_Gain,
        etParam.eParamEQ_Band4_Gain,
        etParam.eParamEQ_Band5_Gain,
        etParam.eParamEQ_Band6_Gain,
        etParam.eParamEQ_Band7_Gain,
        etParam.eParamEQ_Band8_Gain,
        etParam.eParamEQ_Band9_Gain
    };

    /**
     * Resource IDs of the 12 MicEQ presets; columns follow MIC_EQ_PARAMS and list positions are
     * the MicEQ preset indices.
     */
    private static final int[] MIC_EQ_PRESET_LIST = {
        R.array.miceq_flat,
        R.array.miceq_preset_01,
        R.array.miceq_preset_02,
        R.array.miceq_preset_03,
        R.array.miceq_preset_04,
        R.array.miceq_preset_05,
        R.array.miceq_preset_06,
        R.array.miceq_preset_07,
        R.array.miceq_preset_08,
        R.array.miceq_preset_09,
        R.array.miceq_preset_10,
        R.array.miceq_dm1
    };

    /**
     * The 8 MicEQ gains; gain k is cached in mMicEqPresets[k] and read from column k of a MicEQ
     * preset resource.
     */
    private static final etParamVIP[] MIC_EQ_PARAMS = new etParamVIP[] {
        etParamVIP.eParamVIPMicEQ_Gain0,
        etParamVIP.eParamVIPMicEQ_Gain1,
        etParamVIP.eParamVIPMicEQ_Gain2,
        etParamVIP.eParamVIPMicEQ_Gain3,
        etParamVIP.eParamVIPMicEQ_Gain4,
        etParamVIP.eParamVIPMicEQ_Gain5,
        etParamVIP.eParamVIPMicEQ_Gain6,
        etParamVIP.eParamVIPMicEQ_Gain7
    };

    /**
     * These counts size the cache arrays and the preset batches. They are not compile-time
     * constants, so they must stay declared above theInstance: static fields initialise in textual
     * order, and the instance's array fields read these counts while theInstance is constructed.
     */
    private static final int MALCOLM_VFXPRESETS_NUMPARAM = CtSoundCoreManager.VFX_PARAMS.length;
    private static final int MALCOLM_GEQPRESETS_NUMPARAM = CtSoundCoreManager.EQ_PARAMS.length;
    private static final int MALCOLM_MICEQPRESETS_NUMPARAM = CtSoundCoreManager.MIC_EQ_PARAMS.length;

    /**
     * Bit tested in the command 66 reply to set mIsMssUIAckSupported.
     */
    private static final int SOUNDCORE_MSS_SUBFEATURE_MASK_UIACK = 1;

    /**
     * Replaced on every init call, but only the first init that sets the context passes it to
     * SoundCoreDeviceManager.
     */
    private static SoundCoreManagerConfig theConfig = null;

    /**
     * Created during class initialisation, after every static field it depends on has been
     * assigned.
     */
    private static CtSoundCoreManager theInstance = new CtSoundCoreManager();
    public static CtSoundCoreManager instance() {
        return theInstance;
    }

    /**
     * Events posted as message 3 through giveNotification(EVENT).
     */
    public enum EVENT {
        CONTROL_STATE_CHANGED,
        CONTROL_STATE_REVOKED,
        CONTROL_STATE_ERROR,
        RFCOMM_CONNECT_FAILURE,
        RFCOMM_DEVICE_SWITCH,
        QUERY_FEATURE_COMPLETE,
        VFX_PRESET_READY,
        INIT_SPEAKER_PROFILES_COMPLETE,
        INIT_MICROPHONE_PROFILES_COMPLETE,
        INIT_ROOM_CALIBRATION_COMPLETE,
        INIT_MODULAR_SYSTEM_SETUP_COMPLETE,
        EQ_PRESET_UPDATED,
        MIC_EQ_PRESET_READY,
        SPEAKER_CONFIGURATION_CHANGED,
        SPEAKER_PRESET_SUPPORT_CHANGED,
        DEVICE_CONNECTED,
        DEVICE_DISCONNECTED,
    }

    /**
     * Filled from the command 7 device-information reply, low byte first; reset clears both.
     */
    private int mDeviceID = 0x0000;
    private int mVendorID = 0x0000;

    /**
     * Indices into the preset resource lists; mEqActivePreset becomes -1 when the device's
     * GraphicEQ values match no factory preset.
     */
    private int mvfxActivePreset = 0;
    private int mEqActivePreset = 0;
    private int mMicEqActivePreset = 0;

    /**
     * Follows the device's command 6 answers and is cleared early by releaseControl;
     * commitSettings and commitSettingsToDevice send nothing while it is false.
     */
    private boolean mIsInControl = false;
    /**
     * Cached data store index 1 value, updated by setDataStore and by the command 81 reply.
     */
    private UUID mProfileGUID = SOUNDCORD_CUSTOM_PROFILE_GUID;
    private List<Short> mSpeakerPresetList = Collections.synchronizedList(new ArrayList<Short>()); // filled on the response thread

    /**
     * Becomes true once every preset's info, and its name when names are supported, has arrived;
     * afterwards initRoomCalibration posts completion at once instead of querying.
     */
    private boolean mCalibrationIsInit = false;
    /**
     * Copy of the coefficient held between the command 52 header and the device's acknowledge,
     * which triggers the chunked upload; cleared when the upload is sent.
     */
    private byte[] mCalibrationCoeffient = null;
    /**
     * Packet count the device reports in the command 52 reply to a coefficient get.
     */
    private int mCalibrationNumPackets = 0;
    /**
     * 0 while a coefficient set is pending, 1 after a get request, -1 after a null coefficient.
     */
    private int mCalibrationOperation = -1;
    /**
     * Count of presets from the last command 54 table; the name setter and name reply use it as
     * the index bound.
     */
    private int mCalibrationNumPresets = 0;
    /**
     * Set by the command 50 reply; the command 54 table reply and getRoomCalibrationCoefficient
     * call methods on it, so that reply must have been processed before either runs.
     */
    private stRoomCalibrationInfo mCalibrationSetupParam = null;
    /**
     * Rebuilt from each command 54 table reply; list position equals preset index, which the
     * command 56 name reply and setRoomCalibrationPresetName rely on.
     */
    private ArrayList<stRoomCalibrationPresetInfo> mCalibrationPresets =
        new ArrayList<stRoomCalibrationPresetInfo>();

    /**
     * Holds the feature flags, masks and lists read by the support/get methods, and supplies the
     * head of the response handler chain.
     */
    private FeatureManager mFeatureManager = new FeatureManager();

    /**
     * Set by the command 66 reply in processMssSubFeatureSupport; initModularSystemSetup reads the
     * init flag.
     */
    boolean mIsMssUIAckSupported = false;
    boolean mModularSystemSetupIsInit = false;

    /**
     * Created once by startThreads and passed to the device manager and CommandSender; the timeout
     * receiver and reset clear their queues.
     */
    private CommandThread mCommandThread = null;
    private ResponseThread mResponseThread = null;
    /**
     * Forwards each payload the response thread takes from its queue to the head of the chain
     * built by setupResponseChain; mResponseHandler is read at call time, so it is set by the
     * constructor before any payload can arrive.
     */
    private ResponseThread.Listener mResponseListener
        = new ResponseThread.Listener() {
            @Override public void onResponse(byte[] payload) {
                mResponseHandler.onResponse(payload);
            }
    };
    private ResponseHandler mResponseHandler = null;

    /**
     * Set only by the first init; later inits keep it. Resource lookups and the timeout receiver
     * need it.
     */
    private Context mContext = null;
    /**
     * Preset counts refreshed by the Get...PresetsList calls (MicEQ also by SetMicEQPresetAmount);
     * the VoiceFX and MicEQ preset setters reject every index while their count is still 0.
     */
    private int mNumPresetsVFX = 0;
    private int mNumPresetsGEQ = 0;
    private int mNumPresetsMicEQ = 0;
    private int mNumSpkPresets = 0;

    /**
     * Created in init; every send path checks it, so nothing is sent before init.
     */
    private SoundCoreDeviceManager mDeviceManager = null;
    private RFCommHandler mRFCommHandler = null;
    /**
     * Delayed work keyed by message code: 1 is the pending commit from commitSettings; 2, 3 and 4
     * are posted after GraphicEQ, VoiceFX and MicEQ cache updates.
     */
    private DelayedActionHandler mDelayedActionHandler = null;
    /**
     * Receives message 2 with a device-manager callback wrapper and message 3 with an EVENT from
     * the giveNotification overloads.
     */
    private NotificationHandler mNotificationHandler = null;

    /** Stores the max RFCOMM payload size for sending to the device. */
    private int mMaxPayLoadSize = 16;

    /**
     * Last known device values for each preset family, indexed like EQ_PARAMS, VFX_PARAMS and
     * MIC_EQ_PARAMS; compared against the factory presets to find the active index.
     */
    private float[] mEqPresets = new float[MALCOLM_GEQPRESETS_NUMPARAM];
    private float[] mVfxPresets = new float[MALCOLM_VFXPRESETS_NUMPARAM];
    private float[] mMicEqPresets = new float[MALCOLM_MICEQPRESETS_NUMPARAM];
    /**
     * Set once a multi-parameter read has filled the matching cache; until then
     * setMalcolmParameter and SetParamValues leave mEqPresets alone and single-value VIP replies
     * do not touch mVfxPresets or mMicEqPresets.
     */
    private boolean mEqPresetsCached = false;
    private boolean mVfxPresetsCached = false;
    private boolean mMicEqPresetsCached = false;
    /** when set, incoming responses are ignored */
    private boolean mTestMode = false;

    /**
     * Lets addObserver and deleteObserver register and unregister the receiver only once per
     * cycle.
     */
    private boolean mTimeoutReceiverIsActive = false;
    /**
     * Listens for the broadcast action registered in addObserver; an intent missing any of the
     * three string extras is ignored.
     */
    private final BroadcastReceiver mTimeoutReceiver = new BroadcastReceiver() {

        @Override public void onReceive(Context arg0, Intent intent) {

            // ensure that all message fields are not null

            String message = intent.getStringExtra("CALLBACK_EVENT");
            String address = intent.getStringExtra("ADDRESS");
            String type = intent.getStringExtra("TYPE");

            if (message != null && address != null && type != null) {

                // only handle timeout messages

                if (type.equalsIgnoreCase("TIMEOUT")) {
                    CtUtilityLogger.w(
                        TAG, "TIMEOUT from address:" + address + " message:" + message);
                    // Both queues are cleared before RFCOMM_CONNECT_FAILURE is posted; the address
                    // and message extras are only logged and do not select which device is
                    // affected.
                    if (mCommandThread != null) {
                        mCommandThread.resetQueue(); // clear pending commands
                    }
                    if (mResponseThread != null) {
                        mResponseThread.resetQueue();
                    }
                    giveNotification(EVENT.RFCOMM_CONNECT_FAILURE);
                }
            }
        }
    };

    /**
     * Started in the constructor with this manager; init calls its getLooper before the handler
     * fields are handed to the device manager.
     */
    private HandlerThread mHandlerCreationThread;

    /**
     * Private, so theInstance is the only instance. The response chain is wired before any thread
     * exists; the command and response threads wait for init.
     */
    private CtSoundCoreManager() {
        setupResponseChain();
        // thread on which the message handlers are created
        mHandlerCreationThread = new HandlerThread(this);
        mHandlerCreationThread.start();
    }

    public int getDeviceID() {
        return mDeviceID;
    }

    public int getVendorID() {
        return mVendorID;
    }

    /**
     * Package-private; the three handlers must exist before init builds SoundCoreDeviceManager,
     * which receives the notification and RFCOMM handlers.
     */
    void createHandlers() {

        // handlers must be created on a thread that contains
        // a message queue

        mRFCommHandler = new RFCommHandler(this);
        mDelayedActionHandler = new DelayedActionHandler(this);
        mNotificationHandler = new NotificationHandler(this);
    }

    /**
     * Appends a final handler that calls processResponse behind the FeatureManager's response
     * handler and makes the FeatureManager's handler the chain head. Whether a payload reaches
     * processResponse depends on that handler passing it on.
     */
    private void setupResponseChain() {
        ResponseHandler last = new ResponseHandler() {
            @Override
            public void onResponse(byte[] payload) {
                // The buffer's own length is passed, so processResponse can check the header's
                // declared payload length against the real size.
                processResponse(payload, payload.length);
            }
        };
        mFeatureManager.getResponseHandler().setNextHandler(last);
        mResponseHandler = mFeatureManager.getResponseHandler();
    }

    /**
     * Initializes the manager with the app context and configuration.
     *
     * @param context Activity context used for opening app-specific resources.
     * @param config configuration that has details of the app.
     */
    public void init(Context context, SoundCoreManagerConfig config) {
        CtUtilityLogger.v(TAG, "init()");
        if (context == null)
            throw new IllegalArgumentException("init() with null context");
        if (config == null)
            throw new IllegalArgumentException("init() with null config");
        // A second init replaces the static config but keeps the first context, threads and device
        // manager, so the existing SoundCoreDeviceManager keeps the config it was built with.
        if (theConfig != null) {
            CtUtilityLogger.w(TAG, "init() - config is already assigned");
        }
        theConfig = config;
        // Setup order matters: context, handler thread looper, command and response threads, then
        // the device manager that receives both threads and the handlers, and feature checking
        // last.
        if (mContext == null) {
            mContext = context;
            mHandlerCreationThread.getLooper();
            startThreads();
            mDeviceManager = new SoundCoreDeviceManager(
                mContext, theConfig, mNotificationHandler, mRFCommHandler,
                mResponseThread, mCommandThread);
            mDeviceManager.checkAndQueryDeviceFeatures();
        }
        else {
            CtUtilityLogger.d(TAG, "init() - context is already set");
        }
    }

    /**
     * No effect before init.
     */
    public void simulateError(CtUtilityErrorSim.SIMULATED_ERROR_EVENT event) {
        if (mDeviceManager != null) {
            mDeviceManager.simulateError(event);
        }
    }

    /**
     * Set default properties. mContext is left intact.
     */
    public void reset() {
        // Returns protocol state to the defaults: device and vendor IDs, payload limit, control
        // flag, feature data, profile GUID and both queues. Preset caches, active preset indices,
        // calibration and MSS state, threads and the device manager are kept.
        CtUtilityLogger.v(TAG, "reset");
        mDeviceID = 0x0000;
        mVendorID = 0x0000;
        // back to the default payload size
        mMaxPayLoadSize = 16;
        mIsInControl = false;
        mFeatureManager.reset();
        mProfileGUID = SOUNDCORD_CUSTOM_PROFILE_GUID;
        if (mCommandThread != null)
            mCommandThread.resetQueue();
        if (mResponseThread != null)
            mResponseThread.resetQueue();
    }

    /**
     * Null before init or when the device manager has no active device.
     */
    public SoundCoreDevice getActiveDevice() {
        if (mDeviceManager != null)
            return mDeviceManager.activeDevice();
        return null;
    }

    /** @return String friendly name of current SoundCoreDevice,
        "" if there is no device or name
    */
    public String getActiveDeviceFriendlyName() {
        // A missing device and a device without a name both give an empty string.
        SoundCoreDevice device = getActiveDevice();
        String name = device != null ? device.getFriendlyName() : null;
        return name != null ? name : "";
     }

    /**
     * True only for an active BtSoundCoreDevice whose supportSPPUuid reports true; before init,
     * without a device or for other device types it is false.
     */
    public boolean supportCreativeSPP() {
        if (mDeviceManager != null) {
            SoundCoreDevice device = mDeviceManager.activeDevice();
            if (device != null && device instanceof BtSoundCoreDevice)
                return ((BtSoundCoreDevice)device).supportSPPUuid();
        }
        return false;
    }

    /**
     * Registers with the device active at call time; before init or with no active device the
     * client is not registered and nothing reports it.
     */
    public void registerClientForDeviceCallback(Object aClient) {
        if (mDeviceManager != null) {
            SoundCoreDevice device = mDeviceManager.activeDevice();
            if (device != null) {
                CtUtilityLogger.i(TAG, "registerClientForDeviceCallback: " + aClient.getClass().getName());
                device.registerCallback(aClient);
            }
        }
    }

    public void unRegisterClientForDeviceCallback(Object aClient) {
        if (mDeviceManager != null) {
            SoundCoreDevice device = mDeviceManager.activeDevice();
            if (device != null) {
                CtUtilityLogger.i(TAG, "unRegisterClientForDeviceCallback: " + aClient.getClass().getName());
                device.unregisterCallback(aClient);
            }
        }
    }

    /**
     * Connects without posting a failure event.
     */
    public boolean connectDevice() {
        return connectDevice(false);
    }

    /**
     * Used to connect to the active device.
     * @param notify - if true, notify connection failure if cannot connect;
     * otherwise only return connection status.
     * @return true if the device is connected.
     */
    public boolean connectDevice(boolean notify) {

        CtUtilityLogger.v(TAG, "connectDevice()");
        boolean connected = false;

        if (mDeviceManager != null) {
            SoundCoreDevice device = mDeviceManager.activeDevice();
            if (device != null) {
                // An already connected device is not reconnected; otherwise connect is called and
                // the result is isConnected read as soon as connect returns.
                if (device.isConnected()) {
                    connected = true;
                    CtUtilityLogger.v(TAG, "connectDevice() - already connected");
                } else {
                    device.connect();
                    connected = device.isConnected();
                    CtUtilityLogger.d(
                        TAG, "connectDevice() - " + (connected ? "connected" : "not connected")
                    );
                }
                // Only an existing device that stays unconnected posts the failure event; a
                // missing device manager or active device returns false without one.
                if (notify && !connected)
                    giveNotification(EVENT.RFCOMM_CONNECT_FAILURE);
            } else {
                CtUtilityLogger.d(TAG, "connectDevice() - no active device");
            }
        }
        return connected;
    }

    /**
     * Internal helper function to start the command and response threads.
     */
    private void startThreads() {
        // Each thread is created only when absent, so a repeated call starts no second thread; the
        // listener is attached before the response thread starts.
        if (mCommandThread == null) {
            mCommandThread = new CommandThread();
            mCommandThread.start(); // create thread
        }
        if (mResponseThread == null) {
            mResponseThread = new ResponseThread();
            mResponseThread.addListener(mResponseListener);
            mResponseThread.start(); // create thread
        }
    }

    /**
     * Internal helper function to stop the command and response threads.
     */
    private void stopThreads() {
        if (mCommandThread != null) {
            mCommandThread.interrupt();
            mCommandThread = null;
        }
        if (mResponseThread != null) {
            mResponseThread.interrupt();
            mResponseThread = null;
        }
    }

    /**
     * This method kick-starts device communication so that the various
     * interfaces feature support can be queried in an asynchronous manner.
     */
    void queryFeature() {

        // The feature query starts only with a device manager, an active device, mFeatureQueried
        // still false and a successful connect; each failed condition just logs.
        if (mDeviceManager != null) {

            if (mDeviceManager.activeDevice() != null) {

                if (mFeatureManager.mFeatureQueried == false) {

                    if (connectDevice() == true) {
                        CtUtilityLogger.d(TAG, "queryFeature() - start");
                        mFeatureManager.startQueryFeatures();
                    } else {
                        CtUtilityLogger.d(TAG, "queryFeature() - unable to connect to device");
                    }
                } else {
                    CtUtilityLogger.w(TAG, "Feature already queried!");
                }
            } else {
                CtUtilityLogger.w(TAG, "No connected device to query feature!");
            }
        }
    }

    /**
     * @return true if the features of the active device have been queried;
     *          false otherwise.
     */
    public boolean isDeviceReady() {

        // Reads the same flag as isAudioControlReady, but stays false without an active device;
        // the log line appears only after init.
        boolean deviceReady = false;

        if (mDeviceManager != null) {

            if (mDeviceManager.activeDevice() != null) {

                deviceReady = mFeatureManager.mFeatureQueried;
            }
            CtUtilityLogger.d(TAG, "isDeviceReady() - " + deviceReady);
        }
        return deviceReady;
    }

    /**
     * Asks the device manager to check again; no effect before init.
     */
    public void retryCheckAndQueryDeviceFeature() {
        if (mDeviceManager != null)
            mDeviceManager.checkAndQueryDeviceFeatures();
    }

    /**
     * Sends command 6 with 1 only when not yet in control; mIsInControl changes later, when the
     * device's command 6 reply arrives and processResponse posts CONTROL_STATE_CHANGED.
     */
    public void requestControl() {
        if (mIsInControl == false){
            sendCommand(6, new byte[] {1}, 1);
        }
    }

    public void releaseControl(){
        if (mIsInControl == true) {
            // A commit scheduled by commitSettings is still waiting: it is removed and sent now,
            // because commitSettingsToDevice sends nothing once mIsInControl is cleared below.
            if (mDelayedActionHandler.hasMessages(1)){
                //When commit has message in queue
                mDelayedActionHandler.removeMessages(1);
                commitSettingsToDevice(); //Write settings immediately
            }
            mIsInControl = false; // before the speaker's answer, which is compared with it
            sendCommand(6, new byte[] {0}, 1);
        }
    }

    /**
     * Commits Settings (after some period of delay), if in control.
     */
    private void commitSettings() {
        // Posts message 1 with a 3000 ms delay while in control; each call posts one more message
        // and nothing here removes earlier ones, while releaseControl removes all pending ones.
        if (mIsInControl == true){

            mDelayedActionHandler.sendEmptyMessageDelayed(1, 3000);
        }
    }

    /**
     * Sends command 8 without payload at once while in control; room calibration writes and
     * releaseControl use it directly instead of the delayed commit.
     */
    void commitSettingsToDevice() {
        if (mIsInControl){
            sendCommand(8,  null, 0);
            CtUtilityLogger.i(TAG, "Commit Settings To Device");
        }
    }

    /**
     * Enumerates the device-specific implementation to see what contexts it has.
     * @param i index of the array of context.
     * @return context enumerated by the index.
     */
    public etContext EnumContexts(int i) {
        return etContext.eContext_Standard;
    }

    /** 
     * Enumerates the device-specific implementation to see what parameter it has
     * @param i index of the array of parameters and values
     * @param c context the parameter is supported for
     * @return parameter enumerated by the index
     */
    public etParam EnumParam(etContext c, etFeature feature, int i) {
        return ParamEnumerator.enumParam(c, feature, i);
    }

    /**
     * Enumerates the VIP parameters of a feature.
     * @param context context the parameter is supported for
     * @param feature the feature for which the parameter belongs
     * @param i index of the array of VipParameter
     * @return VipParameter enumerated by the index
     */
    public etParamVIP EnumParam_VIP(etContext context, etFeature feature, int i) {
        return ParamEnumerator.enumParamVIP(context, feature, i);
    }

    /** 
     * Retrieves internal representation of device-specific current context
     */
    public etContext GetCurrentContext() {
        return etContext.eContext_Standard;
    }
    
    /**
     * Mask kept by FeatureManager; the shown code exposes it without testing its bits.
     */
    public int getSupportedMalcolmSubFeatures() {
        return mFeatureManager.mSupportedMalcolmSubFeatureMask;
    }
    
    /**
     * Gets the config value for a given GraphicEQ Param
     * @param param the GraphicEQ param
     * @return the config of the param
     */
    public int getMalcolmParamConfig(etParam param) {
        // Keyed by the parameter's ordinal; 0 when no config entry exists for it. The VIP and DDD
        // overloads read their own tables the same way.
        return mFeatureManager.mMalcolmParamConfig.get(param.ordinal(), 0);
    }
    
    /**
     * Gets the config value for a given VFX Param
     * @param param the VFX param
     * @return the config of the param
     */
    public int getMalcolmParamConfig(etParamVIP param) {
        return mFeatureManager.mMalcolmParamConfigVIP.get(param.ordinal(), 0);
    }
    
    /**
     * Gets the config value for a given DDD Param
     * @param param the DDD param
     * @return the config of the param
     */
    public int getMalcolmParamConfig(etParamDDD param) {
        return mFeatureManager.mMalcolmParamConfigDDD.get(param.ordinal(), 0);
    }
    
    /**
     * Gets the custom range for a given GraphicEQ Param of a given feature
     * @param param the GraphicEQ param
     * @return the custom range of the param
     */
    public stParamRange getMalcolmParamCustomRange(etParam param) {
        // Keyed by the parameter's ordinal like the config getters, but read without a default
        // value.
        return mFeatureManager.mMalcolmParamCustomRange.get(param.ordinal());
    }
    
    /**
     * Gets the custom range for a given VFX Param of a given feature
     * @param param the VFX param
     * @return the custom range of the param
     */
    public stParamRange getMalcolmParamCustomRange(etParamVIP param) {
        return mFeatureManager.mMalcolmParamCustomRangeVIP.get(param.ordinal());
    }
    
    /**
     * Gets the custom range for a given DDD Param of a given feature
     * @param param the DDD param
     * @return the custom range of the param
     */
    public stParamRange getMalcolmParamCustomRange(etParamDDD param) {
        return mFeatureManager.mMalcolmParamCustomRangeDDD.get(param.ordinal());
    }

    /** 
     * Enumerates the device-specific implementation to see what parameter it has
     * @param context context the parameter is supported for
     * @param feature feature to check number of parameters for
     * @return number of parameters supported for the context
     */
    public int GetNumParams(etContext context, etFeature feature) {
        // Enum constants declared after the Last markers give 0. Counts: 2 for Crystalizer, CMSS3D
        // and DialogPlus; 3 for SmartVolume and XBass; 6 for BassManagement; 12 for GraphicEQ; any
        // other feature logs an error and gives 0.
        if (context.compareTo(etContext.eContext_Last) > 0
            || feature.compareTo(etFeature.eFeature_Last) > 0)
            return 0;

        int numParams = 0;

        if (feature.compareTo(etFeature.eFeature_Effects_Crystalizer) == 0 ||
                feature.compareTo(etFeature.eFeature_Effects_CMSS3D) == 0 ||
                feature.compareTo(etFeature.eFeature_Effects_DialogPlus) == 0)
            numParams = 2;
        else if (feature.compareTo(etFeature.eFeature_Effects_SmartVolume) == 0 ||
                feature.compareTo(etFeature.eFeature_Effects_XBass) == 0)
            numParams = 3;
        else if (feature.compareTo(etFeature.eFeature_Effects_BassManagement) == 0)
            numParams = 6;
        else if (feature.compareTo(etFeature.eFeature_Effects_GraphicEQ) == 0)
            numParams = 12;
        else {
            CtUtilityLogger.e(TAG, "GetNumParams() not handled :" + feature);
        }

        return numParams;
    }
    
    /**
     * Get Number of parameters internal for VoiceFX and Noise Reduction.
     * @param context enumerated context
     * @param feature the feature for which the parameter belongs
     * @return the number of parameters for the feature
     */
    public int GetNumParams_VIP(etContext context, etFeature feature) {
        // Same bound check as GetNumParams; 2 for NoiseReduction and MicSmartVolume, 4 for AEC and
        // VoiceFocus, 9 for VoiceFX and MicEQ, otherwise an error log and 0.
        if (context.compareTo(etContext.eContext_Last) > 0
            || feature.compareTo(etFeature.eFeature_Last) > 0)
            return 0;

        int numParams = 0;

        if (feature.compareTo(etFeature.eFeature_Effects_NoiseReduction) == 0 ||
                feature.compareTo(etFeature.eFeature_Effects_MicSmartVolume) == 0) {
            numParams = 2;
        }
        else if (feature.compareTo(etFeature.eFeature_Effects_AEC) == 0 ||
                feature.compareTo(etFeature.eFeature_Effects_VoiceFocus) == 0) {
            numParams = 4;
        }
        else if (feature.compareTo(etFeature.eFeature_Effects_VoiceFX) == 0) {
            numParams = 9;
        }
        else if (feature.compareTo(etFeature.eFeature_Effects_MicEQ) == 0) {
            numParams = 9;
        }
        else {
            CtUtilityLogger.e(TAG, "GetNumParams_VIP() not handled :" + feature);
        }

        return numParams;
    }

    /** 
     * Returns device-specific information about the specific feature.
     * This information may include the name, version, and so forth.
     * @param context enumerated context
     * @param feature enumerated feature within the context
     * @return a stFeatureInfo object with the relevant information
     */
    public stFeatureInfo GetFeatureInfo(etContext context, etFeature feature) {

        // Null for constants after the Last markers and for any feature missing from the switch;
        // every listed feature reports version 1.0.
        if (context.compareTo(etContext.eContext_Last) > 0
            || feature.compareTo(etFeature.eFeature_Last) > 0)
            return null;

        switch (feature) {

        case eFeature_Effects_CMSS3D :
            return new stFeatureInfo("", "1.0");

        case eFeature_Effects_DialogPlus :
            return new stFeatureInfo("DialogPlus", "1.0");

        case eFeature_Effects_SmartVolume :
            return new stFeatureInfo("SmartVolume", "1.0");

        case eFeature_Effects_Crystalizer :
            return new stFeatureInfo("Crystalizer", "1.0");

        case eFeature_Effects_XBass :
            return new stFeatureInfo("XBass", "1.0");

        case eFeature_Effects_BassManagement :
            return new stFeatureInfo("BassManagement", "1.0");

        case eFeature_Effects_GraphicEQ :
            return new stFeatureInfo("GraphicEQ", "1.0");
        }
        return null;
    }
    

    /** 
     * Retrieves parameter details for enumerated parameter
     * @param context enumerated context
     * @param feature enumerated feature belongs in the context
     * @param parameter enumerated parameter belongs in the feature
     * @return stParamInfo containing details of the specific parameter
     */
    public stParamInfo GetParamInfo(etContext context, etFeature feature,
            etParam parameter) {
        return ParamInformation.getParamInfo(context, feature, parameter);
    }
    
    /**
     * Retrieves parameter details for enumerated VipParams
     * @param context enumerated context
     * @param feature enumerated feature belongs in the context
     * @param parameter VipParameter belongs in the feature
     * @return stParamInfo containing details of the specific parameter
     */
    public stParamInfo GetParamInfo_VIP(etContext context, etFeature feature,
            etParamVIP parameter) {
        return ParamInformation.getParamInfoVIP(context, feature, parameter);
    }

    /** 
     * Requests the value of the enumerated parameter from the device.
     * @param context enumerated context to find from
     * @param feature enumerated feature belongs in the context
     * @param parameter enumerated parameter belongs in the feature
     * @return true if the request was sent, false for out of range arguments
     */
    public boolean GetParamValue(etContext context, etFeature feature,
            etParam parameter) {

        // Only sends the request; the value arrives later as a command 17 reply that
        // processResponse decodes and posts. True means sent, not answered. A feature missing from
        // getMalcolmModuleID goes out with module 0.
        if (context.compareTo(etContext.eContext_Last) > 0
            || feature.compareTo(etFeature.eFeature_Last) > 0
            || parameter.compareTo(etParam.eParam_Last) > 0)
            return false;

        int moduleID = getMalcolmModuleID(feature);
        getMalcolmParameter(moduleID, parameter.ordinal());

        return true;
    }

    public boolean GetParamValue(etContext context, etFeature feature,
            etParamVIP parameter) {

        // Same as the etParam form; only the Last bound differs. The module byte comes from the
        // feature, not the parameter, so a mismatched pair is sent as given.
        if (context.compareTo(etContext.eContext_Last) > 0
            || feature.compareTo(etFeature.eFeature_Last) > 0
            || parameter.compareTo(etParamVIP.eParamVIP_Last) > 0)
            return false;

        int moduleID = getMalcolmModuleID(feature);

        getMalcolmParameter(moduleID, parameter.ordinal());

        return true;
    }

    public boolean GetParamValue(etContext context, etFeature feature,
            etParamDDD parameter) {

        // Same request shape, checked against the etParamDDD bound.
        if (context.compareTo(etContext.eContext_Last) > 0
            || feature.compareTo(etFeature.eFeature_Last) > 0
            || parameter.compareTo(etParamDDD.eParam_Last) > 0)
            return false;

        int moduleID = getMalcolmModuleID(feature);

        getMalcolmParameter(moduleID, parameter.ordinal());

        return true;
    }
    
    public boolean GetParamValue(etContext context, etFeature feature,
            etParamSweepTone parameter) {

        // Same request shape, checked against the etParamSweepTone bound.
        if (context.compareTo(etContext.eContext_Last) > 0
            || feature.compareTo(etFeature.eFeature_Last) > 0
            || parameter.compareTo(etParamSweepTone.eParam_Last) > 0)
            return false;

        int moduleID = getMalcolmModuleID(feature);

        getMalcolmParameter(moduleID, parameter.ordinal());

        return true;
    }
    
    public boolean GetParamValue(etContext context, etFeature feature,
            etParamMasterControl parameter) {

        // Same request shape, checked against the etParamMasterControl bound.
        if (context.compareTo(etContext.eContext_Last) > 0
            || feature.compareTo(etFeature.eFeature_Last) > 0
            || parameter.compareTo(etParamMasterControl.eParam_Last) > 0)
            return false;

        int moduleID = getMalcolmModuleID(feature);

        getMalcolmParameter(moduleID, parameter.ordinal());

        return true;
    }
    
    public boolean GetParamValue(etContext context, etFeature feature,
            etParamRoomCalibration parameter) {

        // Same request shape, checked against the etParamRoomCalibration bound.
        if (context.compareTo(etContext.eContext_Last) > 0
            || feature.compareTo(etFeature.eFeature_Last) > 0
            || parameter.compareTo(etParamRoomCalibration.eParam_Last) > 0)
            return false;

        int moduleID = getMalcolmModuleID(feature);

        getMalcolmParameter(moduleID, parameter.ordinal());

        return true;
    }

    /**
     * This method will request the parameter value for the given
     * module and parameter. The response is handled in processResponse
     * and broadcast to observers.
     * @param moduleID - Malcolm module ID.
     * @param paramID - Malcolm parameter ID.
     */
    private void getMalcolmParameter(int moduleID, int paramID) {

        // Malcolm get param command requires 3 bytes

        byte[] commandData = new byte[3];
        commandData[0] = 1; // get flag
        commandData[1] = (byte) moduleID;
        commandData[2] = (byte) paramID;

        // These 3 bytes are exactly a GetParamValues payload with a count of 1 followed by one
        // module/parameter pair, sent with the same command 17.
        sendCommand(17, commandData, commandData.length);
    }

    public boolean GetParamValues(etContext context, stParamEx params) {

        if (context.compareTo(etContext.eContext_Last) > 0)
            return false;

        int numParams = params.numParam;
        CtUtilityLogger.i(TAG, "GetParamValues - numParam :" + numParams);
        // A count of zero or less sends nothing and returns false; params must hold at least
        // numParam entries in each array.
        if (numParams <= 0)
            return false;

        int index = 1;
        // Layout: count byte, then a module byte and an ordinal byte per parameter; the 11
        // GraphicEQ parameters give 1 + 2*11 = 23 bytes. The count and each ordinal keep only
        // their low byte.
        byte[] commandData = new byte[1 + 2 * numParams];
        commandData[0] = (byte) numParams;

        for (int i = 0; i < numParams; ++i) {
            commandData[index++] = (byte) getMalcolmModuleID(params.feature[i]);
            commandData[index++] = (byte) params.param[i].ordinal();
        }

        sendCommand(17, commandData, commandData.length);

        return true;
    }

    public boolean GetParamValues_VIP(etContext context, stParamsVIP params) {

        if (context.compareTo(etContext.eContext_Last) > 0)
            return false;

        int numParams = params.numParam;
        CtUtilityLogger.i(TAG, "GetParamValues_VIP - numParamVIP :" + numParams);
        if (numParams <= 0)
            return false;

        int index = 1;
        byte[] commandData = new byte[1 + 2 * numParams];
        commandData[0] = (byte) numParams;

        // Same layout as GetParamValues; processResponse picks the decoder from the first entry's
        // module byte, 149 for these VIP parameters.
        for (int i = 0; i < numParams; ++i) {
            commandData[index++] = (byte) getMalcolmModuleID(params.feature[i]);
            commandData[index++] = (byte) params.param[i].ordinal();
        }

        sendCommand(17, commandData, commandData.length);

        return true;
    }

    public boolean GetParamValues_DDD(etContext context, stParamDDD params) {

        if (context.compareTo(etContext.eContext_Last) > 0)
            return false;

        int numParams = params.numParam;
        CtUtilityLogger.i(TAG, "GetParamValues_DDD - numParam :" + numParams);
        if (numParams <= 0)
            return false;

        int index = 1;
        byte[] commandData = new byte[1 + 2 * numParams];
        commandData[0] = (byte) numParams;

        // Same layout; replies whose first module byte is 151 are decoded by handleParamsDDD.
        for (int i = 0; i < numParams; ++i) {
            commandData[index++] = (byte) getMalcolmModuleID(params.feature[i]);
            commandData[index++] = (byte) params.param[i].ordinal();
        }

        sendCommand(17, commandData, commandData.length);

        return true;
    }

    public String[] GetMicEQPresetsList() {

        TypedArray a = mContext.getResources().obtainTypedArray(R.array.mic_eq_names);
        // Side effect: the name count becomes mNumPresetsMicEQ, the bound SetActivePresetMicEQ
        // checks, so the list must be fetched before a preset can be selected.
        mNumPresetsMicEQ = a.length();
        String[] micEQPresetsList = new String[mNumPresetsMicEQ];

        for (int i = 0; i < mNumPresetsMicEQ; i++) {
            micEQPresetsList[i] = a.getString(i);
        }
        a.recycle();

        return micEQPresetsList;
    }
    
    public String[] GetVoiceFXPresetsList(){
        
        TypedArray a = mContext.getResources().obtainTypedArray(R.array.voice_fx_names);
        // Side effect: sets mNumPresetsVFX, the bound SetActivePresetVoiceFX checks.
        mNumPresetsVFX = a.length();
        String[] vfxPresetsList = new String[mNumPresetsVFX];
        
        for (int i = 0; i < mNumPresetsVFX; i++) {
            vfxPresetsList[i] = a.getString(i);
        }
        a.recycle();
        
        return vfxPresetsList;
    }

    public String[] GetGraphicEQPresetsList() {

        TypedArray a = mContext.getResources().obtainTypedArray(R.array.graphic_eq_names);
        // mNumPresetsGEQ is only logged here; SetActivePresetGraphicEQ bounds its index by
        // EQ_PRESET_LIST instead.
        mNumPresetsGEQ = a.length();
        String[] eqPresetsList = new String[mNumPresetsGEQ];

        for (int i = 0; i < mNumPresetsGEQ; i++) {
            eqPresetsList[i] = a.getString(i);
        }
        a.recycle();
        
        CtUtilityLogger.i(TAG, "GetGraphicEQPresetsList() Num of presets :" + mNumPresetsGEQ);

        return eqPresetsList;
    }

    /**
     * Sets the bound SetActivePresetMicEQ checks; indices must also stay below the 12 entries of
     * MIC_EQ_PRESET_LIST, which that setter indexes.
     */
    public void SetMicEQPresetAmount(int numPresets) {
        mNumPresetsMicEQ = numPresets;
    }

    public int GetCurrentActiveVoiceFXPresetIndex() {
        return mvfxActivePreset;
    }

    /**
     * -1 means the last GraphicEQ values read matched no factory preset.
     */
    public int GetCurrentActiveGraphicEQPresetIndex() {
        return mEqActivePreset;
    }

    public int GetCurrentActiveMicEQPresetIndex() {
        return mMicEqActivePreset;
    }

    public boolean SetParamValue(etContext context, etFeature feature,
            etParam parameter, float param) {
        // store = true, so a commit is scheduled when in control.
        return SetParamValue(context, feature, parameter, param, true);
    }

    public boolean SetParamValue(etContext context, etFeature feature,
            etParam parameter, float param, boolean store) {
        if (context.compareTo(etContext.eContext_Last) > 0
            || feature.compareTo(etFeature.eFeature_Last) > 0
            || parameter.compareTo(etParam.eParam_Last) > 0)
            return false;

        // The parameter's ordinal is sent as the parameter byte, so enum declaration order must
        // match the device's parameter numbering.
        int moduleID = getMalcolmModuleID(feature);
        setMalcolmParameter(moduleID, parameter.ordinal(), param, store);

        return true;
    }

    public boolean SetParamValue(etContext context, etFeature feature, etParamDDD parameter, float param)
    {
        return SetParamValue(context, feature, parameter, param, true);
    }

    public boolean SetParamValue(etContext context, etFeature feature, etParamDDD parameter, float param, boolean store)
    {
        if (context.compareTo(etContext.eContext_Last) > 0 || feature.compareTo(etFeature.eFeature_Last) > 0 || parameter.compareTo(etParamDDD.eParam_Last) > 0)
            return false;

        int moduleID = getMalcolmModuleID(feature);
        setMalcolmParameter(moduleID, parameter.ordinal(), param, store);

        return true;
    }

    public boolean SetParamValue(etContext context, etFeature feature, etParamSweepTone parameter, float param)
    {
        return SetParamValue(context, feature, parameter, param, true);
    }

    public boolean SetParamValue(etContext context, etFeature feature, etParamSweepTone parameter, float param, boolean store)
    {
        if (context.compareTo(etContext.eContext_Last) > 0 || feature.compareTo(etFeature.eFeature_Last) > 0 || parameter.compareTo(etParamSweepTone.eParam_Last) > 0)
            return false;

        int moduleID = getMalcolmModuleID(feature);
        setMalcolmParameter(moduleID, parameter.ordinal(), param, store);

        return true;
    }
    
    public boolean SetParamValue(etContext context, etFeature feature, etParamMasterControl parameter, float param)
    {
        return SetParamValue(context, feature, parameter, param, true);
    }

    public boolean SetParamValue(etContext context, etFeature feature, etParamMasterControl parameter, float param, boolean store)
    {
        if (context.compareTo(etContext.eContext_Last) > 0 || feature.compareTo(etFeature.eFeature_Last) > 0 || parameter.compareTo(etParamMasterControl.eParam_Last) > 0)
            return false;

        int moduleID = getMalcolmModuleID(feature);
        setMalcolmParameter(moduleID, parameter.ordinal(), param, store);

        return true;
    }
    
    public boolean SetParamValue(etContext context, etFeature feature, etParamRoomCalibration parameter, float param)
    {
        return SetParamValue(context, feature, parameter, param, true);
    }

    public boolean SetParamValue(etContext context, etFeature feature, etParamRoomCalibration parameter, float param, boolean store)
    {
        if (context.compareTo(etContext.eContext_Last) > 0 || feature.compareTo(etFeature.eFeature_Last) > 0 || parameter.compareTo(etParamRoomCalibration.eParam_Last) > 0)
            return false;

        int moduleID = getMalcolmModuleID(feature);
        setMalcolmParameter(moduleID, parameter.ordinal(), param, store);

        return true;
    }
    
    /**
     * Mirrors one GraphicEQ value into mEqPresets at the slot that parameter has in EQ_PARAMS.
     * Returns false for modules other than 150 and for GraphicEQ parameters outside those 11, such
     * as eParamEQ_Enable, so callers know whether the cache changed.
     */
    private boolean syncGraphicEqCache(int moduleId, int paramId, float f)
    {
        if (moduleId != 150)
            return false;

        etParam param = getParamID(moduleId, paramId);

        switch (param)
        {
            case eParamEQ_Preamp_Gain:
                mEqPresets[0] = f;
                break;
            case eParamEQ_Band0_Gain:
                mEqPresets[1] = f;
                break;
            case eParamEQ_Band1_Gain:
                mEqPresets[2] = f;
                break;
            case eParamEQ_Band2_Gain:
                mEqPresets[3] = f;
                break;
            case eParamEQ_Band3_Gain:
                mEqPresets[4] = f;
                break;
            case eParamEQ_Band4_Gain:
                mEqPresets[5] = f;
                break;
            case eParamEQ_Band5_Gain:
                mEqPresets[6] = f;
                break;
            case eParamEQ_Band6_Gain:
                mEqPresets[7] = f;
                break;
            case eParamEQ_Band7_Gain:
                mEqPresets[8] = f;
                break;
            case eParamEQ_Band8_Gain:
                mEqPresets[9] = f;
                break;
            case eParamEQ_Band9_Gain:
                mEqPresets[10] = f;
                break;
            default:
                return false;
        }
        return true;
    }
    
    private void setMalcolmParameter(int moduleID, int paramID, float value,
    boolean store) {
        // The float goes out as its IEEE 754 bit pattern, little-endian: 1.0f has bits 0x3F800000
        // and becomes bytes 00 00 80 3F at offsets 3 to 6. The 7 bytes equal one SetParamValues
        // entry behind a count of 1.
        int iValue = Float.floatToIntBits(value);
        byte[] commandData = new byte[7];
        commandData[0] = 1;
    commandData[1] = (byte)moduleID;
    commandData[2] = (byte)paramID;
    commandData[6] = (byte)(iValue >> 24 & 0xFF);
    commandData[5] = (byte)(iValue >> 16 & 0xFF);
    commandData[4] = (byte)(iValue >> 8 & 0xFF);
    commandData[3] = (byte)(iValue 	& 0xFF);
    
        // The GraphicEQ cache follows local changes only after a read has filled it;
        // syncGraphicEqCache ignores other modules.
        if (mEqPresetsCached)
        {
            syncGraphicEqCache(moduleID, paramID, value);
        }

        sendCommand(18, commandData, commandData.length);

        // With store false the value is sent but no commit is scheduled by this call.
        if (store) {
            commitSettings();
        }
    }
    
    public boolean SetParamValues(etContext context, stParamEx params) {
    	return SetParamValues(context, params, true);
    }

    public boolean SetParamValues(etContext context, stParamEx params,
            boolean store) {

        if (context.compareTo(etContext.eContext_Last) > 0)
            return false;

        int numParams = params.numParam;
        CtUtilityLogger.i(TAG, "numParam :" + numParams);
        int index    = 1;
        // After the count, 6 bytes per entry: module, parameter, then the value's four
        // little-endian bytes; 11 GraphicEQ entries make 1 + 6*11 = 67 bytes. Unlike the get
        // variants, a count of zero is not rejected and sends a one-byte payload.
        byte[] commandData = new byte[1 + (6 * numParams)];
        commandData[0] = (byte) numParams;

        for (int i = 0; i < numParams; ++i)
        {
            float f = params.value[i];
            int iValue = 0;

            iValue = Float.floatToIntBits(f);
            int moduleId = getMalcolmModuleID(params.feature[i]);
            int paramId  = params.param[i].ordinal();

            commandData[index++] = (byte) moduleId;
            commandData[index++] = (byte) paramId;

            commandData[index++] = (byte) (iValue 	  & 0xFF);
            commandData[index++] = (byte) (iValue >> 8  & 0xFF);
            commandData[index++] = (byte) (iValue >> 16 & 0xFF);
            commandData[index++] = (byte) (iValue >> 24 & 0xFF);

            // Only this stParamEx variant keeps mEqPresets in step; the DDD and VIP variants touch
            // no cache.
            if (mEqPresetsCached) {
                syncGraphicEqCache(moduleId, paramId, f);
            }
        }

        sendCommand(18, commandData, commandData.length);

        if (store) {
            commitSettings();
        }

        return true;
    }

    public boolean SetParamValues(etContext context, stParamDDD params) {
        return SetParamValues(context, params, true);
    }

    public boolean SetParamValues(etContext context, stParamDDD params, boolean store) {
        if (context.compareTo(etContext.eContext_Last) > 0)
            return false;

        int numParams = params.numParam;
        CtUtilityLogger.i(TAG, "numParam :" + numParams);
        int index = 1;
        // Same 6-byte entry layout as the stParamEx variant, without any cache update.
        byte[] commandData = new byte[1 + (6 * numParams)];
        commandData[0] = (byte) numParams;

        for (int i = 0; i < numParams; ++i) {

            float f = params.value[i];
            int iValue = Float.floatToIntBits(f);
            byte moduleId = (byte) getMalcolmModuleID(params.feature[i]);
            byte paramId = (byte) params.param[i].ordinal();

            commandData[index++] = moduleId;
            commandData[index++] = paramId;

            commandData[index++] = (byte) (iValue & 0xFF);
            commandData[index++] = (byte) (iValue >> 8 & 0xFF);
            commandData[index++] = (byte) (iValue >> 16 & 0xFF);
            commandData[index++] = (byte) (iValue >> 24 & 0xFF);
        }

        sendCommand(18, commandData, commandData.length);

        if (store) {
            commitSettings();
        }

        return true;
    }
    
    public boolean SetParamValue(etContext context, etFeature feature, etParamVIP param, float f)
    {
        return SetParamValue(context, feature, param, f, true);
    }

    public boolean SetParamValue(etContext context, etFeature feature, etParamVIP param, float f, boolean store)
    {
        if (context.compareTo(etContext.eContext_Last) > 0 || feature.compareTo(etFeature.eFeature_Last) > 0 || param.compareTo(etParamVIP.eParamVIP_Last) > 0)
            return false;

        int moduleID = getMalcolmModuleID(feature);
        setMalcolmParameter(moduleID, param.ordinal(), f, store);

        return true;
    }

    public boolean SetParamValues(etContext context, stParamsVIP params)
    {
        return SetParamValues(context, params, true);
    }

    public boolean SetParamValues(etContext context, stParamsVIP params, boolean store)
    {
        if (context.compareTo(etContext.eContext_Last) > 0)
            return false;

        int numParams = params.numParam;
        CtUtilityLogger.i(TAG, "numParam :" + numParams);
        int index     = 1;
        // Same layout again; mVfxPresets and mMicEqPresets are not updated here and change only
        // from device replies.
        byte[] commandData = new byte[1 + (6 * numParams)];
        commandData[0] = (byte) numParams;

        for (int i = 0; i < numParams; ++i)
        {
            float f = params.value[i];
            int iValue = 0;

            iValue = Float.floatToIntBits(f);
            byte moduleId = (byte) getMalcolmModuleID(params.feature[i]);
            byte paramId  = (byte) params.param[i].ordinal();

            commandData[index++] = moduleId;
            commandData[index++] = paramId;

            commandData[index++] = (byte) (iValue 	  & 0xFF);
            commandData[index++] = (byte) (iValue >> 8  & 0xFF);
            commandData[index++] = (byte) (iValue >> 16 & 0xFF);
            commandData[index++] = (byte) (iValue >> 24 & 0xFF);
        }

        sendCommand(18, commandData, commandData.length);

        if (store) {
            commitSettings();
        }

        return true;
    }

    public boolean SetActivePresetMicEQ(int presetIndex) {

        // The bound is mNumPresetsMicEQ, which is 0 until GetMicEQPresetsList or
        // SetMicEQPresetAmount sets it; the index also selects from MIC_EQ_PRESET_LIST, so it has
        // to stay below that list's 12 entries.
        if (presetIndex < 0 || presetIndex >= mNumPresetsMicEQ) {
            CtUtilityLogger.e(TAG, "SetActivePresetMicEQ(), Invalid MicEQ preset index : "
                    + presetIndex);
            return false;
        }

        CtUtilityLogger.i(TAG, "SetPresetMicEQ: " + presetIndex);
        // Recorded before anything is sent, so it reflects the request rather than a device
        // confirmation.
        mMicEqActivePreset = presetIndex;

        stParamsVIP params = new stParamsVIP(MALCOLM_MICEQPRESETS_NUMPARAM);

        // Column i of the preset resource is the value for MIC_EQ_PARAMS[i]; a missing column
        // reads as 0.
        TypedArray a = mContext.getResources().obtainTypedArray(MIC_EQ_PRESET_LIST[presetIndex]);

        for (int i = 0; i < MALCOLM_MICEQPRESETS_NUMPARAM; i++) {
            params.feature[i] = etFeature.eFeature_Effects_MicEQ;
            params.param[i] = MIC_EQ_PARAMS[i];
            params.value[i] = a.getFloat(i, 0);
        }
        a.recycle();

        // One command 18 batch with store true, so a commit follows when in control; the batch
        // result is not checked.
        SetParamValues(etContext.eContext_Standard, params);

        return true;
    }
    
    public boolean SetActivePresetVoiceFX(int presetIndex){
        
        // The bound is mNumPresetsVFX from GetVoiceFXPresetsList; the index also selects from the
        // 18 entries of VFX_PRESET_LIST.
        if(presetIndex < 0 || presetIndex >= mNumPresetsVFX){
            CtUtilityLogger.e(TAG, "SetPresetVoiceFX(), Invalid VFX preset index : "
                    + presetIndex);
            return false;
        }
        
        CtUtilityLogger.i(TAG, "SetPresetVoiceFX: " + presetIndex);
        mvfxActivePreset = presetIndex;
        
        stParamsVIP params = new stParamsVIP(MALCOLM_VFXPRESETS_NUMPARAM);
        
        // Column i holds the value for VFX_PARAMS[i]; a missing column reads as 0.
        TypedArray a = mContext.getResources().obtainTypedArray(VFX_PRESET_LIST[presetIndex]);
        
        for(int i = 0; i < MALCOLM_VFXPRESETS_NUMPARAM; i++){
            params.feature[i] = etFeature.eFeature_Effects_VoiceFX;
            params.param[i] = VFX_PARAMS[i];
            params.value[i] = a.getFloat(i, 0);
        }
        a.recycle();
        
        SetParamValues(etContext.eContext_Standard, params);
        
        return true;
    }

    public boolean SetActivePresetGraphicEQ(int presetIndex) {
        // Bounded by the fixed length of EQ_PRESET_LIST (10), so no list fetch is needed first.
        if (presetIndex < 0 || presetIndex >= CtSoundCoreManager.EQ_PRESET_LIST.length) {
            CtUtilityLogger.e(TAG, "SetActivePresetGraphicEQ(), Invalid GEQ preset index : "
                    + presetIndex);
            return false;
        }
        mEqActivePreset = presetIndex;

        stParamEx params = new stParamEx(MALCOLM_GEQPRESETS_NUMPARAM);
        TypedArray a = mContext.getResources()
                .obtainTypedArray(CtSoundCoreManager.EQ_PRESET_LIST[presetIndex]);

        for (int i = 0; i < MALCOLM_GEQPRESETS_NUMPARAM; i++) {
            params.feature[i] = etFeature.eFeature_Effects_GraphicEQ;
            params.param[i] = CtSoundCoreManager.EQ_PARAMS[i];
            params.value[i] = a.getFloat(i, 0);
        }
        a.recycle();

        // The stParamEx overload is used, so a filled GraphicEQ cache is updated to the preset
        // values as they are sent.
        SetParamValues(etContext.eContext_Standard, params);

        CtUtilityLogger.i(TAG, "SetActivePresetGraphicEQ()");

        return true;
    }

    /**
     * Reads the same resource as SetActivePresetGraphicEQ but only returns it: no command is sent
     * and mEqActivePreset stays as it is.
     */
    public stParamEx GetFactoryPresetGraphicEQ(int presetIndex) {
        if (presetIndex < 0 || presetIndex >= CtSoundCoreManager.EQ_PRESET_LIST.length) {
            CtUtilityLogger.e(TAG, "SetActivePresetGraphicEQ(), Invalid GEQ preset index : "
                    + presetIndex);
            return null;
        }

        stParamEx params = new stParamEx(MALCOLM_GEQPRESETS_NUMPARAM);
        TypedArray a = mContext.getResources()
                .obtainTypedArray(CtSoundCoreManager.EQ_PRESET_LIST[presetIndex]);

        for (int i = 0; i < MALCOLM_GEQPRESETS_NUMPARAM; i++) {
            params.feature[i] = etFeature.eFeature_Effects_GraphicEQ;
            params.param[i] = CtSoundCoreManager.EQ_PARAMS[i];
            params.value[i] = a.getFloat(i, 0);
        }
        a.recycle();

        return params;
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Profile related functions
    
    public int getNumMalcolmProfile(byte type)
    {
        // Counts come from FeatureManager; load, save and restore use them as the upper bound of
        // the profile index.
        return mFeatureManager.getNumMalcolmProfile(type);
    }

    public stProfileInfo getMalcolmProfileInfo(byte type, int index)
    {
        return mFeatureManager.getMalcolmProfileInfo(type, index);
    }
    
    /**
     * Command 26 with operation 1; the reply's operation byte selects whether the profile ID is
     * checked against the playback or the record list.
     */
    public void getActiveMalcolmProfile(byte type)
    {
        byte[] commandData = new byte[2];
        commandData[0]     = (byte) 1; // operation get
        commandData[1]     = type;

        sendCommand(26, commandData, commandData.length);
    }

    /**
     * The command 30 reply reports the default profile with its operation byte and ID.
     */
    public void getDefaultMalcolmProfile(byte type)
    {
        byte[] commandData = new byte[1];
        commandData[0]     = type;

        sendCommand(30, commandData, 1);
    }

    public void loadMalcolmProfile(byte type, int profileIndex)
    {
        int numProfiles = getNumMalcolmProfile(type);
        // Indices at or above the count are ignored without feedback. Loading uses command 26 with
        // operation 0 and schedules a commit; save and restore use command 28 and schedule none.
        if (profileIndex < numProfiles)
        {
            byte[] commandData = new byte[3];
            commandData[0]     = (byte) 0; // operation set
            commandData[1]     = type;
            commandData[2]     = (byte) profileIndex;

            sendCommand(26, commandData, commandData.length);

            commitSettings();
        }
    }

    /**
     * Command 28 with operation 0; no commit is scheduled.
     */
    public void saveMalcolmProfile(byte type, int profileIndex)
    {
        int numProfiles = getNumMalcolmProfile(type);
        if (profileIndex < numProfiles)
        {
            byte[] commandData = new byte[3];
            commandData[0]     = (byte) 0; // operation set
            commandData[1]     = type;
            commandData[2]     = (byte) profileIndex;

            sendCommand(28, commandData, commandData.length);
        }
    }

    public void restoreMalcolmProfile(byte type, int profileIndex)
    {
        int numProfiles = getNumMalcolmProfile(type);
        if (profileIndex < numProfiles)
        {
            byte[] commandData = new byte[3];
            commandData[0]     = (byte) 1; // operation reset
            commandData[1]     = type;
            commandData[2]     = (byte) profileIndex;

            sendCommand(28, commandData, commandData.length);
        }
    }
    
    /////////////////////////////////////////////////////////////////////////
    // hardware button, LED, jack selector, white noise, battery,
    // speaker configuration control related functions
    public boolean isHardwareButtonSupported()
    {
        return mFeatureManager.mIsHwButtonSupported;
    }

    public long getSupportedHardwareButtons()
    {
        return mFeatureManager.mSupportedHardwareButtonMask;
    }

    public long getSupportedHardwareButtonsStatusSupport()
    {
        return mFeatureManager.mSupportedHardwareButtonStatusSupportMask;    
    }

    /**
     * Command 38 with operation 1; the reply's mask is posted only when its operation byte is 1.
     */
    public boolean getHardwareButtonStates()
    {
        if (mFeatureManager.mIsHwButtonSupported)
        {
            byte[]  commandData = new byte[] {1};
            
            sendCommand(38, commandData, 1);

            return true;
        }

        return false;
    }
    
    public boolean setHardwareButtonState(int id, boolean value)
    {
        if (mFeatureManager.mIsHwButtonSupported)
        {
            CtUtilityLogger.i(TAG, "setHardwareButtonState, id:" + id + " state : " + value);
            
            byte[]  commandData = new byte[] {0, (byte) id, (byte) (value ? 1 : 0)};
            
            sendCommand(38, commandData, 3);
            // A commit is scheduled only for buttons whose bit is clear in the status-support
            // mask: id 3 gives 0x8, and when 0x8 is set in that mask no commit follows.
            if ((getHardwareButtonStatusSupportMask(id) & mFeatureManager.mSupportedHardwareButtonStatusSupportMask) == 0)
            {
                commitSettings();
            }
            
            return true;
        }

        return false;
    }
    
    /**
     * Bits exist only for IDs up to 19; larger IDs give 0, which the caller treats as not
     * status-supported, so they always schedule a commit.
     */
    private int getHardwareButtonStatusSupportMask(int id)
    {
        if (id > 19) {
            return 0;
        }

        return 1 << id;
    }
    
    
    public boolean supportLEDControls()
    {
        return mFeatureManager.mIsLEDControlSupported;
    }

    public long getSupportedLEDControls()
    {
        return mFeatureManager.mSupportedLEDControlMask;
    }

    /**
     * Five bytes: operation 1, then the mask as a little-endian int; mask 0x00000102 becomes 01 02
     * 01 00 00.
     */
    public boolean getLEDControlData(int controlMask)
    {
        if (mFeatureManager.mIsLEDControlSupported)
        {
            byte[]  commandData = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(controlMask).array();
            
            sendCommand(58, commandData, 5);

            return true;
        }

        return false;
    }
    
    /**
     * Nine bytes: operation 0, mask and data, each a little-endian int; a commit is scheduled.
     */
    public boolean setLEDControlData(int controlMask, int data)
    {
        if (mFeatureManager.mIsLEDControlSupported)
        {
            CtUtilityLogger.i(TAG, "setLEDControlState, controlMask:" + controlMask + " data: " + data);
            
            byte[]  commandData = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putInt(controlMask).putInt(data).array();
            
            sendCommand(58, commandData, 9);
            commitSettings();
            
            return true;
        }

        return false;
    }
    
    public boolean supportJackSelectorControl()
    {
        return mFeatureManager.mIsJackSelectorControlSupported;
    }

    /**
     * Returns FeatureManager's list object itself, so changes made by a caller are seen by later
     * callers.
     */
    public ArrayList<Integer> getSupportedJackSelectorControls()
    {
        return mFeatureManager.mSupportedJackSelectorControlList;
    }

    /**
     * Two bytes, operation 1 and the selector index; the reply adds the mic-in boost only for
     * control ID 2.
     */
    public boolean getJackSelectorConfiguration(int jackSelectorIndex)
    {
        if (mFeatureManager.mIsJackSelectorControlSupported)
        {
            byte[]  commandData = new byte[2];
            commandData[0]      = (byte) 1; // operation: get
            commandData[1]      = (byte) jackSelectorIndex;
            
            sendCommand(60, commandData, commandData.length);

            return true;
        }

        return false;
    }

    public boolean setJackSelectorConfiguration(int jackSelectorIndex, int jackSelectorControlId, int micInBoost)
    {
        if (mFeatureManager.mIsJackSelectorControlSupported)
        {
            CtUtilityLogger.i(TAG, "setJackSelectorConfiguration, index:" + jackSelectorIndex + " controlId: " + jackSelectorControlId + "" + micInBoost);
            
            // control id 2 carries the mic-in boost value
            boolean    hasMicInBoost = (jackSelectorControlId == 2) && (micInBoost >= 0);
            byte[]     commandData   = null;
            
            // A negative boost is not sent: the payload falls back to 3 bytes, as for other
            // control IDs.
            if (hasMicInBoost)
            {
                commandData = new byte[4];
            }
            else
            {
                commandData = new byte[3];
            }

            commandData[0] = (byte) 0; // operation: set
            commandData[1] = (byte) jackSelectorIndex;
            commandData[2] = (byte) jackSelectorControlId;

            if (hasMicInBoost)
            {
                commandData[3] = (byte) micInBoost;
            }
            
            sendCommand(60, commandData, commandData.length);
            commitSettings();

            return true;
        }

        return false;
    }
    
    public boolean supportWhiteNoiseControl()
    {
        return  mFeatureManager.mIsWhiteNoiseControlSupported;
    }

    public boolean startWhiteNoiseControl(int channelMask, int duration)
    {
        if (mFeatureManager.mIsWhiteNoiseControlSupported)
        {
            CtUtilityLogger.i(TAG, "mIsWhiteNoiseControlSupported, mask:" + channelMask + " duration: " + duration);

            // Seven bytes: operation 1, the channel mask as a little-endian int and the duration
            // as a little-endian short; only the low 16 bits of the duration survive, so 70000
            // (0x11170) goes out as 0x1170.
            byte[]  commandData = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(channelMask).putShort((short) duration).array();
            
            sendCommand(61, commandData, 7);
            
            return true;
        }

        return false;
    }
    
    /**
     * Operation 2 stops the noise; neither white-noise call schedules a commit.
     */
    public boolean stopWhiteNoiseControl()
    {
        if (mFeatureManager.mIsWhiteNoiseControlSupported)
        {
            byte[]  commandData = new byte[] {2};
            
            sendCommand(61, commandData, 1);

            return true;
        }

        return false;
    }
    
    
    public boolean supportBatteryControl()
    {
        return mFeatureManager.mIsBatteryControlSupported;
    }

    public stBatteryControl getBatteryControl()
    {
        return mFeatureManager.mBatteryControl;
    }

    /**
     * Command 39 with operation 1; a reply with operation 1 posts the level from byte 4.
     */
    public boolean getBatteryLevel()
    {
        if (mFeatureManager.mIsBatteryControlSupported)
        {
            byte[]  commandData = new byte[] {1};
            
            sendCommand(39, commandData, 1);

            return true;
        }

        return false;
    }
    
    /**
     * Command 40 with operation 1; a reply with operation 1 posts a 32-bit status mask.
     */
    public boolean getBatteryStatus()
    {
        if (mFeatureManager.mIsBatteryControlSupported)
        {
            byte[]  commandData = new byte[] {1};
            
            sendCommand(40, commandData, 1);

            return true;
        }

        return false;
    }
    
    
    public boolean supportSpeakerConfiguration()
    {
        return mFeatureManager.mIsSpeakerConfigurationSupported;
    }

    public long getSupportedSpeakerConfiguration()
    {
        return mFeatureManager.mSupportedSpeakerConfigurationMask;
    }

    /**
     * Operation 2 asks which configurations are supported; a differing reply replaces
     * FeatureManager's supported mask and posts SPEAKER_CONFIGURATION_CHANGED. Sent without
     * checking the support flag and always returns true.
     */
    public boolean getSpeakerConfigurationSupport()
    {
        byte[]  commandData = new byte[] {2};
        
        sendCommand(41, commandData, 1);

        return true;
    }
    
    /**
     * Operation 1 reads the current configuration; also sent without checking support.
     */
    public boolean getSpeakerConfiguration()
    {
        byte[]  commandData = new byte[] {1};
        
        sendCommand(41, commandData, 1);

        return true;
    }
    
    /**
     * Five bytes: operation 0 and the mask as a little-endian int; a commit is scheduled.
     */
    public boolean setSpeakerConfiguration(int speakerConfigurationMask)
    {
        if (mFeatureManager.mIsSpeakerConfigurationSupported)
        {
            CtUtilityLogger.i(TAG, "setSpeakerConfiguration, speakerConfigurationMask:" + speakerConfigurationMask);
            
            byte[]  commandData = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putInt(speakerConfigurationMask).array();

            sendCommand(41, commandData, 5);
            commitSettings();

            return true;
        }

        return false;
    }
    
    
    /////////////////////////////////////////////////////////////////////////
    // mixer / audio level and mute control related functions
    public boolean supportMixerControl()
    {
        return mFeatureManager.mIsMixerControlSupported;
    }

    /**
     * Gets all audio controls of the device.
     *
     * @return an ArrayList of stAudioControl objects, or null
     * if the device features have not been queried
     */
    public ArrayList<stAudioControl> getAllAudioControls()
    {
        // Returns FeatureManager's list itself once features are queried, null before that.
        if (isAudioControlReady())
        {
            return mFeatureManager.mAudioControlList;
        }
        return null;
    }

    /**
     * Operation 1 and the control index; always true because it only queues the request.
     */
    public boolean getAudioLevel(byte index)
    {
        byte OPERATION_GET = (byte) 1;
        byte[]  commandData = new byte[] {OPERATION_GET, index};
        sendCommand(35, commandData, commandData.length);
        return true;
    }

    /**
     * Requests the audio level of the given control channel.
     *
     * @return true
     */
    public boolean getAudioLevel(byte index, byte channel)
    {
        CtUtilityLogger.d(TAG, "getAudioLevel() index:  channel: " + channel);
        byte OPERATION_GET = (byte) 1;
        byte[]  commandData = new byte[] {OPERATION_GET, index, channel};
        sendCommand(35, commandData, commandData.length);
        return true;
    }

    public boolean setAudioLevel(byte id, short level)
    {
        boolean bSuccess = false;
        ArrayList<stAudioControl> audioControls = mFeatureManager.mAudioControlList;
        // The byte ID doubles as the index into mAudioControlList, so a negative byte fails.
        // dB-level controls skip the range test, others must lie within min and max; otherwise
        // nothing is sent and false is returned.
        if (audioControls != null && id >=0 && id < mFeatureManager.mAudioControlList.size()) {
            stAudioControl audioControl = mFeatureManager.mAudioControlList.get(id);
            if (audioControl.isDBLevel() || (level >= audioControl.getMinLevel() && level <= audioControl.getMaxLevel()))
            {
        byte OPERATION_SET = (byte) 0;
                // The level goes out as a little-endian short: -1 becomes FF FF, 300 becomes 2C
                // 01.
                byte[] commandData = new byte[4];
        commandData[0] = OPERATION_SET;
                commandData[1] = id;
        commandData[2] = (byte)(level & 0xFF);
        commandData[3] = (byte)((level >> 8) & 0xFF);

        sendCommand(35, commandData, commandData.length);
        commitSettings();
        bSuccess = true;
            }
        }
        return bSuccess;
    }

    /**
     * Same rules as the two-argument form, with the channel as a fifth byte; the command 35 reply
     * carries a channel only when its payload length is 4.
     */
    public boolean setAudioLevel(byte id, short level, byte channel)
    {
        boolean bSuccess = false;
        ArrayList<stAudioControl> audioControls = mFeatureManager.mAudioControlList;
        if (audioControls != null && id >= 0 && id < mFeatureManager.mAudioControlList.size()) {
            stAudioControl audioControl = mFeatureManager.mAudioControlList.get(id);
            if (audioControl.isDBLevel() || (level >= audioControl.getMinLevel() && level <= audioControl.getMaxLevel()))
            {
        byte OPERATION_SET = (byte) 0;
                byte[] commandData = new byte[5];
        commandData[0] = OPERATION_SET;
                commandData[1] = id;
        commandData[2] = (byte) (level & 0xFF);
        commandData[3] = (byte) ((level >> 8) & 0xFF);
                commandData[4] = channel;

        sendCommand(35, commandData, commandData.length);
        commitSettings();
        bSuccess = true;
            }
        }
        return bSuccess;
    }

    /**
     * Operation 1 and the control ID; the reply posts bit 0 of its second payload byte as the mute
     * state.
     */
    public void getAudioMute(byte id)
    {
        CtUtilityLogger.i(TAG, "getAudioMute, id: " + id);

        byte OPERATION_GET = (byte) 1;
        byte[]  commandData = new byte[2];
        commandData[0]      = OPERATION_GET;
        commandData[1]      = id;

        sendCommand(36, commandData, commandData.length);
    }

    /**
     * Three bytes; no check against the audio control list, and a commit is always scheduled.
     */
    public void setAudioMute(byte id, boolean state)
    {
        CtUtilityLogger.i(TAG, "setAudioMute, id: " + id + " state: " + state);

        byte[]  commandData = new byte[] {0, id, (byte) (state ? 1 : 0)};

        sendCommand(36, commandData, 3);
        commitSettings();
    }

    public boolean isInControl()
    {
        return mIsInControl;
    }

    /**
     * The same flag isDeviceReady reads, without the active-device check.
     */
    public boolean isAudioControlReady()
    {
        return mFeatureManager.mFeatureQueried;
    }

    /////////////////////////////////////////////////////////////////////////
    // Speaker Model Selection / Speaker Preset Selection control related functions

    public boolean supportSpeakerModelSelectionControl()
    {
        return mFeatureManager.mIsSpeakerModelSelectionControlSupported;
    }

    /**
     * Pairs entry i of the index array with entry i of the name array; a missing integer reads as
     * -1. The list comes from app resources only, not from the device.
     */
    public ArrayList<stSpeakerModel> speakerModelList()

    {
        ArrayList<stSpeakerModel> liSpeakerModel = new ArrayList<stSpeakerModel>();

        TypedArray modelIndexes = mContext.getResources().obtainTypedArray(R.array.speaker_model_indexes);
        TypedArray modelNames   = mContext.getResources().obtainTypedArray(R.array.speaker_model_names);

        for (int i = 0; i < modelIndexes.length(); ++i)
        {
            short modelIndex = (short) modelIndexes.getInteger(i,-1);
            String modelName  = modelNames.getString(i);

            liSpeakerModel.add(new stSpeakerModel(modelIndex, modelName));
        }

        modelIndexes.recycle();
        modelNames.recycle();

        return liSpeakerModel;
    }

    public boolean getSpeakerModel()
    {
        if (mFeatureManager.mIsSpeakerModelSelectionControlSupported)
        {
            byte[]  commandData = new byte[] {1};
            
            sendCommand(42, commandData, 1);

            return true;
        }

        return false;
    }

    public boolean setSpeakerModel(short spkModelId)
    {
        CtUtilityLogger.i(TAG, "setSpeakerModel, mIsSpeakerModelSelectionControlSupported:" + mFeatureManager.mIsSpeakerModelSelectionControlSupported);
        if (mFeatureManager.mIsSpeakerModelSelectionControlSupported)
        {
            CtUtilityLogger.i(TAG, "setSpeakerModel, spkModelId:" + spkModelId);
            
            // Three bytes: operation 0, then the model ID as a little-endian short.
            byte[]  commandData = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putShort(spkModelId).array();
            
            sendCommand(42, commandData, 3);
            commitSettings();
        
            return true;
        }

        return false;
    }

    public boolean supportSpeakerPresetSelectionControl()
    {
        return mFeatureManager.mIsSpeakerPresetSelectionControlSupported;
    }

    public ArrayList<stSpeakerPreset>   speakerPresetList()
    {
        ArrayList<stSpeakerPreset> liSpeakerPreset = new ArrayList<stSpeakerPreset>();

        TypedArray presetIndexes = mContext.getResources().obtainTypedArray(R.array.speaker_preset_indexes);
        TypedArray presetNames   = mContext.getResources().obtainTypedArray(R.array.speaker_preset_names);


        for (int i = 0; i < presetIndexes.length(); ++i)
        {
            short presetIndex = (short) presetIndexes.getInteger(i,-1);

            // Only app presets whose index the device reported in its last command 43 operation 2
            // reply are returned; before such a reply the list is empty.
            if (mSpeakerPresetList.contains(presetIndex))
            {
                liSpeakerPreset.add(new stSpeakerPreset(presetIndex, presetNames.getString(i)));
            }
        }

        presetIndexes.recycle();
        presetNames.recycle();

        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Num of speaker presets (device) :" + mSpeakerPresetList.size());
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Num of speaker presets (app) :" + liSpeakerPreset.size());

        return liSpeakerPreset;
    }

    /**
     * Operation 2 asks for the device's preset list; the reply refills mSpeakerPresetList and
     * posts SPEAKER_PRESET_SUPPORT_CHANGED. Sent without checking the support flag.
     */
    public boolean getSpeakerPresetSupport()
    {
        byte[]  commandData = new byte[] {2};

        sendCommand(43, commandData, 1);
        return true;
    }

    public boolean getSpeakerPreset()
    {
        if (mFeatureManager.mIsSpeakerPresetSelectionControlSupported)
        {
            byte[]  commandData = new byte[] {1};
            
            sendCommand(43, commandData, 1);

            return true;
        }

        return false;
    }

    public boolean setSpeakerPreset(short spkPresetIndex)
    {
        CtUtilityLogger.i(TAG, "setSpeakerPreset(), mIsSpeakerPresetSelectionControlSupported:" + mFeatureManager.mIsSpeakerPresetSelectionControlSupported);

        if (mFeatureManager.mIsSpeakerPresetSelectionControlSupported)
        {
            CtUtilityLogger.i(TAG, "setSpeakerPreset(), spkPresetIndex:" + spkPresetIndex);
            
            // Three bytes: operation 0, then the preset index as a little-endian short.
            byte[]  commandData = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putShort(spkPresetIndex).array();
            
            sendCommand(43, commandData, 3);
            commitSettings();
        
            return true;
        }

        return false;
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Features
    public boolean supportMalcolmEffects()
    {
        // These getters read flags FeatureManager fills during the feature query; before it they
        // hold whatever FeatureManager starts with.
        return mFeatureManager.mIsMalcolmEfxSupported;
    }
    
    public boolean supportHardwareControl()
    {
        return mFeatureManager.mIsHwCtrlSupported;
    }

    public boolean supportAdvancedControl()
    {
        return mFeatureManager.mIsAdvCtrlSupported;
    }

    public boolean supportFeatureControl()
    {
        return mFeatureManager.mIsFeatureCtrlSupported;
    }

    /////////////////////////////////////////////////////////////////////////
    // Bluetooth auto connect related functions
    public boolean supportBluetoothAutoConnect()
    {
        return mFeatureManager.mIsBTAutoConnectSupported;
    }

    public boolean supportRoomCalibration()
    {
        return mFeatureManager.mIsRoomCalibrationSupported;
    }

    public boolean supportBluetoothModularSystemSetup()
    {
        return mFeatureManager.mIsBTModularSystemSetupSupported;
    }

    public boolean supportI2CPassthrough()
    {
        return mFeatureManager.mIsI2CPassthroughSupported;
    }

    /**
     * The command 49 reply posts byte 3 as the state.
     */
    public boolean getBluetoothAutoConnectState()
    {
        if (supportBluetoothAutoConnect())
        {
            byte[] commandData = new byte[] {1};
            
            sendCommand(49, commandData, 1);

            return true;
        }

        return false;
    }

    /**
     * Operation 0 with 1 or 0; a commit is scheduled only when the feature is supported.
     */
    public void setBluetoothAutoConnectState(boolean enabled)
    {
        if (supportBluetoothAutoConnect())
        {
            byte[] commandData = new byte[] {0, (byte) (enabled ? 1 : 0)};
            sendCommand(49, commandData, 2);
            commitSettings();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Feature control

    public stFeatureControl     getFeatureControl()
    {
        return mFeatureManager.mFeatureControl;
    }

    /**
     * Both queries need FeatureManager's feature control object; operation 1 asks for status and 5
     * for availability, and the command 57 reply accepts either and posts its 32-bit mask.
     */
    public boolean queryFeatureControlStatus()
    {
        if (mFeatureManager.mFeatureControl != null)
        {
            byte[] commandData = new byte[] {1};
            sendCommand(57, commandData, 1);
            return true;
        }
        return false;
    }

    public boolean queryFeatureControlAvailability()
    {
        if (mFeatureManager.mFeatureControl != null)
        {
            byte[] commandData = new byte[] {5};
            sendCommand(57, commandData, 1);
            return true;
        }
        return false;
    }

    /**
     * Passes command flag 1 instead of the default 3 to CommandSender; no feature-control check
     * and no commit.
     */
    public boolean restoreDefault()
    {
        byte[] commandData = new byte[3];
        commandData[0]     = (byte) 0; // operation: set
        commandData[1]     = (byte) stFeatureControl.Feature.RESTORE_DEFAULT.ordinal();
        commandData[2]     = (byte) 0x1;
        sendCommand(57, commandData, commandData.length, 1);
        return true;
    }

    /**
     * The feature's ordinal is the feature byte, so the order of stFeatureControl.Feature must
     * match the device's numbering; a commit is scheduled.
     */
    public boolean setFeatureControlStatus(stFeatureControl.Feature feature, boolean enable)
    {
        byte[] commandData = new byte[3];
        commandData[0]     = (byte) 0; // operation: set
        commandData[1]     = (byte) feature.ordinal();
        commandData[2]     = (byte) ((enable == true) ? 0x1: 0x0);
        sendCommand(57, commandData, commandData.length);
        commitSettings();
        return true;
    }

    /////////////////////////////////////////////////////////////////////////
    // Room Calibration related functions
    public void initRoomCalibration() {
        // The first call sends command 50 (setup info) and command 54 with operation 2 (preset
        // table); completion is posted from processResponse once the table, and names when
        // supported, are in. Calls before completion send the queries again; later calls post
        // completion at once.
        if (mFeatureManager.mIsRoomCalibrationSupported) {
            if (!mCalibrationIsInit) {

                sendCommand(50, null, 0);
                queryPresetsInfo();
            } 
            else {
                giveNotification(EVENT.INIT_ROOM_CALIBRATION_COMPLETE);
            }
        } 
        else {
            CtUtilityLogger.e(TAG, "Room Calibration feature not supported.");
        }
    }

    private void queryPresetsInfo() {
        sendCommand(54, new byte[] {2}, 1);
    }

    public void startRoomCalibrationSweepTone(int speakerIndex) {
        byte OPERATION_SWEEPTONE_START = (byte) 1;
        // Two bytes, operation 1 to start or 2 to stop and the speaker index; the command 51 reply
        // posts the state and channel.
        sendCommand(51, new byte[] {
                OPERATION_SWEEPTONE_START, (byte) speakerIndex       }, 2);
    }

    public void stopRoomCalibrationSweepTone(int speakerIndex) {
        byte OPERATION_SWEEPTONE_STOP = (byte) 2;
        sendCommand(51, new byte[] {
                OPERATION_SWEEPTONE_STOP, (byte) speakerIndex }, 2);
    }

    /**
     * A preset index of -1 is sent as the byte 0xFF.
     */
    public void setRoomCalibrationCoefficient(int speakerIndex, byte[] coefficient) {
        setRoomCalibrationCoefficient(speakerIndex, -1, coefficient);
    }

    public void setRoomCalibrationCoefficient(int speakerIndex, int presetIndex, byte[] coefficient) {
        if (coefficient != null) {
            // The clone is what the later chunked upload sends, so changing the caller's array
            // afterwards does not affect it.
            mCalibrationOperation = 0; // operation: set
            mCalibrationCoeffient = coefficient.clone();

            int coeffSize = coefficient.length;
            // Each data packet carries at most mMaxPayLoadSize - 3 bytes, leaving room for its
            // 3-byte header. With the default 16 that is 13: 100 bytes give ceil(100/13) = 8
            // packets of size 13; 10 bytes give 1 packet of size 10.
            int numPackets = (int) Math.ceil((double) coeffSize / (mMaxPayLoadSize - 3));
            int packetSize = (numPackets > 1) ? (mMaxPayLoadSize - 3) : coeffSize;

            // Header: operation, total size (16-bit LE), packet count (16-bit LE), packet size,
            // speaker index, preset index, checksum over the whole coefficient. Only the header
            // goes now; the data follows when the device acknowledges command 52 with status 0.
            byte[] commandData = new byte[9];

            commandData[0] = (byte) mCalibrationOperation;
            commandData[1] = (byte) (coeffSize & 0xFF);
            commandData[2] = (byte) ((coeffSize >> 8) & 0xFF);
            commandData[3] = (byte) (numPackets & 0xFF);
            commandData[4] = (byte) ((numPackets >> 8) & 0xFF);
            commandData[5] = (byte) packetSize;
            commandData[6] = (byte) speakerIndex;
            commandData[7] = (byte) presetIndex;
            commandData[8] = CtUtilityChecksum.simpleChecksum(coefficient);

            sendCommand(52, commandData, commandData.length);
        } else {
            // A null coefficient sends nothing and drops any coefficient still waiting for its
            // acknowledge.
            mCalibrationOperation = -1;
            mCalibrationCoeffient = null;
        }
    }

    /**
     * Runs on the command 52 acknowledge. For 100 bytes with chunks of 13 it sends packets 0 to 7,
     * the last holding 100 - 7*13 = 9 bytes, then commits and clears the copy so a repeated
     * acknowledge sends nothing.
     */
    void setRoomCalibrationCoefficientPacket() {
        if (mCalibrationCoeffient != null) {
            int maxPacketSize = mMaxPayLoadSize - 3; // as announced by setRoomCalibrationCoefficient
            for (int index = 0; index * maxPacketSize < mCalibrationCoeffient.length; index++) {
                int packetSize = Math.min(maxPacketSize, mCalibrationCoeffient.length - index * maxPacketSize);
                byte[] commandData = new byte[packetSize + 3];

                commandData[0] = (byte) (index & 0xFF); // packet index minLo
                commandData[1] = (byte) ((index >> 8) & 0xFF); // packet index minHi
                commandData[2] = (byte) packetSize;

                System.arraycopy(mCalibrationCoeffient, index * maxPacketSize, commandData, 3, packetSize);

                sendCommand(53, commandData, commandData.length);
            }

            commitSettingsToDevice();

            mCalibrationCoeffient = null; // reset global (temporary) coeffient
        }
    }

    public void getRoomCalibrationCoefficient(int speakerIndex) {
        getRoomCalibrationCoefficient(speakerIndex, -1);
    }

    public void getRoomCalibrationCoefficient(int speakerIndex, int presetIndex) {
        // The capability comes from the command 50 reply. The device answers with operation 1 and
        // a packet count, upon which an empty command 53 requests the data; each data packet is
        // posted to observers as it arrives.
        if (mCalibrationSetupParam.supportGetCoefficient()) {
            mCalibrationOperation = 1; // operation: get
            sendCommand(52, new byte[] {
                (byte) mCalibrationOperation, (byte) speakerIndex, (byte) presetIndex }, 3);
        } else {
            CtUtilityLogger.e(TAG,
                    "Get room calibration coefficient operation not supported for this device.");
        }
    }

    private void getRoomCalibrationCoefficientPacket() {
        sendCommand(53, null, 0);
    }

    public int getRoomCalibrationNumPresets() {
        return mCalibrationNumPresets;
    }

    public stRoomCalibrationInfo getRoomCalibrationSetupParam() {
        return mCalibrationSetupParam;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the last preset table received.
     */
    public stRoomCalibrationPresetInfo getRoomCalibrationPresetInfo(int index) {
        return mCalibrationPresets.get(index);
    }

    // Internal function ------------------------------------------------
    private void getRoomCalibrationPresetName(int presetIndex) {
        byte OPERATION_POLL = (byte) 1;
        sendCommand(56, new byte[] {
                OPERATION_POLL, (byte) presetIndex }, 2);
    }

    public void setRoomCalibrationPresetName(int presetIndex, String name) {
        // Empty names and indices outside the known preset count are ignored without feedback.
        if ((name.length() > 0) && (presetIndex >= 0 && presetIndex < mCalibrationNumPresets)) {
            try {
                byte[] nameBytes = name.getBytes("UTF-16LE");
                // Six header bytes, then the UTF-16LE name: operation 0, preset index, a zero
                // byte, the byte length as a 16-bit LE value, another zero byte. "Hall" encodes to
                // 8 bytes, giving a 14-byte payload with bytes 3 and 4 equal to 08 00.
                byte[] commandData = new byte[nameBytes.length + 6];

                commandData[0] = (byte) 0; // operation: set
                commandData[1] = (byte) presetIndex;
                commandData[2] = (byte) 0;
                commandData[3] = (byte) (nameBytes.length & 0xFF);
                commandData[4] = (byte) ((nameBytes.length >> 8) & 0xFF);
                commandData[5] = (byte) 0;

                System.arraycopy(nameBytes, 0, commandData, 6, nameBytes.length);

                sendCommand(56, commandData, commandData.length);

                commitSettingsToDevice();
                
                // cache user defined name to avoid polling get ...
                mCalibrationPresets.get(presetIndex).setName(name);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Commits at once through commitSettingsToDevice instead of the delayed commit.
     */
    public void setRoomCalibrationPreset(int presetIndex) {
        byte OPERATION_SET = (byte) 0;
        sendCommand(54, new byte[] {
                OPERATION_SET, (byte) presetIndex }, 2);
        
        commitSettingsToDevice();
    }

    /**
     * Operation 1; the reply posts the active preset index from byte 4.
     */
    public void getActiveRoomCalibrationPreset() {
        sendCommand(54, new byte[] {1}, 1);
    }

    /////////////////////////////////////////////////////////////////////////
    // Modular System Setup related functions
    public void initModularSystemSetup() {
        // Nothing happens when the feature is unsupported. The first call sends command 66, whose
        // reply sets mIsMssUIAckSupported, marks init done and posts completion; later calls post
        // the event directly.
        if (mFeatureManager.mIsBTModularSystemSetupSupported) {
            if (!mModularSystemSetupIsInit)
                queryMSSSubFeatures();
            else {
                giveNotification(EVENT.INIT_MODULAR_SYSTEM_SETUP_COMPLETE);

            }
        }
    }

    private void queryMSSSubFeatures() {
        sendCommand(66, null, 0);
    }

    /**
     * The command 65 reply posts status fields; its client type is read only when the payload
     * length exceeds 14, else -1 is posted.
     */
    public void queryMSSDeviceStatus() {
        sendCommand(65, null, 0);
    }

    public boolean supportMSS_UIAckSupported() {
        return mIsMssUIAckSupported;
    }

    /**
     * Two bytes, 0 and the role; the command 68 reply carries role, a 16-bit ID, an 8-byte address
     * and a 3-byte address.
     */
    public void queryMSSDeviceAddress(int deviceRole) {
        sendCommand(68, new byte[] { 0x00, (byte) deviceRole }, 2);
    }

    public void startMSSAppsLinking() {
        sendCommand(69, null, 0);
    }

    public void searchMSSMUDevices(int deviceRole) {
        searchMSSMUDevices(deviceRole, 0, 0);
    }

    /**
     * 13 bytes: role, address as a little-endian long, length as a little-endian int; the
     * one-argument form sends zero for both.
     */
    public void searchMSSMUDevices(int deviceRole, long address, int length) {
        sendCommand(70, ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).put((byte) deviceRole).putLong(address).putInt(length).array(), 13);
    }

    public void configureMSSDevice(int deviceRole, int deviceId, long address, int length) {
        // 15 bytes: role, 16-bit device ID, address and length, all little-endian; sent with
        // command flag 2 instead of the default 3.
        sendCommand(71, ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).put((byte) deviceRole).putShort((short) deviceId).putLong(address).putInt(length).array(), 15, 2);
    }

    public void setMSSUIAcknowledgement(int deviceRole, int deviceId, int ackType, long address, int length) {
        // Also 15 bytes, but the device ID and ackType take one byte each, so IDs above 255 keep
        // only their low byte here while configureMSSDevice keeps 16 bits.
        sendCommand(72, ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).put((byte) deviceRole).put((byte) deviceId).put((byte) ackType).putLong(address).putInt(length).array(), 15);
    }

    public void stopMSSAppsLinking() {
        sendCommand(73, null, 0);
    }

    /**
     * The flag keeps only its low byte; the party-mode toggle below is built the same way with
     * command 75.
     */
    public void toggleMSSLinkOffMode(int enabled) {
        sendCommand(74, new byte[] { (byte) enabled }, 1);
    }

    public void toggleMSSLinkPartyMode(int enabled) {
        sendCommand(75, new byte[] { (byte) enabled }, 1);
    }

    public void resetMSSConfiguration() {
        sendCommand(76, null, 0);
    }

    /**
     * Three bytes: 0, the role and the mute value.
     */
    public void muteMSSDevice(int deviceRole, int mute) {
        sendCommand(77, new byte[] {
                0x00, (byte) deviceRole, (byte) mute }, 3);
    }

    /**
     * Requests a data store entry from the device.
     * @param index - data store index.
     */ 
    public void getDataStore(short index) {
        // The index keeps only its low byte; the command 81 reply decodes index 1 as a UUID and 2
        // as a 16-bit value.
        byte OPERATION_POLL = (byte) 1;
        sendCommand(81, new byte[] { OPERATION_POLL, (byte) index }, 2);
    }

    public void setDataStore(short index, UUID uuidData) {
        // index 1 holds the profile UUID
        if (index == 1) {
            // For index 1 an unchanged UUID sends nothing and schedules no commit; a changed one
            // updates the cache first. Other indices are always sent.
            if (mProfileGUID.equals(uuidData)) {
                // no need to update
                return;
            }
            mProfileGUID = uuidData; // update with the latest global cached
        }

        CtUtilityLogger.i(TAG, "setDataStore, index:" + index);
        CtUtilityLogger.i(TAG, "setDataStore, uuidData:" + uuidData.toString());

        long MSBValue = uuidData.getMostSignificantBits();
        long LSBValue = uuidData.getLeastSignificantBits();

        // 20 bytes: a 4-byte header (operation, option, index, size 16) and the UUID.
        // ByteBuffer.wrap defaults to big-endian, so the most significant bits go first; the reply
        // reads two big-endian longs from bytes 7 and 15, the same payload offsets 4 and 12 after
        // the 3-byte packet header.
        byte[] uuidArray = new byte[20];
        ByteBuffer buffer = ByteBuffer.wrap(uuidArray);

        buffer.put((byte) 0);   // operation: SET
        buffer.put((byte) 0);   // option:    None
        buffer.put((byte) index);
        buffer.put((byte) 16);  // data size: 16 for UUID

        buffer.putLong(MSBValue);
        buffer.putLong(LSBValue);

        // array() returns the wrapped array itself, so the bytes written above are what is sent.
        uuidArray = buffer.array();

        sendCommand(81, uuidArray, uuidArray.length);
        commitSettings();
    }

    public void setDataStore(short index, short shortData) {
        CtUtilityLogger.i(TAG, "setDataStore, index:" + index);
        CtUtilityLogger.i(TAG, "setDataStore, shortData:" + shortData);
        
        // Six bytes, little-endian unlike the UUID form: 0, 0, index, size 2, then the value, so
        // 0x0102 ends as 02 01. The index 2 reply is read back low byte first from bytes 7 and 8.
        byte[] commandData = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).put((byte) 0).put((byte) index).put((byte) 2).putShort(shortData).array();

        sendCommand(81, commandData, 6);
        commitSettings();
    }

    /**
     * Same two-byte body the device's acknowledges carry (command, status), sent as command 2;
     * used to answer the device's command 73.
     */
    private void sendAcknowledge(int command, int response) {
        byte[] commandData = new byte[2];
        commandData[0]     = (byte) command;
        commandData[1]     = (byte) response;
        sendCommand(2, commandData, commandData.length);
    }

    /**
     * Marks this Observable as changed before notifying the observers.
     */
    @Override
    public void notifyObservers(Object data) {
        // java.util.Observable notifies only when marked changed, so every call here reaches the
        // observers.
        setChanged();
        super.notifyObservers(data);
    }

    @Override
    public void addObserver(Observer observer) {
        // The receiver is registered when the count reaches one while a context exists; an
        // observer added before init does not register it, and later additions do not retry while
        // others remain.
        super.addObserver(observer);
        if (countObservers() == 1 && mContext != null && !mTimeoutReceiverIsActive) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.central.aidlservice.BROADCAST_CALLBACK");
            mContext.registerReceiver(mTimeoutReceiver, intentFilter);
            mTimeoutReceiverIsActive = true;
        }
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        // Unregisters when the last observer leaves, mirroring addObserver.
        super.deleteObserver(observer);
        if (countObservers() == 0 && mContext != null && mTimeoutReceiverIsActive) {
            mContext.unregisterReceiver(mTimeoutReceiver);
            mTimeoutReceiverIsActive = false;
        }
    }

    /**
     * Posts a device manager event to the notification handler.
     * 
     * @param event
     *            the device manager event
     * @param args
     *            arguments of the event
     */
    void giveNotification(CtBluetoothDeviceManagerEvents event, Object[] args) {
        // Posts message 2 carrying the wrapper; sendMessage only queues it, so the caller
        // continues before the handler runs.
        CtBluetoothDeviceManagerCallbackWrapper callback = new CtBluetoothDeviceManagerCallbackWrapper(event, args);

        Message msg = Message.obtain(mNotificationHandler, 2, callback);

        mNotificationHandler.sendMessage(msg);
    }

    void giveNotification(EVENT event) {
        // Message 3 carries the EVENT and is likewise only queued.
        Message msg = Message.obtain(mNotificationHandler, 3, event);

        mNotificationHandler.sendMessage(msg);
    }

    /**
     * Matches the cached MicEQ values against the factory MicEQ presets.
     */
    void handleCurrentActiveMicEQPreset() {

        handleCurrentActiveMicEQPreset(mMicEqPresets);
    }

    private void handleCurrentActiveMicEQPreset(float[] values) {

        if (values.length != MALCOLM_MICEQPRESETS_NUMPARAM) {
            CtUtilityLogger.e(TAG, "handleCurrentActiveMicEQPreset(), mismatch number of miceq parameters");
            return;
        }

        // Presets are tried in list order and the first whose columns all equal the cached values
        // wins. Exact float equality is used, so any bit difference is a mismatch. On a match the
        // index is stored and MIC_EQ_PRESET_READY posted; with no match the old index stays and
        // nothing is posted.
        for (int i = 0; i < MIC_EQ_PRESET_LIST.length; i++) {

            int index = 0;
            for (; index < values.length; index++) {

                // The resource is reopened for each column compared; a column missing from the
                // resource reads as 0.
                TypedArray a = mContext.getResources().obtainTypedArray(MIC_EQ_PRESET_LIST[i]);
                if (a.getFloat(index, 0) != values[index]) {
                    a.recycle();
                    break;
                }
                a.recycle();
            }

            if (index == MALCOLM_MICEQPRESETS_NUMPARAM) {
                CtUtilityLogger.i(TAG, "handleCurrentActiveMicEQPreset(), MicEQ Preset : " + i);
                mMicEqActivePreset = i;
                giveNotification(EVENT.MIC_EQ_PRESET_READY);
                break;
            }
        }
    }

    void handleCurrentActiveVFXPreset() {

        handleCurrentActiveVFXPreset(mVfxPresets);
    }

    private void handleCurrentActiveVFXPreset(float[] values) {

        if (values.length != MALCOLM_VFXPRESETS_NUMPARAM) {
            CtUtilityLogger.e(TAG, "handleCurrentActiveVFXPreset(), mismatch"
                    + " number of vfx parameters");
            return;
        }

        // Same search over the 18 VoiceFX presets; VFX_PRESET_READY is posted only on a match.
        for (int i = 0; i < VFX_PRESET_LIST.length; i++) {

            int j = 0;
            for (; j < values.length; j++) {

                TypedArray a = mContext.getResources().obtainTypedArray(VFX_PRESET_LIST[i]);
                if (a.getFloat(j, 0) != values[j]) {
                    a.recycle();
                    break;
                }
                a.recycle();
            }

            if (j == MALCOLM_VFXPRESETS_NUMPARAM) {
                CtUtilityLogger.i(TAG, "handleCurrentActiveVFXPreset(), VoiceFX Preset : " + i);
                mvfxActivePreset = i;
                giveNotification(EVENT.VFX_PRESET_READY);
                break;
            }
        }
    }

    void handleCurrentActiveGEQPreset() {
        
        handleCurrentActiveGEQPreset(mEqPresets);
    }
    
    private void handleCurrentActiveGEQPreset(float[] values) {

        CtUtilityLogger.i(TAG, "handleCurrentActiveGEQPreset()");

        if (values.length != MALCOLM_GEQPRESETS_NUMPARAM) {
            CtUtilityLogger.e(TAG, "handleCurrentActiveGEQPreset(), mismatch"
                    + " number of geq parameters");
            return;
        }

        // The previous index is kept so EQ_PRESET_UPDATED is posted only on a real change. If all
        // 11 cached values equal preset 3 the index becomes 3, and if it already was 3 nothing is
        // posted; values matching no preset give -1.
        int previousPresetIndex = mEqActivePreset;

        int i = 0;
        for (; i < EQ_PRESET_LIST.length; i++) {

            int j = 0;
            for (; j < values.length; j++) {

                TypedArray a = mContext.getResources().obtainTypedArray(EQ_PRESET_LIST[i]);

                CtUtilityLogger.i(TAG, "[Preset:" + i + "][Param:" + j + "] "
                        + "Compare " + a.getFloat(j, 0) + ", " + values[j]);
                if (a.getFloat(j, 0) != values[j]) {
                    a.recycle();
                    break;
                }
                a.recycle();
            }

            if (j == CtSoundCoreManager.MALCOLM_GEQPRESETS_NUMPARAM) {
                CtUtilityLogger.i(TAG, "handleCurrentActiveGEQPreset(), GraphicEQ Preset : " + i);
                mEqActivePreset = i;
                break;
            }
        }

        // The outer loop finished without a break, so no preset matched.
        if (i == EQ_PRESET_LIST.length) {
            CtUtilityLogger.i(TAG, "handleCurrentActiveGEQPreset(), GraphicEQ Preset : Custom");
            mEqActivePreset = -1; // custom
        }

        if (mEqActivePreset != previousPresetIndex) {
            giveNotification(EVENT.EQ_PRESET_UPDATED);
        }
    }

    /**
     * Sends incoming commands to the response thread.
     * @param readbuf incoming data from the device.
     * @param length size of available readbuf
     */
    synchronized void handleIncomingCommands(byte[] readbuf, int length) {

        CtUtilityLogger.v(TAG, "handleIncomingCommands() - readbuf: " + CtUtilityString.hexConvert(readbuf));

        // sanity check of command length

        if (readbuf == null || length < 3 || readbuf.length != length) {
            // Fewer than 3 bytes lack the command and length bytes processResponse reads at
            // offsets 1 and 2; length must also equal the array length, because processResponse is
            // given the array's own length.
            CtUtilityLogger.e(TAG, "[RFCOMM_IN] Error in incomming packet. Length:" + length);
            return;
        }

        // Valid buffers are only queued; decoding happens on the response thread through the
        // listener and the handler chain.
        if (mResponseThread != null)
            mResponseThread.put(readbuf);
        else
            CtUtilityLogger.d(TAG, "handleIncomingCommands() - response thread not available.");
    }

    /**
     * Parses and processes the incoming bluetooth data.
     * @param readbuf the data from bluetooth buffer.
     * @param length the length of the available data.
     */
    private void processResponse(byte readbuf[], int length) {

        if (mTestMode)
            return;

        // Header layout: byte 1 is the command, byte 2 the payload length, and the payload starts
        // at byte 3; byte 0 is not read here.
        final int CMD_LENGTH_INDEX = 2; // offset
        final int packetCommand = Utility.unsigned(readbuf[1]);
        // A declared payload of 4 needs at least 7 bytes; longer buffers pass, so each branch
        // below reads only the bytes its own format needs.
        final int packetLength = Utility.unsigned(readbuf[CMD_LENGTH_INDEX]);

        CtUtilityLogger.v(
            TAG, "processResponse() - command: " + packetCommand + ", payload length: " + packetLength
        );

        // verify length
        if ((packetLength + 3) > length) {
            CtUtilityLogger.e(TAG, "Response length does not match expected length");
            return;
        }

        if (packetCommand == 1
            && packetLength == 2) {
            // Command 1 with a 2-byte payload only logs the protocol version from byte 4.
            int version = 0;
            version = Utility.unsigned(readbuf[4]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Protocol Version :" + version);
        }

        else if (packetCommand == 3
            && packetLength == 2) {
            // Command 3 sets the limit used by every later send and by coefficient chunking: bytes
            // 0x80, 0x00 give 128. reset puts it back to 16.
            int size_l = Utility.unsigned(readbuf[3]);
            int size_h = Utility.unsigned(readbuf[4]);
            mMaxPayLoadSize = (size_h << 8) | size_l;
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] MaxPayLoad Size :" + mMaxPayLoadSize);
        }
        else if (packetCommand == 2) {
            // Acknowledge layout mirrors sendAcknowledge: byte 3 is the acknowledged command and
            // byte 4 its status, with 0 taken as success below.
            int cmd = Utility.unsigned(readbuf[3]);
            int response = Utility.unsigned(readbuf[4]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Acknowledge for cmd : 0x" + Integer.toHexString(cmd) + ", Status : "
                    + response);

            switch (cmd) {
                // Status 0 while still marked in control clears control and posts
                // CONTROL_STATE_CHANGED; after releaseControl the flag is already false, so
                // nothing is posted.
                case 6: {
                    if (mIsInControl && response == 0) {
                        mIsInControl = false;
                        giveNotification(EVENT.CONTROL_STATE_CHANGED);
                    }
                    break;
                }
                case 52: {
                    // The device accepted the coefficient header, so the data packets are sent
                    // now.
                    if (response == 0) {
                        setRoomCalibrationCoefficientPacket();
                    }
                    break;
                }
                // Successful acknowledges of MSS linking start, device configuration and linking
                // stop are posted; other statuses are dropped.
                case 69:
                case 71:
                case 73: {
                    if (response == 0) {
                        Object[] args = { packetCommand, cmd, response };
                        giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM,
                                args);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // process response to request control

        else if (packetCommand == 6
            && packetLength == 1) {
            // Byte 3 equal to 1 means in control; an event is posted only when the flag flips,
            // CHANGED when gained and REVOKED when lost.
            boolean status = Utility.unsigned(readbuf[3]) == 1;
            CtUtilityLogger.i(
                TAG, "[RFCOMM_IN] Control Request type : " + mIsInControl + ", status : " + status
            );

            if (mIsInControl != status) {
                mIsInControl = status;
                if (mIsInControl) {
                    giveNotification(EVENT.CONTROL_STATE_CHANGED);
                } else {
                    giveNotification(EVENT.CONTROL_STATE_REVOKED);
                }
            }
        }
        else if (packetCommand == 17) {
            // Command 17 reply: byte 3 counts parameters and 6-byte entries start at byte 5. The
            // buffer must be exactly count*6 + 5 bytes: one parameter needs 11, the 11 GraphicEQ
            // parameters 71.
            int paramCount = Utility.unsigned(readbuf[3]);

            if (paramCount == 0) {
                CtUtilityLogger.e(TAG, "[RFCOMM_IN] No parameters");
                return;
            }

            // GetMultiple valid response is of length of param count * 6 + 5

            int expectedMinLength = paramCount * 6 + 5;
            if (expectedMinLength != length) {
                CtUtilityLogger.e(
                    TAG, "[RFCOMM_IN] Response length does not match expected length for reported number of parameters"
                );
                return;
            }

            boolean paramVfxUpdated = false;
            boolean isGeqPresetUpdated = false;
            boolean isMicEQPresetUpdated = false;
            int offset = 5;

            // A single parameter is decoded here and routed by its module; modules other than 149,
            // 150, 151, 73, 128 and 143 are dropped silently. Longer replies are routed below by
            // the first entry's module byte only.
            if (paramCount == 1) {
                int moduleID = Utility.unsigned(readbuf[offset++]);
                int paramID = Utility.unsigned(readbuf[offset++]);

                // Little-endian float bits, the order setMalcolmParameter sends.
                int iValue = Utility.unsigned(readbuf[offset++]);
                iValue |= (Utility.unsigned(readbuf[offset++]) << 8);
                iValue |= (Utility.unsigned(readbuf[offset++]) << 16);
                iValue |= (Utility.unsigned(readbuf[offset++]) << 24);

                float fValue = Float.intBitsToFloat(iValue);

                CtUtilityLogger.i(
                    TAG, "[RFCOMM_IN] get param [cmdID:" + paramID + "] [val:" + fValue + "]"
                );

                //Cache VoiceFX if in cached
                if (moduleID == 149) {
                    // Only after a multi-parameter VIP read has set mVfxPresetsCached; slot k
                    // matches VFX_PARAMS[k].
                    if (mVfxPresetsCached){
                        etParamVIP vfxParam = getParamVIPID(moduleID, paramID);
                        
                        if (vfxParam.compareTo(etParamVIP.eParamVIPVFX_Format1Freq) == 0) {
                            mVfxPresets[0] = fValue;
                            paramVfxUpdated = true;
                        }
                        else if (vfxParam.compareTo(etParamVIP.eParamVIPVFX_Format2Freq) == 0) {
                            mVfxPresets[1] = fValue;
                            paramVfxUpdated = true;
                        }
                        else if (vfxParam.compareTo(etParamVIP.eParamVIPVFX_Format3Freq) == 0) {
                            mVfxPresets[2] = fValue;
                            paramVfxUpdated = true;
                        }
                        else if (vfxParam.compareTo(etParamVIP.eParamVIPVFX_PitchModulation) == 0) {
                            mVfxPresets[3] = fValue;
                            paramVfxUpdated = true;
                        }
                        else if (vfxParam.compareTo(etParamVIP.eParamVIPVFX_EnvelopeModulation) == 0) {
                            mVfxPresets[4] = fValue;
                            paramVfxUpdated = true;
                        }
                        else if (vfxParam.compareTo(etParamVIP.eParamVIPVFX_PitchVariability) == 0) {
                            mVfxPresets[5] = fValue;
                            paramVfxUpdated = true;
                        }
                        else if (vfxParam.compareTo(etParamVIP.eParamVIPVFX_QuiverDepth) == 0) {
                            mVfxPresets[6] = fValue;
                            paramVfxUpdated = true;
                        }
                        else if (vfxParam.compareTo(etParamVIP.eParamVIPVFX_ContourDepth) == 0) {
                            mVfxPresets[7] = fValue;
                            paramVfxUpdated = true;
                        }
                    }

                    //Cache Mic EQ if in cached
                    if (mMicEqPresetsCached){
                        etParamVIP micEQParam = getParamVIPID(moduleID, paramID);

                        // Slot k matches MIC_EQ_PARAMS[k].
                        if (micEQParam.compareTo(etParamVIP.eParamVIPMicEQ_Gain0) == 0) {
                            mMicEqPresets[0] = fValue;
                            isMicEQPresetUpdated = true;
                        }
                        else if (micEQParam.compareTo(etParamVIP.eParamVIPMicEQ_Gain1) == 0) {
                            mMicEqPresets[1] = fValue;
                            isMicEQPresetUpdated = true;
                        }
                        else if (micEQParam.compareTo(etParamVIP.eParamVIPMicEQ_Gain2) == 0) {
                            mMicEqPresets[2] = fValue;
                            isMicEQPresetUpdated = true;
                        }
                        else if (micEQParam.compareTo(etParamVIP.eParamVIPMicEQ_Gain3) == 0) {
                            mMicEqPresets[3] = fValue;
                            isMicEQPresetUpdated = true;
                        }
                        else if (micEQParam.compareTo(etParamVIP.eParamVIPMicEQ_Gain4) == 0) {
                            mMicEqPresets[4] = fValue;
                            isMicEQPresetUpdated = true;
                        }
                        else if (micEQParam.compareTo(etParamVIP.eParamVIPMicEQ_Gain5) == 0) {
                            mMicEqPresets[5] = fValue;
                            isMicEQPresetUpdated = true;
                        }
                        else if (micEQParam.compareTo(etParamVIP.eParamVIPMicEQ_Gain6) == 0) {
                            mMicEqPresets[6] = fValue;
                            isMicEQPresetUpdated = true;
                        }
                        else if (micEQParam.compareTo(etParamVIP.eParamVIPMicEQ_Gain7) == 0) {
                            mMicEqPresets[7] = fValue;
                            isMicEQPresetUpdated = true;
                        }
                    }
                    
                    // A cache change schedules message 3 (VoiceFX) or 4 (MicEQ) after 3000 ms
                    // instead of matching presets now; each single-value reply posts one more such
                    // message.
                    if (paramVfxUpdated) {
                        mDelayedActionHandler.sendEmptyMessageDelayed(3, 3000);
                    }
                    if (isMicEQPresetUpdated) {
                        mDelayedActionHandler.sendEmptyMessageDelayed(4, 3000);
                    }
                    
                    // Notify observers that we have success. Include all the information
                    // the listener may need.

                    Object[] args = { packetCommand, 1, getFeatureID(moduleID, paramID),
                            getParamVIPID(moduleID, paramID), fValue };
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
                }

                //Cache Graphic EQ if in cached
                else if (moduleID == 150) {
                    // Unlike setMalcolmParameter, this path updates mEqPresets even before
                    // mEqPresetsCached is set; a change schedules message 2 after 3000 ms.
                    isGeqPresetUpdated = syncGraphicEqCache(moduleID, paramID, fValue);

                    if (isGeqPresetUpdated){
                        mDelayedActionHandler.sendEmptyMessageDelayed(2, 3000);
                    }

                    Object[] args = { packetCommand, 1, getFeatureID(moduleID, paramID),
                            getParamID(moduleID, paramID), fValue };
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
                }

                else if (moduleID == 151) {

                    // Notify observers that we have success. Include all the
                    // information the listener may need.

                    Object[] args = { packetCommand, 1, getFeatureID(moduleID, paramID),
                            getParamDDDID(moduleID, paramID), fValue };
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
                }
                else if (moduleID == 73) {

                    // Modules 73, 128 and 143 recognise one parameter each; any other ID is posted
                    // as that module's undefined or invalid constant.
                    Object[] args = { packetCommand, 1, getFeatureID(moduleID, paramID),
                            getParamSweepToneID(moduleID, paramID), fValue };
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
                }
                else if (moduleID == 128) {

                    Object[] args = { packetCommand, 1, getFeatureID(moduleID, paramID),
                            getParamMasterControlID(moduleID, paramID), fValue };
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
                }
                else if (moduleID == 143) {

                    Object[] args = { packetCommand, 1, getFeatureID(moduleID, paramID),
                            getParamRoomCalibrationID(moduleID, paramID), fValue };
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
                }
            }
            else if (Utility.unsigned(readbuf[5]) == 149) {

                // get amount of parameter(number of VFX same as MicEQ)
                stParamsVIP params = new stParamsVIP(paramCount);

                // get all the VFX and MicEQ parameters
                handleParamsVIP(params, readbuf);
                // Any multi-parameter reply whose first module is 149 marks both the VoiceFX and
                // the MicEQ cache as filled, whichever parameters it held.
                mVfxPresetsCached = true;
                mMicEqPresetsCached = true;

                // Notify observers that we have success. Include all the information
                // the listener may need.
                Object[] args = { packetCommand, paramCount, params, 149 };
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
            }
            else if (Utility.unsigned(readbuf[5]) == 150) {

                stParamEx params = new stParamEx(paramCount);

                // j walks the 6-byte entries; after the exact-length check length - 5 equals
                // count*6, so i runs from 0 to count - 1.
                for (int i = 0, j = 0; j < length - 5; ++i, j = (i * 6)) {

                    int moduleID = Utility.unsigned(readbuf[5 + j]);
                    int paramID = Utility.unsigned(readbuf[5 + j + 1]);

                    params.feature[i] = getFeatureID(moduleID, paramID);
                    params.param[i] = getParamID(moduleID, paramID);

                    int iValue = 0;
                    iValue = Utility.unsigned(readbuf[5 + j + 2]);
                    iValue |= Utility.unsigned(readbuf[5 + j + 3]) << 8;
                    iValue |= Utility.unsigned(readbuf[5 + j + 4]) << 16;
                    iValue |= Utility.unsigned(readbuf[5 + j + 5]) << 24;

                    params.value[i] = Float.intBitsToFloat(iValue);

                    // Stays true once any entry changed the GraphicEQ cache.
                    isGeqPresetUpdated = syncGraphicEqCache(moduleID, paramID, params.value[i]) ?
                        true : isGeqPresetUpdated;

                    CtUtilityLogger.i(
                        TAG, "[cmdID:" + paramID + "][Value:" + params.value[i] + "]"
                    );
                }

                // Multi-value replies match presets at once, and the cache is flagged as filled
                // only after that first match.
                if (isGeqPresetUpdated) {
                    handleCurrentActiveGEQPreset();
                    mEqPresetsCached = true;
                }

                // Notify observers that we have success. Include all the information
                // the listener may need.

                Object[] args = { packetCommand, paramCount, params, 150 };
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
            }
            else if (Utility.unsigned(readbuf[5]) == 151) {

                // get amount of parameter
                stParamDDD params = new stParamDDD(paramCount);

                // get all the DDD parameters
                handleParamsDDD(params, readbuf);

                // Notify observers that we have success. Include all the information
                // the listener may need.
                Object[] args = { packetCommand, paramCount, params, 151 };
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
            }
        }

        // get or set of playback profile
        else if (packetCommand == 26) {
            // The profile ID is the low 7 bits of byte 4; operation 0 is checked against the
            // playback list, any other value against the record list. Out-of-range IDs and missing
            // lists are logged and not posted.
            byte    operation   =  (byte) Utility.unsigned(readbuf[3]);
            byte    profileId   =  (byte)(Utility.unsigned(readbuf[4]) & 0x7F);

            if (operation == 0) { // playback
                if (mFeatureManager.mMalcolmProfilePlayback == null
                    || profileId >= mFeatureManager.mMalcolmProfilePlayback.size()) {
                    CtUtilityLogger.w(TAG, "[RFCOMM_IN] Invalid Active Playback Profile : " + profileId);
                } else {
                    CtUtilityLogger.i(TAG, "[RFCOMM_IN] Active Playback Profile : " + profileId);
                    Object[] args = {packetCommand, operation, profileId };
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
                }
            }
            else {
                if (mFeatureManager.mMalcolmProfileRecord == null
                    || profileId >= mFeatureManager.mMalcolmProfileRecord.size()) {
                    CtUtilityLogger.w(TAG, "[RFCOMM_IN] Invalid Active Record Profile : " + profileId);
                } else {
                    CtUtilityLogger.i(TAG, "[RFCOMM_IN] Active Record Profile : " + profileId);
                    Object[] args = {packetCommand, operation, profileId };
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
                }
            }
        }
        else if (packetCommand == 30) {
            // Posted as read, without a range check.
            byte    operation   =  (byte) Utility.unsigned(readbuf[3]);
            byte    profileId   =  (byte) Utility.unsigned(readbuf[4]);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Default " +
                ((operation==0)?"Playback":"Record") + " Profile : " + profileId);

            Object[] args = {packetCommand, operation, profileId };
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
        }
        else if (packetCommand == 31) {
            // Profile detail replies are only logged; nothing is cached or posted. The value is
            // little-endian from bytes 8 to 11.
            byte    type        = (byte) Utility.unsigned(readbuf[3]);
            byte    index       = (byte) Utility.unsigned(readbuf[4]);
            byte    paramIndex  = (byte) Utility.unsigned(readbuf[5]);
            int     moduleId    = Utility.unsigned(readbuf[6]);
            int     commandId   = Utility.unsigned(readbuf[7]);
            int     value       = Utility.unsigned(readbuf[8]);
            value              |= Utility.unsigned(readbuf[9])  << 8;
            value              |= Utility.unsigned(readbuf[10]) << 16;
            value              |= Utility.unsigned(readbuf[11]) << 24;

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Profile Details Type : "        + type);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Profile Details Index : "       + index);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Profile Details Param Index : " + paramIndex);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Profile Details Module ID : "   + Integer.toHexString(moduleId));
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Profile Details Command ID : "  + Integer.toHexString(commandId));
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Profile Details Value : "       + Integer.toHexString(value));
        }

        // response to audio level request
        else if (packetCommand == 35 && (packetLength == 3 || packetLength == 4)) {
            // The level is a signed 16-bit value from bytes 4 (low) and 5 (high), so FF FF gives
            // -1; a 4-byte payload adds the channel in byte 6, a 3-byte one reports channel 0.
            byte audioControlId = (byte) Utility.unsigned(readbuf[3]);
            short level = (short)(Utility.unsigned(readbuf[4]) | (Utility.unsigned(readbuf[5]) << 8));
            byte channel = 0;

            if (packetLength == 4) {
                channel = (byte) Utility.unsigned(readbuf[6]);
            }

            Object[] args = { packetCommand, audioControlId, level, channel };
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
        }
        else if (packetCommand == 36 && packetLength == 2) {
            byte audioControlId = (byte) Utility.unsigned(readbuf[3]);
            // Only bit 0 of byte 4 is the mute state.
            boolean muteState = ((Utility.unsigned(readbuf[4]) & 0x1) == 0x1);

            Object[] args = { packetCommand, audioControlId, muteState };
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
        }
        else if (packetCommand == 38) {
            // Replies whose operation byte is not 1 are logged and dropped; the mask is
            // little-endian from bytes 4 to 7.
            int opResponse = Utility.unsigned(readbuf[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_HARDWAREBUTTON opResponse : " + Integer.toHexString(opResponse));
            
            if (opResponse == 1)    // operation pass
            {
                long hardwareButtonMask = Utility.unsigned(readbuf[4]) | Utility.unsigned(readbuf[5]) << 8
                        | Utility.unsigned(readbuf[6]) << 16 | Utility.unsigned(readbuf[7]) << 24;
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] hardwareButtonMask : " + Long.toHexString(hardwareButtonMask));
                Object[] args = { packetCommand, opResponse, hardwareButtonMask};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
            }
        }
        else if (packetCommand == 39) {
            int opResponse = Utility.unsigned(readbuf[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_BATTERYLEVEL opResponse : " + Integer.toHexString(opResponse));

            if (opResponse == 1)      // operation pass
            {
                int             level = Utility.unsigned(readbuf[4]);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] Battery Level [Operation:" + opResponse + " Level:" + level + "]");
                Object[] args = {packetCommand, opResponse, level};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
            }
        }
        else if (packetCommand == 40) {
            int opResponse = Utility.unsigned(readbuf[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_BATTERYSTATUS opResponse : " + Integer.toHexString(opResponse));
            
            if (opResponse == 1)    // operation pass
            {
                long    batteryStatusMask = Utility.unsigned(readbuf[4]) | Utility.unsigned(readbuf[5]) << 8
                        | Utility.unsigned(readbuf[6]) << 16 | Utility.unsigned(readbuf[7]) << 24;
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] batteryStatusMask : " + Long.toHexString(batteryStatusMask));
                Object[] args = { packetCommand, opResponse, batteryStatusMask};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
            }
        }
        else if (packetCommand == 41) {
            int opResponse = Utility.unsigned(readbuf[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_SPEAKERCONFIGURATION opResponse : " + Integer.toHexString(opResponse));

            // Operation 1 reports the current configuration; operation 2 reports the supported
            // set, which is written back into FeatureManager.
            if (opResponse == 1)    // operation pass
            {
                int speakerConfigurationMask = Utility.formIntLE(readbuf, 4);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] speakerConfigurationMask : " + Integer.toHexString(speakerConfigurationMask));
                Object[] args = { packetCommand, opResponse, speakerConfigurationMask};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
            }
            else if (opResponse == 2)    // data changed
            {
                int speakerConfigurationMask =  Utility.formIntLE(readbuf, 4);
                if (mFeatureManager.mSupportedSpeakerConfigurationMask != speakerConfigurationMask)
                {
                    mFeatureManager.mSupportedSpeakerConfigurationMask = speakerConfigurationMask;
                    CtUtilityLogger.i(TAG, "[RFCOMM_IN] mSupportedSpeakerConfigurationMask : " + Integer.toHexString(speakerConfigurationMask));
                    giveNotification(CtSoundCoreManager.EVENT.SPEAKER_CONFIGURATION_CHANGED);
                }
            }
        }
        else if (packetCommand == 42) {
            int opResponse = Utility.unsigned(readbuf[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_SPEAKERMODELSELECTION opResponse : " + Integer.toHexString(opResponse));

            if (opResponse == 1)  // operation pass
            {
                short speakerModelId = Utility.formShortLE(readbuf, 4);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] speakerModelId : " + Integer.toHexString(speakerModelId));
                Object[] args = { packetCommand, opResponse, speakerModelId};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
            }
        }
        else if (packetCommand == 43) {
            int opResponse = Utility.unsigned(readbuf[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_SPEAKERPRESETSELECTION opResponse : " + Integer.toHexString(opResponse));

            if (opResponse == 1)   // operation pass
            {
                short speakerPresetIndex = Utility.formShortLE(readbuf, 4);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] speakerPresetIndex : " + Integer.toHexString(speakerPresetIndex));
                Object[] args = { packetCommand, opResponse, speakerPresetIndex};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
            }
            else if (opResponse == 2)   // data changed
            {
                // The count is the low 7 bits of byte 4 and entries are 16-bit little-endian
                // values from byte 5, so 3 presets need at least 11 bytes. The list is cleared
                // only after this check, so a short packet keeps the previous list.
                int numSpeakerPresets = Utility.unsigned((byte)(readbuf[4] & 0x7F));
                if (5 + numSpeakerPresets * 2 > length) {
                    CtUtilityLogger.e(TAG, "[RFCOMM_IN] Speaker preset list exceeds packet length");
                    return;
                }
                mSpeakerPresetList.clear();
                int xi = 0;
                for (int i = 0; i < numSpeakerPresets; i++, xi += 2)
                {
                    mSpeakerPresetList.add(Utility.formShortLE(readbuf, xi + 5));
                }

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] Num of speaker presets (device) :" + numSpeakerPresets);
                giveNotification(CtSoundCoreManager.EVENT.SPEAKER_PRESET_SUPPORT_CHANGED);
            }
        }
        else if (packetCommand == 49) {
            byte autoConnectState = (byte) Utility.unsigned(readbuf[3]);
            Object[] args = {packetCommand, autoConnectState};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
        }
        // Device Information (device ID)
        else if (packetCommand == 7 && packetLength == 4) {
            // Device ID is little-endian from bytes 3 and 4: 0x34, 0x12 gives 0x1234. Bytes 5 and
            // 6 are only logged.
            int opResponse = Utility.unsigned(readbuf[3]);
            mDeviceID = Utility.unsigned(readbuf[4]) << 8 | opResponse;
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Device Information [DeviceID:0x"
                + Integer.toHexString(mDeviceID) + "" + readbuf[5]
                + " NumFirmware:" + readbuf[6] + "]");
        }
        // Device Information (device ID + Vendor ID)
        else if (packetCommand == 7 && packetLength == 16) {
            int opResponse_h     = Utility.unsigned(readbuf[3]);
            mDeviceID   = Utility.unsigned(readbuf[4]) << 8 | opResponse_h;

            // The 16-byte form adds the vendor ID, little-endian from bytes 7 and 8.
            int vendorID_l = Utility.unsigned(readbuf[7]);
            mVendorID = Utility.unsigned(readbuf[8]) << 8 | vendorID_l;

            CtUtilityLogger.i(TAG,
                "[RFCOMM_IN] Device Information [DeviceID:0x" + Integer.toHexString(mDeviceID) + "" + readbuf[5] + " NumFirmware:"
                  + readbuf[6] + " VendorID:0x" + Integer.toHexString(mVendorID) + "]");

        }
        else if (packetCommand == 50) {
            final int IDX_BOUNDS      = 3;
            final int IDX_TYPE        = 4;
            final int IDX_CHANNELS    = 5;
            final int IDX_SUBS        = 6;
            final int IDX_SWEEPTYPE   = 7;
            final int IDX_FUNCTIONS   = 8;

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Room Calibration Setup Param [Bounds:"
                + readbuf[IDX_BOUNDS] + " Type:" + readbuf[IDX_TYPE]
                + " Channels:" + readbuf[IDX_CHANNELS] + " Subwoofers:"
                + readbuf[IDX_SUBS] + " SweepType:" + readbuf[IDX_SWEEPTYPE]
                + " Functions:" + readbuf[IDX_FUNCTIONS] + "]");

            // Bits 0 and 1 of the functions byte become the last two boolean arguments; other bits
            // are ignored.
            mCalibrationSetupParam = new stRoomCalibrationInfo(
                readbuf[IDX_BOUNDS],
                readbuf[IDX_TYPE],
                readbuf[IDX_CHANNELS],
                readbuf[IDX_SUBS],
                readbuf[IDX_SWEEPTYPE],
                (readbuf[IDX_FUNCTIONS] & 0x1) == 0x1,
                (readbuf[IDX_FUNCTIONS] & 0x2) == 0x2);
        }
        else if (packetCommand == 51) {
            final int IDX_STATE   = 3;
            final int IDX_CHANNEL = 4;

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Room Calibration Sweep Tone [State:"
                + readbuf[IDX_STATE] + " Channel:"
                + readbuf[IDX_CHANNEL] + "]");

            Object[] args = { packetCommand, readbuf[IDX_STATE], readbuf[IDX_CHANNEL] };
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
        }
        else if (packetCommand == 52) {
            final int IDX_OPERATION   = 3;
            final int IDX_MIN         = 4;
            final int IDX_NUM_PACKETS = 6;

            // Operation 0 answers a coefficient set: the 16-bit value from bytes 4 and 5, index
            // byte 6 and channel byte 7 are posted with a trailing zero byte. Operation 1 answers
            // a get: the packet count is stored and the packets are requested with an empty
            // command 53.
            final int opResponse = Utility.unsigned(readbuf[IDX_OPERATION]);

            if (opResponse == 0) {
                final int idx_min = Utility.unsigned(readbuf[IDX_MIN])
                    | (Utility.unsigned(readbuf[IDX_MIN + 1]) << 8);
                final int index = Utility.unsigned(readbuf[6]);
                final int channel = Utility.unsigned(readbuf[7]);

                Object[] args = { packetCommand, idx_min, index, channel, (byte) 0 };
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] Room Calibration Setup ["
                    + "operation:" + opResponse
                    + " Index:" + index
                    + " Channel:" + channel
                    + " Checksum:" + CtUtilityString.hexConvert((byte) 0) + "]");
            } else if (opResponse == 1) {
                mCalibrationNumPackets = Utility.unsigned(readbuf[IDX_NUM_PACKETS])
                    | (Utility.unsigned(readbuf[IDX_NUM_PACKETS + 1]) << 8);

                getRoomCalibrationCoefficientPacket();

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] Room Calibration Setup ["
                    + "operation:" + opResponse
                    + " NumPackets:" + mCalibrationNumPackets + "]");
            }
        }
        else if (packetCommand == 53) {
            final int PAYLOAD_START = 6;
            // Byte 5 is the data size and data starts at byte 6; a size reaching past the buffer
            // drops the packet. Each packet is posted on its own, nothing here joins them.
            final int PAYLOAD_SIZE  = Utility.unsigned(readbuf[5]);

            if (PAYLOAD_START + PAYLOAD_SIZE > length) {
                CtUtilityLogger.e(TAG, "[RFCOMM_IN] Room Calibration packet size exceeds packet length");
                return;
            }

            byte[] payload = new byte[PAYLOAD_SIZE];
            System.arraycopy(readbuf, PAYLOAD_START, payload, 0, PAYLOAD_SIZE);

            Object[] args = { packetCommand, payload, PAYLOAD_SIZE };
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
        }
        else if (packetCommand == 54) {
            final int OPERATION_RESPONSE = Utility.unsigned(readbuf[3]);

            // Operation 1 posts the active preset from byte 4; operation 2 carries the preset
            // table.
            if (OPERATION_RESPONSE == 1) {
                final int START_IDX = 4;

                int activePresetIdx = Utility.unsigned(readbuf[START_IDX]);

                Object[] args = { packetCommand, activePresetIdx };
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
            } else if (OPERATION_RESPONSE == 2) {
                final int NUM_PRESETS_IDX     = 4;
                final int COEFFS_TABLE_START  = 8;
                final int numPresets = Utility.unsigned(readbuf[NUM_PRESETS_IDX]);
                // One flag byte per preset from byte 8, so 4 presets need at least 12 bytes.
                if (COEFFS_TABLE_START + numPresets > length) {
                    CtUtilityLogger.e(TAG, "[RFCOMM_IN] Room Calibration preset table exceeds packet length");
                    return;
                }
                mCalibrationPresets.clear();

                mCalibrationNumPresets = numPresets;

                for (int i = 0; i < mCalibrationNumPresets; i++) {
                    boolean hasErrorStatus = false;
                    boolean hasHisteresis = false;
                    // Bit 0 clear sets the error-status flag: flags 0x02 give error status and
                    // hysteresis both true, 0x01 both false.
                    short flags = (short) Utility.unsigned(readbuf[COEFFS_TABLE_START + i]);

                    hasErrorStatus = (flags & 0x1) == 0;
                    hasHisteresis = (flags & 0x2) == 0x2;

                    mCalibrationPresets.add(new stRoomCalibrationPresetInfo(i, hasErrorStatus,
                        hasHisteresis));
                }

                // With names supported, init completes only after every name reply arrives;
                // otherwise each preset is marked ready and completion is posted once here.
                if (mCalibrationSetupParam.supportPresetName()) {
                    for (stRoomCalibrationPresetInfo roomCalibrationPresetInfo : mCalibrationPresets) {
                        getRoomCalibrationPresetName(roomCalibrationPresetInfo.getIndex());
                    }
                } else {
                    for (stRoomCalibrationPresetInfo roomCalibrationPresetInfo : mCalibrationPresets) {
                        roomCalibrationPresetInfo.setInit(true);
                    }
                    if (!mCalibrationIsInit) {
                        mCalibrationIsInit = true;
                        CtUtilityLogger.i(TAG, "EVENT_CALLBACK - ROOM_CALIBRATION_INIT_COMPLETE");
                        giveNotification(CtSoundCoreManager.EVENT.INIT_ROOM_CALIBRATION_COMPLETE);
                    }
                }
            }
        }
        else if (packetCommand == 56) {
            try {
                // Name reply: preset index in byte 4, byte length in byte 6, UTF-16LE text from
                // byte 9; a length past the buffer or an index outside the table drops the reply.
                final int STRING_LENGTH_IDX = 6;
                final int INDEX_IDX = 4;
                final int STRING_IDX = 9;

                final int presetIndex = Utility.unsigned(readbuf[INDEX_IDX]);
                final int stringLength = Utility.unsigned(readbuf[STRING_LENGTH_IDX]);

                if (STRING_IDX + stringLength > length) {
                    CtUtilityLogger.e(TAG, "[RFCOMM_IN] Room Calibration preset name exceeds packet length");
                    return;
                }
                if (presetIndex >= mCalibrationPresets.size()) {
                    CtUtilityLogger.e(TAG, "[RFCOMM_IN] Invalid Room Calibration preset index : " + presetIndex);
                    return;
                }

                byte[] utf16cName = new byte[stringLength];
                System.arraycopy(readbuf, STRING_IDX, utf16cName, 0, stringLength);
                final String name = new String(utf16cName, "UTF-16LE");

                mCalibrationPresets.get(presetIndex).setName(name);

                // Each name reply marks its preset ready and all presets are rechecked; completion
                // is posted once, when the last missing name arrives. Later replies only update
                // names.
                if (!mCalibrationIsInit) {
                    mCalibrationPresets.get(presetIndex).setInit(true);
                    boolean isInit = false;
                    for (int i = 0; i < mCalibrationNumPresets && i < mCalibrationPresets.size(); i++) {
                        isInit = mCalibrationPresets.get(i).isInit();
                        if (!isInit) {
                            break;
                        }
                    }
                    if (isInit && !mCalibrationIsInit) {
                        mCalibrationIsInit = true;
                        CtUtilityLogger.i(TAG, "EVENT_CALLBACK - ROOM_CALIBRATION_INIT_COMPLETE");
                        giveNotification(CtSoundCoreManager.EVENT.INIT_ROOM_CALIBRATION_COMPLETE);
                    }
                }
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] Room Calibration Preset Name [name:" + name + "]");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        else if (packetCommand == 81) {
            int opResponse = Utility.unsigned(readbuf[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_DATASTORE opResponse : " + Integer.toHexString(opResponse));

            if (opResponse == 1)  // operation pass
            {
                // Byte 5 is payload byte 2, where setDataStore writes the index.
                final int index = Utility.unsigned(readbuf[5]);
                switch (index) {
                case 1: {
                    // The UUID replaces the cached profile GUID, so a following setDataStore with
                    // the same UUID sends nothing.
                    final long msb = Utility.formLongBE(readbuf, 7);
                    final long lsb = Utility.formLongBE(readbuf, 15);
                    mProfileGUID = new UUID(msb, lsb);
                    CtUtilityLogger.i(TAG, "[RFCOMM_IN] Data Store [index:" + index
                        + " data:" + mProfileGUID.toString() + "]");

                    Object[] args = { packetCommand, index, mProfileGUID };
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
                    break;
                }
                case 2: {
                    int data = Utility.unsigned(readbuf[7]);
                    data = data | (Utility.unsigned(readbuf[8]) << 8);
                    CtUtilityLogger.i(TAG, "[RFCOMM_IN] Data Store [index:" + index + " data:" + data + "]");

                    Object[] args = { packetCommand, index, data };
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
                    break;
                }
                default: {
                    CtUtilityLogger.i(TAG, "[RFCOMM_IN] Data Store [Unknown index:" + index + "]");
                    break;
                }
                }
            }
        }
        else if (packetCommand == 57) {
            int opResponse = Utility.unsigned(readbuf[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_FEATURECONTROL opResponse : " + Integer.toHexString(opResponse));
            // 1 answers a status query and 5 an availability query; both carry a little-endian
            // 32-bit mask in bytes 4 to 7.
            if (opResponse == 1 || opResponse == 5)
            {
                long    mask = Utility.unsigned(readbuf[4]) | Utility.unsigned(readbuf[5]) << 8
                        | Utility.unsigned(readbuf[6]) << 16 | Utility.unsigned(readbuf[7]) << 24;
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] opResponse : " + opResponse);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] featureMask : " + Long.toHexString(mask));
                Object[] args = { packetCommand, opResponse, mask};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
            }
        }
        else if (packetCommand == 58) {
            int opResponse = Utility.unsigned(readbuf[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_LEDCONTROL opResponse : " + Integer.toHexString(opResponse));

            if (opResponse == 1)    // operation pass
            {
                // Mask from bytes 4 to 7 and data from bytes 8 to 11, both little-endian like
                // setLEDControlData's payload.
                long    ledControlMask = Utility.unsigned(readbuf[4]) | Utility.unsigned(readbuf[5]) << 8
                        | Utility.unsigned(readbuf[6]) << 16 | Utility.unsigned(readbuf[7]) << 24;
                long    ledControlData = Utility.unsigned(readbuf[8]) | Utility.unsigned(readbuf[9]) << 8
                        | Utility.unsigned(readbuf[10]) << 16 | Utility.unsigned(readbuf[11]) << 24;

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] ledControlMask : " + Long.toHexString(ledControlMask));
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] ledControlData : " + Long.toHexString(ledControlData));
                Object[] args = { packetCommand, opResponse, ledControlMask, ledControlData};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
            }
        }
        else if (packetCommand == 60) {
            int opResponse = Utility.unsigned(readbuf[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_JACKSELECTORCONTROL opResponse : " + Integer.toHexString(opResponse));

            if (opResponse == 1)  // operation pass
            {
                // The boost is read only for control ID 2 and posted as 0 otherwise.
                int jackSelectorIndex = Utility.unsigned(readbuf[4]);
                int jackSelectorControlId = Utility.unsigned(readbuf[5]);
                int micInBoost = 0;
                
                // control id 2 carries the mic-in boost value
                if (jackSelectorControlId == 2)
                {
                    micInBoost= Utility.unsigned(readbuf[6]);
                }
                
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] jackSelectorIndex : " + Integer.toHexString(jackSelectorIndex));
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] jackSelectorControlId : " + Integer.toHexString(jackSelectorControlId));
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] micInBoost : " + Integer.toHexString(micInBoost));
                Object[] args = { packetCommand, opResponse, jackSelectorIndex, jackSelectorControlId, micInBoost};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
            }
        }
        else if (packetCommand == 65) {
            // Fixed offsets 4 to 13 are read, skipping bytes 6 and 11; byte 14 only when the
            // declared payload exceeds 14.
            int original    = Utility.unsigned(readbuf[4]) | (Utility.unsigned(readbuf[5]) << 8);
            int config_mss  = Utility.unsigned(readbuf[7]);
            int ver_mss     = Utility.unsigned(readbuf[8]);
            int mssType     = Utility.unsigned(readbuf[9]);
            int status_link = Utility.unsigned(readbuf[10]);
            int status_mss1 = Utility.unsigned(readbuf[12]);
            int status_mss2 = Utility.unsigned(readbuf[13]);
            
            int clientType = -1;
            if(packetLength > 14)
            {
                clientType      = Utility.unsigned(readbuf[14]);
            }

            Object[] args = { packetCommand, original, config_mss, ver_mss,
                    mssType, status_link, status_mss1, status_mss2, clientType };
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
        }
        else if (packetCommand == 68) {

            int role    = Utility.unsigned(readbuf[4]);
            // ID little-endian from bytes 5 and 6, address from byte 7, and a 3-byte value from
            // bytes 15 to 17 with a zero high byte.
            short id    = Utility.formShortLE(readbuf[5],readbuf[6]);
            long btaddr = Utility.formLongLE(readbuf, 7);
            int stsaddr = Utility.formIntLE(readbuf[15],readbuf[16],readbuf[17],(byte) 0);

            CtUtilityLogger.i(TAG,
                "[RFCOMM_IN] MSS Device Address - Device Role:" + role +
                " DeviceID:" + Integer.toHexString(id) +
                " BT Address:" + Long.toHexString(btaddr) +
                " STS Address:" + Integer.toHexString(stsaddr));

            Object[] args = {
                    packetCommand, role, (int) id, btaddr, stsaddr};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
        }
        else if (packetCommand == 70) {
            // Same layout as command 68 except the ID sits in bytes 3 and 4, followed by the found
            // count and device state.
            int id         = Utility.formShortLE(readbuf[3],readbuf[4]);
            int num        = Utility.unsigned(readbuf[5]);
            int state      = Utility.unsigned(readbuf[6]);
            long btaddr    = Utility.formLongLE(readbuf,7);
            int stsaddr    = Utility.formIntLE(readbuf[15],readbuf[16],readbuf[17],(byte) 0);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] MSS MU Device Info - DeviceID:"
                + Integer.toHexString(id)
                + " NumMUFound:" + num
                + " DeviceState:" + state
                + " BT Address:" + Long.toHexString(btaddr)
                + " STS Address:" + Integer.toHexString(stsaddr));

            Object[] args = {packetCommand, id, num, state, btaddr, stsaddr};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
        }
        else if (packetCommand == 73) {
            // acknowledge the stop request
            sendAcknowledge(73, 0x00);
            Object[] args = {packetCommand};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
        }
        else if (packetCommand == 66) {
            // Sub-feature reply, handled in processMssSubFeatureSupport.
            processMssSubFeatureSupport(readbuf, packetLength);
        }
        else {
            // There may not necessarily be an error, just that the incoming command
            // may not be handled here.

            CtUtilityLogger.w(TAG,
                "processResponse() - unhandled command: " + Integer.toHexString(packetCommand)
                  + ", payload length: " + packetLength);
        }
    }

    /**
     * Reads a little-endian int from byte 3 and tests it against
     * SOUNDCORE_MSS_SUBFEATURE_MASK_UIACK, then marks MSS init done and posts completion; always
     * returns true.
     */
    private boolean processMssSubFeatureSupport(byte readbuf[], final int length) {
        
        mIsMssUIAckSupported = Utility.isFeatureSupported(Utility.formIntLE(readbuf, 3),
                SOUNDCORE_MSS_SUBFEATURE_MASK_UIACK);
        
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] MSS Sub Feature - UIAckSupported:" + mIsMssUIAckSupported);
        
        mModularSystemSetupIsInit = true;
        giveNotification(CtSoundCoreManager.EVENT.INIT_MODULAR_SYSTEM_SETUP_COMPLETE);
        
        return true;
    }

    /**
     * Decodes count entries from byte 5 into params and copies VoiceFX and MicEQ values into their
     * caches by parameter, whether or not those caches were flagged as filled. Preset matching
     * then runs for each family that had at least one value.
     */
    private void handleParamsVIP(stParamsVIP params, byte[] readbuf) {
        int offset = 5;
        int numParam = params.numParam;
        boolean paramVFX = false;
        boolean paramMicEQ = false;

        for (int i = 0, j = 0; j < numParam * 6; ++i, j = (i * 6)) {

            int moduleID = Utility.unsigned(readbuf[offset + j]);
            int paramID = Utility.unsigned(readbuf[offset + j + 1]);

            params.feature[i] = getFeatureID(moduleID, paramID);
            params.param[i] = getParamVIPID(moduleID, paramID);

            int iValue = 0;
            iValue = Utility.formIntLE(readbuf, offset + j + 2);
            params.value[i] = Float.intBitsToFloat(iValue);
            
            //Handling cache VFX and MicEQ preset.
            if (params.param[i].compareTo(etParamVIP.eParamVIPVFX_Format1Freq) == 0) {
                mVfxPresets[0] = params.value[i];
                paramVFX = true;
            }
            else if (params.param[i].compareTo(etParamVIP.eParamVIPVFX_Format2Freq) == 0) {
                mVfxPresets[1] = params.value[i];
                paramVFX = true;
            }
            else if (params.param[i].compareTo(etParamVIP.eParamVIPVFX_Format3Freq) == 0) {
                mVfxPresets[2] = params.value[i];
                paramVFX = true;
            }
            else if (params.param[i].compareTo(etParamVIP.eParamVIPVFX_PitchModulation) == 0) {
                mVfxPresets[3] = params.value[i];
                paramVFX = true;
            }
            else if (params.param[i].compareTo(etParamVIP.eParamVIPVFX_EnvelopeModulation) == 0) {
                mVfxPresets[4] = params.value[i];
                paramVFX = true;
            }
            else if (params.param[i].compareTo(etParamVIP.eParamVIPVFX_PitchVariability) == 0) {
                mVfxPresets[5] = params.value[i];
                paramVFX = true;
            }
            else if (params.param[i].compareTo(etParamVIP.eParamVIPVFX_QuiverDepth) == 0) {
                mVfxPresets[6] = params.value[i];
                paramVFX = true;
            }
            else if (params.param[i].compareTo(etParamVIP.eParamVIPVFX_ContourDepth) == 0) {
                mVfxPresets[7] = params.value[i];
                paramVFX = true;
            }
            
            // The call comes first so every entry is checked for MicEQ, even after an earlier
            // MicEQ hit.
            paramMicEQ = handleParamsVIP_MicEQ(params, i) || paramMicEQ;

            CtUtilityLogger.i(TAG, "[cmdID:" + paramID + "][Value:" + params.value[i] + "]");
        }
        
        CtUtilityLogger.d(TAG, "handleParamsVIP : paramVFX " + paramVFX);
        CtUtilityLogger.d(TAG, "handleParamsVIP : paramMicEQ " + paramMicEQ);
        
        if(paramVFX){
            handleCurrentActiveVFXPreset(mVfxPresets);
        }
        if(paramMicEQ){
            handleCurrentActiveMicEQPreset(mMicEqPresets);
        }
    }

    /**
     * True when the parameter is one of the 8 MicEQ gains, stored at its MIC_EQ_PARAMS slot.
     */
    private boolean handleParamsVIP_MicEQ(stParamsVIP params, int i){
        boolean paramMicEQ = true;
        
        if (params.param[i].compareTo(etParamVIP.eParamVIPMicEQ_Gain0) == 0) {
            mMicEqPresets[0] = params.value[i];
        }
        else if (params.param[i].compareTo(etParamVIP.eParamVIPMicEQ_Gain1) == 0) {
            mMicEqPresets[1] = params.value[i];
        }
        else if (params.param[i].compareTo(etParamVIP.eParamVIPMicEQ_Gain2) == 0) {
            mMicEqPresets[2] = params.value[i];
        }
        else if (params.param[i].compareTo(etParamVIP.eParamVIPMicEQ_Gain3) == 0) {
            mMicEqPresets[3] = params.value[i];
        }
        else if (params.param[i].compareTo(etParamVIP.eParamVIPMicEQ_Gain4) == 0) {
            mMicEqPresets[4] = params.value[i];
        }
        else if (params.param[i].compareTo(etParamVIP.eParamVIPMicEQ_Gain5) == 0) {
            mMicEqPresets[5] = params.value[i];
        }
        else if (params.param[i].compareTo(etParamVIP.eParamVIPMicEQ_Gain6) == 0) {
            mMicEqPresets[6] = params.value[i];
        }
        else if (params.param[i].compareTo(etParamVIP.eParamVIPMicEQ_Gain7) == 0) {
            mMicEqPresets[7] = params.value[i];
        }
        else {
            paramMicEQ = false;
        }
        
        return paramMicEQ;
    }
    
    /**
     * Same entry decoding as handleParamsVIP, without any cache.
     */
    private void handleParamsDDD(stParamDDD params, byte[] readbuf) {
        int offset = 5;
        int numParam = params.numParam;

        for (int i = 0, j = 0; j < numParam * 6; ++i, j = (i * 6)) {

            int moduleID = Utility.unsigned(readbuf[offset + j]);
            int paramID = Utility.unsigned(readbuf[offset + j + 1]);

            params.feature[i] = getFeatureID(moduleID, paramID);
            params.param[i] = getParamDDDID(moduleID, paramID);

            int iValue = 0;
            iValue = Utility.formIntLE(readbuf, offset + j + 2);
            params.value[i] = Float.intBitsToFloat(iValue);

            CtUtilityLogger.i(TAG, "[cmdID:" + paramID + "][Value:" + params.value[i] + "]");
        }
    }

    /**
     * maps this internal layout for malcolm feature list.
     * 
     * @param f
     *            - feature ID.
     * @return the Malcolm module identifier to which the feature belongs.
     *         0 if no identifier.
     */
    private int getMalcolmModuleID(etFeature f) {

        // Each feature maps to one module byte; getFeatureID reverses it for replies, so a new
        // feature needs a case in both. Unmapped features give 0, which callers still send.
        switch (f) {
        case eFeature_DolbyDigital:
        case eFeature_DynamicRangeCompression:
            return 151;
        case eFeature_Effects_Crystalizer:
        case eFeature_Effects_CMSS3D:
        case eFeature_Effects_DialogPlus:
        case eFeature_Effects_SmartVolume:
        case eFeature_Effects_XBass:
        case eFeature_Effects_BassManagement:
        case eFeature_Effects_GraphicEQ:
        case eFeature_Effects_LineNoiseReduction:
        case eFeature_Calibrator:
            return 150;
        case eFeature_Effects_MicSmartVolume:
        case eFeature_Effects_NoiseReduction:
        case eFeature_Effects_VoiceFocus:
        case eFeature_Effects_VoiceFX:
        case eFeature_Effects_AEC:
        case eFeature_Effects_DualMicEndFiring:
        case eFeature_Effects_MicEQ:
            return 149;
        case eFeature_SweepTone:
            return 73;
        case eFeature_MasterControl:
            return 128;
        case eFeature_RoomCalibration:
            return 143;

        default:
            break;
        }
        return 0;
    }

    /**
     * The feature is chosen by which ordinal set or range the command ID falls in within its
     * module; IDs outside every set give eFeature_Invalid, and an unknown module also logs an
     * error.
     */
    private etFeature getFeatureID(int moduleID, int commandID) {

        if (moduleID == 73) {
            if (commandID == etParamSweepTone.eParamSweepTone_Duration.ordinal())
                return etFeature.eFeature_SweepTone;
        }
        else if (moduleID == 128) {
            if (commandID == etParamMasterControl.eParamOutputSpeakerConfig.ordinal())
                return etFeature.eFeature_MasterControl;
        }
        else if (moduleID == 143) {
            if (commandID == etParamRoomCalibration.eParamSpkEq_Enable.ordinal())
                return etFeature.eFeature_RoomCalibration;
        }
        else if (moduleID == 150) {
            if (commandID == etParam.eParamCMSS3D_Enable.ordinal()
                || commandID == etParam.eParamCMSS3D_Immersionlevel.ordinal())
                return etFeature.eFeature_Effects_CMSS3D;

            if (commandID == etParam.eParamCrystalizer_Enable.ordinal()
                || commandID == etParam.eParamCrystalizer_Level.ordinal())
                return etFeature.eFeature_Effects_Crystalizer;

            if (commandID == etParam.eParamDialogPlus_Enable.ordinal()
                || commandID == etParam.eParamDialogPlus_Strength.ordinal())
                return etFeature.eFeature_Effects_DialogPlus;

            if (commandID == etParam.eParamSmartVolume_Enable.ordinal()
                || commandID == etParam.eParamSmartVolume_Mode.ordinal()
                || commandID == etParam.eParamSmartVolume_Strength.ordinal())
                return etFeature.eFeature_Effects_SmartVolume;

            if (commandID == etParam.eParamXBass_Enable.ordinal()
                || commandID == etParam.eParamXBass_Freq_Hz.ordinal()
                || commandID == etParam.eParamXBass_Strength.ordinal())
                return etFeature.eFeature_Effects_XBass;

            if (commandID == etParam.eParamBassMgt_Enable.ordinal()
                || commandID == etParam.eParamBassMgt_Freq_Hz.ordinal()
                || commandID == etParam.eParamBassMgt_SpeakerSizeFCLFE.ordinal()
                || commandID == etParam.eParamBassMgt_SpeakerSizeFLFR.ordinal()
                || commandID == etParam.eParamBassMgt_SpeakerSizeRLRR.ordinal()
                || commandID == etParam.eParamBassMgt_SpeakerSizeSLSR.ordinal()
                || commandID == etParam.eParamSubwoofer_Boost.ordinal())
                return etFeature.eFeature_Effects_BassManagement;

            // The range depends on declaration order: every etParam declared between
            // eParamEQ_Enable and eParamEQ_Band9_Gain counts as GraphicEQ.
            if (commandID >= etParam.eParamEQ_Enable.ordinal()
                && commandID <= etParam.eParamEQ_Band9_Gain.ordinal())
                return etFeature.eFeature_Effects_GraphicEQ;

            if (commandID >= etParam.eParamCalibrator_CenterEQEnable.ordinal()
                && commandID <= etParam.eParamCalibrator_ChannelDelaySideRight.ordinal()) {
                return etFeature.eFeature_Calibrator;
            }
        }
        else if (moduleID == 149) {
            if (commandID == etParamVIP.eParamVIPACE_Enable.ordinal())
                return etFeature.eFeature_Effects_AEC;

            if (commandID == etParamVIP.eParamVIPNoiseReduction_Enable.ordinal())
                return etFeature.eFeature_Effects_NoiseReduction;

            if (commandID == etParamVIP.eParamVIPVFX_Enable.ordinal())
                return etFeature.eFeature_Effects_VoiceFX;

            if (commandID == etParamVIP.eParamVIPVoiceFocus_Enable.ordinal()
                || commandID == etParamVIP.eParamVIPVoiceFocusWedgeAngle.ordinal())
                return etFeature.eFeature_Effects_VoiceFocus;

            if (commandID == etParamVIP.eParamVIPMicSVM_Enable.ordinal()
                || commandID == etParamVIP.eParamVIPMicSVM_Strength.ordinal())
                return etFeature.eFeature_Effects_MicSmartVolume;
            
            if (commandID >= etParamVIP.eParamVIPMicEQ_Enable.ordinal()
                && commandID <= etParamVIP.eParamVIPMicEQ_Gain7.ordinal())
                return etFeature.eFeature_Effects_MicEQ;
        }
        else if (moduleID == 151) {
            if (commandID == etParamDDD.eParamDDDDecoder_Enable.ordinal()
                || commandID == etParamDDD.eParamDDDPrologic_Enable.ordinal()
                || commandID == etParamDDD.eParamDDDOutput_Config.ordinal()
                || commandID == etParamDDD.eParamDDDLFE_Enable.ordinal()
                || commandID == etParamDDD.eParamDDDDual_Mono_Mode.ordinal()
                || commandID == etParamDDD.eParamDDDSteroe_DownMix_Mode.ordinal())
                return etFeature.eFeature_DolbyDigital;

            if (commandID == etParamDDD.eParamDDDDynamicRange.ordinal()
                || commandID == etParamDDD.eParamDDDDynamicRange_Scale_Hi.ordinal()
                || commandID == etParamDDD.eParamDDDDynamicRange_Scale_Lo.ordinal())
                return etFeature.eFeature_DynamicRangeCompression;
        }
        else {
            CtUtilityLogger.e(TAG, "Malcolm module id not handled :" + moduleID);
        }
        return etFeature.eFeature_Invalid;
    }

    /**
     * Linear search for the constant with that ordinal; other modules, or IDs at or above
     * eParam_Last, give eParam_Invalid.
     */
    private etParam getParamID(int moduleID, int commandID) {
        if (moduleID == 150) {
            if (etParam.eParam_Last.ordinal() > commandID) {
                for (etParam param : etParam.values()) {
                    if (param.ordinal() == commandID) {
                        return param;
                    }
                }
                CtUtilityLogger.e(TAG, "GetParamID() Param ID not handled :" + commandID);
            }
        }
        return etParam.eParam_Invalid;
    }

    /**
     * Same search over etParamVIP, only for module 149.
     */
    private etParamVIP getParamVIPID(int moduleID, int commandID) {
        if (moduleID == 149) {
            if (etParamVIP.eParamVIP_Last.ordinal() > commandID) {
                for (etParamVIP param : etParamVIP.values()) {
                    if (param.ordinal() == commandID) {
                        return param;
                    }
                }
                CtUtilityLogger.e(TAG, "GetParamVIPID() Param ID not handled :" + commandID);
            }
        }
        return etParamVIP.eParamVIP_Invalid;
    }

    private etParamDDD getParamDDDID(int moduleID, int commandID) {
        if (moduleID == 151) {
            if (etParamDDD.eParam_Last.ordinal() > commandID) {
                for (etParamDDD param : etParamDDD.values()) {
                    if (param.ordinal() == commandID) {
                        return param;
                    }
                }
                CtUtilityLogger.e(TAG, "GetParamDDDID() Param ID not handled :" + commandID);
            }
        }
        return etParamDDD.eParam_Invalid;
    }

    private etParamSweepTone getParamSweepToneID(int moduleID, int commandID) {
        if (moduleID == 73) {
            if (etParamSweepTone.eParamSweepTone_Duration.ordinal() == commandID) {
                return etParamSweepTone.eParamSweepTone_Duration;
            }
        }
        return etParamSweepTone.eParamSweepTone_Undefined;
    }
    
    private etParamMasterControl getParamMasterControlID(int moduleID, int commandID) {
        if (moduleID == 128) {
            if (etParamMasterControl.eParamOutputSpeakerConfig.ordinal() == commandID) {
                return etParamMasterControl.eParamOutputSpeakerConfig;
            }
        }
        return etParamMasterControl.eParam_Invalid;
    }
    
    private etParamRoomCalibration getParamRoomCalibrationID(int moduleID, int commandID) {
        if (moduleID == 143) {
            if (etParamRoomCalibration.eParamSpkEq_Enable.ordinal() == commandID) {
                return etParamRoomCalibration.eParamSpkEq_Enable;
            }
        }
        return etParamRoomCalibration.eParam_Invalid;
    }

    /**
     * Requests all 11 GraphicEQ values in one command 17; the reply fills mEqPresets and
     * determines mEqActivePreset.
     */
    public void getCurrentEQBandSettings()
    {
        stParamEx params = new stParamEx(MALCOLM_GEQPRESETS_NUMPARAM);
        
        for (int i = 0; i < MALCOLM_GEQPRESETS_NUMPARAM; i++) {
            params.feature[i] = etFeature.eFeature_Effects_GraphicEQ;
            params.param[i] = CtSoundCoreManager.EQ_PARAMS[i];
        }
        GetParamValues(etContext.eContext_Standard, params);
    }
    
    /**
     * The reply starts with module 149, so it marks both VIP caches filled and runs VoiceFX preset
     * matching.
     */
    public void getCurrentVFXSettings(){
        stParamsVIP params = new stParamsVIP(MALCOLM_VFXPRESETS_NUMPARAM);
        
        for(int i = 0; i < MALCOLM_VFXPRESETS_NUMPARAM; i++){
            params.feature[i] = etFeature.eFeature_Effects_VoiceFX;
            params.param[i] = VFX_PARAMS[i];
        }
        GetParamValues_VIP(etContext.eContext_Standard, params);
    }

    /**
     * Same path as the VoiceFX read, with the 8 MicEQ gains.
     */
    public void getCurrentMicEQSettings() {
        stParamsVIP params = new stParamsVIP(MALCOLM_MICEQPRESETS_NUMPARAM);

        for (int i = 0; i < MALCOLM_MICEQPRESETS_NUMPARAM; i++) {
            params.feature[i] = etFeature.eFeature_Effects_MicEQ;
            params.param[i] = MIC_EQ_PARAMS[i];
        }
        GetParamValues_VIP(etContext.eContext_Standard, params);
    }
    
    /**
     * Sends the command with its payload to the active device.
     * @param command the command defined in Soundcore.
     * @param payload the payload of data.
     * @param payloadLength the length of the payload for sending.
     */
    public void sendCommand(int command, byte[] payload, int payloadLength) {
        
        // default command flag
        sendCommand(command, payload, payloadLength, 3);
    }
    
    /**
     * Hands the command to CommandSender with the active device, the current payload limit and the
     * command thread; before init or without an active device the command is dropped, only the
     * latter with a log.
     */
    private void sendCommand(int command, byte[] payload, int payloadLength, int cmdFlag){

        // delegate the command message to the active SoundCoreDevice

        if (mDeviceManager != null) {
            SoundCoreDevice device = mDeviceManager.activeDevice();
            if (device != null) {
                CommandSender.send(
                    device, mMaxPayLoadSize, mCommandThread,
                    command, payload, payloadLength, cmdFlag
                );
            } else {
                CtUtilityLogger.w(TAG, "sendCommand() - no active device to send to.");
            }
        }
    }

    /**
     * Send command to specific module of the active device.
     * 
     * @param moduleID The module ID.
     * @param command The command defined in Soundcore.
     * @param payload The payload of data.
     * @param payloadLength The length of the payload for sending.
     */
    public void sendCommand(byte moduleID, int command, byte[] payload, int payloadLength) {
        
        // default command flag
        sendCommand(moduleID, command, payload, payloadLength, 3);
    }
    
    /**
     * Same routing, with a module byte passed on to CommandSender.
     */
    private void sendCommand(byte moduleID, int command, byte[] payload, int payloadLength, int cmdFlag) {

        // delegate the command message to the active SoundCoreDevice

        if (mDeviceManager != null) {
            SoundCoreDevice device = mDeviceManager.activeDevice();
            if (device != null) {
                CommandSender.send(
                    device, mMaxPayLoadSize, mCommandThread,
                    moduleID, command, payload, payloadLength, cmdFlag
                );
            } else {
                CtUtilityLogger.w(TAG, "sendCommand() - no active device to send to.");
            }
        }
    }

    public int GetNumContexts() {
        return 0x01;
    }

    public boolean SetContext(etContext context) {
        return true;
    }

    public void doSupportedDeviceCheck() {
    }

    /**
     * Forward to the device manager; ignored before init.
     */
    void handleDelayedDeviceConnectedNotification(Object object) {
        if (mDeviceManager != null) {
            mDeviceManager.handleDelayedDeviceConnectedNotification(object);
        }
    }

    /**
     * @param callback
     *            - to handle BT event
     */
    void handleBluetoothEvent(CtBluetoothDeviceManagerCallbackWrapper callback) {
        if (mDeviceManager != null) {
            mDeviceManager.handleBluetoothEvent(callback);
        }
    }

    /**
     * Drops every reply at the top of processResponse; sending still works.
     */
    public void setTestMode(boolean bEnable) {
        mTestMode = bEnable;
    }

    /**
     * False when no command thread exists, that is before init.
     */
    public boolean setCommandInterval(int milliseconds) {
        boolean changed = false;
        if (mCommandThread != null)
            changed = mCommandThread.setCommandInterval(milliseconds);
        return changed;
    }
}
