package com.fennolor.central.device;

import android.content.Context;

import com.fennolor.central.SCDevice;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.SoundCoreDevice;
import com.fennolor.lib.soundcoreMgr.config.SoundCoreManagerConfig;
import com.fennolor.lib.soundcoreMgr.stFeatureControl;
import com.fennolor.lib.utility.CtUtilityErrorSim;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.DeviceEvent;
import com.fennolor.logic.device.DeviceEventCallback;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

/**
 * The speaker services of the app: the device session (active and connected speaker, control,
 * connection retries) and the settings objects, which all share one DeviceControl. Device events
 * go to the listeners, possibly off the UI thread; on device ready the profiles are loaded again
 * and the hardware button states requested.
 */
public class DeviceServices {
    private static final String TAG = "DeviceServices";
    /**
     * The app's preference file, where the settings classes keep what the speaker does not.
     */
    static final String PREFERENCE_FILE = "SBCentralPreference";

    public interface Listener {
        void eventCallback(DeviceEvent e);
    }

    private final SoundCoreManagerConfig mConfig = new SoundCoreManagerConfig();
    private final DeviceControl mDeviceControl = new DeviceControl();
    private final ProfileSettings mProfileSettings = new ProfileSettings(mDeviceControl);
    private final EqSettings mEqSettings = new EqSettings(mDeviceControl);
    private final SpkSetupSettings mSpkSetupSettings = new SpkSetupSettings(mDeviceControl);
    private final SpkConfigurationSettings mSpkConfigurationSettings = new SpkConfigurationSettings(mDeviceControl);
    private final BatteryMonitor mBatteryMonitor = new BatteryMonitor(mDeviceControl);
    private final DDDSettings mDDDSettings = new DDDSettings(mDeviceControl);
    private final ScoutModeSettings mScoutModeSettings = new ScoutModeSettings(mDeviceControl);
    private final QuickControlSettings mQuickControlSettings = new QuickControlSettings(mDeviceControl);
    private final HardwareControl mHardwareControl = new HardwareControl(mDeviceControl);
    private final AutoConnect mAutoConnect = new AutoConnect(mDeviceControl);
    private final LEDControl mLEDControl = new LEDControl(mDeviceControl);
    private final JackSelectorControl mJackSelectorControl = new JackSelectorControl(mDeviceControl);
    private final UserProfileSettings mUserProfileSettings = new UserProfileSettings(mDeviceControl);

    private final HashSet<Listener> mListeners = new HashSet<Listener>();
    private boolean mControlRevoked = false;
    private boolean mRfcommFailed = false;
    private boolean mRfcommFailFromDeviceMainPage = false;

