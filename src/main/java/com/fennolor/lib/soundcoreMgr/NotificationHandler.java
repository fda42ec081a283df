package com.fennolor.lib.soundcoreMgr;

import android.os.Handler;
import android.os.Message;

import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;

import java.lang.ref.WeakReference;

/**
 * Delivers events on the manager's handler thread: 1 a Bluetooth manager event to the device
 * manager; 2 a device status wrapper and 3 a manager EVENT to the observers; 4 the delayed
 * notice that a Bluetooth device connected.
 */
class NotificationHandler extends Handler {

	private final WeakReference<CtSoundCoreManager> mManager;

	NotificationHandler(CtSoundCoreManager manager) {
		mManager = new WeakReference<CtSoundCoreManager>(manager);
	}

	@Override
	public void handleMessage(Message msg) {
		CtSoundCoreManager manager = mManager.get();
		if (manager == null)
			return;
		switch (msg.what) {
		case 1:
			manager.handleBluetoothEvent((CtBluetoothDeviceManagerCallbackWrapper) msg.obj);
			break;
		case 2:
		case 3:
			manager.notifyObservers(msg.obj);
			break;
		case 4:
			manager.handleDelayedDeviceConnectedNotification(msg.obj);
			break;
		default:
			break;
		}
	}
}
