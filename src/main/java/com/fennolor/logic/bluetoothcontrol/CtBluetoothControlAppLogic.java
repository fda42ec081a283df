/*
 * Singleton that reads and writes the speaker welcome-message flag in the shared preference file
 * through CtUtilitySharedPreference. It borrows its context from CtBluetoothDeviceManager, so both
 * methods act only after that manager's init has run.
 */
package com.fennolor.logic.bluetoothcontrol;

import android.content.Context;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;

/**
 * App-side Bluetooth control settings: whether the speaker's welcome message is on, kept in the
 * app's shared preferences (on until switched off).
 */
public class CtBluetoothControlAppLogic {

	private static final String TAG = "CtBluetoothControlAppLogic";
	private static final String PREFERENCE_FILE = "SBCentralPreference";
	private static final String KEY_WELCOME_MESSAGE = "Welcome Message Enable";

	private static final CtBluetoothControlAppLogic theInstance = new CtBluetoothControlAppLogic();

	public static CtBluetoothControlAppLogic instance() {
		return theInstance;
	}

	private CtBluetoothControlAppLogic() {
	}

	public boolean getWelcomeMessageState() {
		Context context = CtBluetoothDeviceManager.instance().getContext();
		// Before the manager is initialised, the flag reads as on, which matches the stored
		// default.
		if (context == null)
			return true;
		return CtUtilitySharedPreference.getPreference(context, PREFERENCE_FILE,
				KEY_WELCOME_MESSAGE, true);
	}

	public void setWelcomeMessageState(boolean enabled) {
		Context context = CtBluetoothDeviceManager.instance().getContext();
		// Before init the new state is dropped with a warning and is not kept for later.
		if (context == null) {
			CtUtilityLogger.w(TAG, "setWelcomeMessageState() - Bluetooth manager not initialized");
			return;
		}
		CtUtilitySharedPreference.setPreference(context, PREFERENCE_FILE, KEY_WELCOME_MESSAGE,
				enabled);
	}
}