    private final Observer mObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg instanceof DeviceEventCallback) {
                DeviceEvent event = ((DeviceEventCallback) arg).event();
                if (event == DeviceEvent.eDeviceEvent_DeviceReady) {
                    mProfileSettings.init();
                    SCDevice device = getActiveDevice();
                    if (device != null) { // a profile pick sets the EQ preset of the same index
                        mEqSettings.initEqSettings(device.deviceAddress());
                    }
                    mHardwareControl.getHardwareButtonStates();
                }
                for (Listener listener : listeners()) {
                    listener.eventCallback(event);
                }
            }
        }
    };

    public DeviceServices() {
        mDeviceControl.addObserver(mObserver);
    }

    /**
     * Starts the device manager with the application context; later calls do nothing.
     */
    public void init(Context appContext) {
        mDeviceControl.init(appContext, mConfig);
    }

    /**
     * The link to the speaker, for the pages that drive its calls directly (mixer, remote back
     * panel, room calibration).
     */
    public DeviceControl deviceControl() {
        return mDeviceControl;
    }

    private CtSoundCoreManager lib() {
        return mDeviceControl.lib();
    }

    public ProfileSettings profileSettings() {
        return mProfileSettings;
    }

    public EqSettings eqSettings() {
        return mEqSettings;
    }

    public SpkSetupSettings spkSetupSettings() {
        return mSpkSetupSettings;
    }

    public SpkConfigurationSettings spkConfigurationSettings() {
        return mSpkConfigurationSettings;
    }

    public BatteryMonitor batteryMonitor() {
        return mBatteryMonitor;
    }

    public DDDSettings dddSettings() {
        return mDDDSettings;
    }

    public ScoutModeSettings scoutModeSettings() {
        return mScoutModeSettings;
    }

    public QuickControlSettings quickControlSettings() {
        return mQuickControlSettings;
    }

    public HardwareControl hardwareControl() {
        return mHardwareControl;
    }

    public AutoConnect autoConnect() {
        return mAutoConnect;
    }

    public LEDControl ledControl() {
        return mLEDControl;
    }

    public JackSelectorControl jackSelectorControl() {
        return mJackSelectorControl;
    }

    public UserProfileSettings userProfileSettings() {
        return mUserProfileSettings;
    }

    public synchronized void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    private synchronized ArrayList<Listener> listeners() {
        return new ArrayList<Listener>(mListeners);
    }

    /**
     * The speaker the app works with, once its features are queried over an open link (its session
     * stands), or null. A Bluetooth speaker is known by its Bluetooth address, a USB accessory by
     * its name.
     */
    public SCDevice getActiveDevice() {
        SoundCoreDevice device = lib().getActiveDevice();
        if (device == null || !lib().isDeviceReady()) {
            return null;
        }
        CtBluetoothDevice bt = CtBluetoothDeviceManager.instance().getConnectedMediaBluetoothDevice();
        String address = (bt != null && device.equals(bt)) ? bt.getAddress() : device.getName();
        return new SCDevice(address, device.getName(), device.getFriendlyName());
    }

    /**
     * The speaker connected over Bluetooth, whether or not it is active; null when there is none.
     */
    public SCDevice getConnectedDevice() {
        CtBluetoothDevice bt = CtBluetoothDeviceManager.instance().getConnectedMediaBluetoothDevice();
        return bt == null ? null : new SCDevice(bt.getAddress(), bt.getName(), null);
    }

    /**
     * False only when a speaker is connected whose name the manager does not accept.
     */
    public boolean isCurrentDeviceSupported() {
        SCDevice device = getConnectedDevice();
        return device == null || mConfig.isDeviceSupported(device.deviceBroadcastName());
    }

    public void retryInitCurrentDevice() {
        lib().retryCheckAndQueryDeviceFeature();
    }

    public void retryQueryDeviceFeatures() {
        lib().retryCheckAndQueryDeviceFeature();
    }

    public void registerClientForDeviceCallback(Object client) {
        lib().registerClientForDeviceCallback(client);
    }

    public void unRegisterClientForDeviceCallback(Object client) {
        lib().unRegisterClientForDeviceCallback(client);
    }

    public boolean connectDevice() {
        return lib().connectDevice();
    }

    public void requestControl() {
        lib().requestControl();
    }

    public void releaseControl() {
        lib().releaseControl();
    }

    public boolean isInControl() {
        return lib().isInControl();
    }

    public void setControlRevoked(boolean revoked) {
        mControlRevoked = revoked;
    }

    public boolean isControlRevoked() {
        return mControlRevoked;
    }

    public void setRfcommFailed(boolean failed) {
        mRfcommFailed = failed;
    }

    public boolean hasRfcommFailed() {
        return mRfcommFailed;
    }

    public void setRFcommFailFromDeviceMainPage(boolean failed) {
        mRfcommFailFromDeviceMainPage = failed;
        CtUtilityLogger.v(TAG, "setRFcommFailFromDeviceMainPage() - " + failed);
    }

    /**
     * The back panel page of the remote is offered when the speaker has hardware buttons.
     */
    public boolean supportRemoteBackPanelControl() {
        return lib().isHardwareButtonSupported();
    }

    public boolean supportRestoreDefault() {
        stFeatureControl featureControl = lib().getFeatureControl();
        return featureControl != null && featureControl.isFeatureSupported(stFeatureControl.Feature.RESTORE_DEFAULT);
    }

    public void restoreDefault() {
        lib().restoreDefault();
    }

    public void simulateError(CtUtilityErrorSim.SIMULATED_ERROR_EVENT event) {
        lib().simulateError(event);
    }

    /**
     * Drops the settings' listeners (the screens are going away). The profiles are read again at
     * once when the speaker is ready, so they stay usable.
     */
    public void cleanupListeners() {
        mProfileSettings.cleanupListeners();
        mEqSettings.cleanupListeners();
        mSpkSetupSettings.cleanupListeners();
        mSpkConfigurationSettings.cleanupListeners();
        mBatteryMonitor.cleanupListeners();
        mDDDSettings.cleanupListeners();
        mScoutModeSettings.cleanupListeners();
        mAutoConnect.cleanupListeners();
        mLEDControl.cleanupListeners();
        mJackSelectorControl.cleanupListeners();
        mUserProfileSettings.cleanupListeners();
        if (lib().isDeviceReady()) {
            mProfileSettings.init();
        }
    }
}
