package com.fennolor.logic.device;

import android.content.Context;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.config.SoundCoreManagerConfig;
import com.fennolor.lib.soundcoreMgr.stParamDDD;
import com.fennolor.lib.soundcoreMgr.stParamEx;
import com.fennolor.lib.soundcoreMgr.stParamsVIP;
import com.fennolor.lib.soundcoreMgr.stProfileInfo;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.util.Observable;
import java.util.Observer;

/**
 * The app's link to the speaker: an Observable over CtSoundCoreManager. It offers the profile calls
 * under the names ProfileSettings uses, hands the manager to the other settings classes through
 * lib(), and passes each manager notification on to its own observers as a typed callback:
 * DeviceEventCallback for life-cycle events, one Get...Callback per device reply. Other manager
 * events (EQ preset updated, speaker configuration changed, ...) are passed on as they are.
 * Observers are called on the manager's notification thread.
 */
public class DeviceControl extends Observable {
    private CtSoundCoreManager mLib = null;
    private Context mContext = null;

    private final Observer mLibObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            Object callback = translate(arg);
            if (callback != null) {
                setChanged();
                notifyObservers(callback);
            }
        }
    };

    /**
     * Starts the device manager and listens to it. Only the first call does anything, unless a new
     * manager instance has been put in place since.
     */
    public void init(Context context, SoundCoreManagerConfig config) {
        CtSoundCoreManager lib = CtSoundCoreManager.instance();
        if (lib != mLib) {
            if (mLib != null) {
                mLib.deleteObserver(mLibObserver);
            }
            mLib = lib;
            mContext = context;
            lib.init(context, config);
            lib.addObserver(mLibObserver);
        }
    }

    /**
     * The application context, or null before init.
     */
    public Context getContext() {
        return mContext;
    }

    public CtSoundCoreManager lib() {
        return CtSoundCoreManager.instance();
    }

    public boolean supportMalcolmSubFeature(int mask) {
        return (lib().getSupportedMalcolmSubFeatures() & mask) != 0;
    }

    public int getNumProfile(byte type) {
        return lib().getNumMalcolmProfile(type);
    }

    public stProfileInfo getProfileInfo(byte type, int index) {
        return lib().getMalcolmProfileInfo(type, index);
    }

    public void getActiveProfile(byte type) {
        lib().getActiveMalcolmProfile(type);
    }

    public void loadProfile(byte type, int index) {
        lib().loadMalcolmProfile(type, index);
    }

    public void saveProfile(byte type, int index) {
        lib().saveMalcolmProfile(type, index);
    }

    public void restoreProfile(byte type, int index) {
        lib().restoreMalcolmProfile(type, index);
    }

    /**
     * Returns the callback for a manager notification, or null for one nobody here uses.
     */
    static Object translate(Object arg) {
        if (arg instanceof CtSoundCoreManager.EVENT) {
            switch ((CtSoundCoreManager.EVENT) arg) {
                case QUERY_FEATURE_COMPLETE:
                    return new DeviceEventCallback(DeviceEvent.eDeviceEvent_DeviceReady);
                case DEVICE_CONNECTED:
                    return new DeviceEventCallback(DeviceEvent.eDeviceEvent_Connected);
                case DEVICE_DISCONNECTED:
                    return new DeviceEventCallback(DeviceEvent.eDeviceEvent_Disconnected);
                case RFCOMM_DEVICE_SWITCH:
                    return new DeviceEventCallback(DeviceEvent.eDeviceEvent_DeviceSwitched);
                case RFCOMM_CONNECT_FAILURE:
                    return new DeviceEventCallback(DeviceEvent.eDeviceEvent_RFCommConnectFailure);
                case CONTROL_STATE_REVOKED:
                    return new DeviceEventCallback(DeviceEvent.eDeviceEvent_ControlRevoke);
                case CONTROL_STATE_ERROR:
                    return new DeviceEventCallback(DeviceEvent.eDeviceEvent_ControlStateError);
                default:
                    return arg;
            }
        }
        if (arg instanceof CtBluetoothDeviceManagerCallbackWrapper) {
            CtBluetoothDeviceManagerCallbackWrapper w = (CtBluetoothDeviceManagerCallbackWrapper) arg;
            if (w.getEvent() == CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM) {
                return reply(w);
            }
        }
        return null;
    }

    private static int num(CtBluetoothDeviceManagerCallbackWrapper w, int i) {
        return ((Number) w.getParam(i)).intValue();
    }

    private static long num64(CtBluetoothDeviceManagerCallbackWrapper w, int i) {
        return ((Number) w.getParam(i)).longValue();
    }

    /**
     * Argument layouts are those CtSoundCoreManager.processResponse builds: args[0] is the command.
     */
    private static Object reply(CtBluetoothDeviceManagerCallbackWrapper w) {
        switch (num(w, 0)) {
            case 17:
                return params(w);
            case 26:
                return new GetProfileCallback(num(w, 1) == 0 ? GetProfileCallback.Type.Playback
                        : GetProfileCallback.Type.Recording, num(w, 2));
            case 35:
                return new GetAudioLevelCallback(num(w, 1), num(w, 2));
            case 36:
                return new GetAudioMuteCallback(num(w, 1), (Boolean) w.getParam(2));
            case 38:
                // op 1 carries the button states; op 2 is the supported-button mask.
                return num(w, 1) == 1 ? new GetHardwareButtonCallback(num64(w, 2)) : null;
            case 39:
                return new GetBatteryCallback(num(w, 2), -1);
            case 40:
                return new GetBatteryCallback(-1, num64(w, 2));
            case 41:
                return new GetSpeakerConfigurationCallback(num(w, 2));
            case 49:
                return new GetAutoConnectCallback(num(w, 1) != 0);
            case 57: {
                // ops 2 to 4 are the feature query answers of the initialisation.
                int op = num(w, 1);
                return (op == 1 || op == 5) ? new GetFeatureControlCallback(op == 5, num64(w, 2)) : null;
            }
            case 58:
                return new GetLEDControlCallback(num64(w, 2), num64(w, 3));
            case 60:
                return new GetJackSelectorCallback(num(w, 2), num(w, 3), num(w, 4));
            default:
                return null;
        }
    }

    /**
     * Command 17: either {17, 1, etFeature, param, Float} or {17, n, stParamEx|stParamsVIP|stParamDDD, module}.
     */
    private static GetParamCallback params(CtBluetoothDeviceManagerCallbackWrapper w) {
        Object block = w.getParam(2);
        if (block instanceof stParamEx) {
            return new GetParamCallback(((stParamEx) block).param, ((stParamEx) block).value);
        } else if (block instanceof stParamsVIP) {
            return new GetParamCallback(((stParamsVIP) block).param, ((stParamsVIP) block).value);
        } else if (block instanceof stParamDDD) {
            return new GetParamCallback(((stParamDDD) block).param, ((stParamDDD) block).value);
        }
        return new GetParamCallback(new Object[] { w.getParam(3) },
                new float[] { ((Number) w.getParam(4)).floatValue() });
    }
}
