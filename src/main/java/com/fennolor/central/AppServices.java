package com.fennolor.central;

import android.content.Context;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.quickcontrol.QuickControl;
import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * The app's services, one set per process. Every screen and service calls init with a context:
 * the first call starts them, each call is counted, and deviceServices() is there even before.
 */
public class AppServices {
    private static final String TAG = "AppServices";
    private static final AppServices sInstance = new AppServices();

    private final DeviceServices mDeviceServices = new DeviceServices();
    private Context mAppContext = null;
    private AlarmServices mAlarmServices = null;
    private QuickControl mQuickControl = null;
    private BluetoothDeviceManager mDeviceManager = null;
    private int mInitCount = 0;

    public static AppServices instance() {
        return sInstance;
    }

    public synchronized void init(Context context) {
        mInitCount++;
        // Does nothing once the device layer is started (see DeviceControl.init).
        mDeviceServices.init(context.getApplicationContext());
        if (mAppContext == null) {
            CtUtilityLogger.v(TAG, "init()");
            mAppContext = context.getApplicationContext();
            mAlarmServices = new AlarmServices(mAppContext);
            mDeviceManager = new BluetoothDeviceManager(mAppContext);
            mQuickControl = new QuickControl(mAppContext, mDeviceServices);
            mQuickControl.handleAppLaunch();
        }
    }

    /**
     * How often init has run; 0 until the first call.
     */
    public synchronized int getInitCount() {
        return mInitCount;
    }

    public DeviceServices deviceServices() {
        return mDeviceServices;
    }

    public AlarmServices alarmServices() {
        return mAlarmServices;
    }

    public QuickControl quickControl() {
        return mQuickControl;
    }

    public BluetoothDeviceManager deviceManager() {
        return mDeviceManager;
    }

    public void cleanupListeners() {
        mDeviceServices.cleanupListeners();
    }
}
