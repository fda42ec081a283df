/*
 * Tracks the single USB accessory that counts as the connected device and tells observers whenever
 * that choice is reset. The constructor scans the accessory list at once, then subscribes to
 * UsbDataBroadcast. Connect and disconnect broadcasts trigger a fresh scan, while data broadcasts
 * go to the stored device only. The response queue is held weakly and handed to each
 * UsbSoundCoreDevice it builds, so no device is created once that queue has been collected.
 */
package com.fennolor.lib.soundcoreMgr;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.UsbDataBroadcast;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class UsbSoundCoreDeviceManager extends Observable {

	private static final String TAG = "UsbSoundCoreDeviceManager";

	private Context mContext;
	UsbManager mUsbManager;
	private WeakReference<ResponseThread> mResponseQueue;

	private UsbSoundCoreDevice mConnectedDevice = null;

	UsbSoundCoreDeviceManager(Context context,
			WeakReference<ResponseThread> responseQueueReference) {
		CtUtilityLogger.v(TAG, "UsbSoundCoreDeviceManager()");

		mContext = context.getApplicationContext();
		mUsbManager = (UsbManager) mContext
				.getSystemService(Context.USB_SERVICE);
		mResponseQueue = responseQueueReference;

		// Check for connected devices
		updateDevices();

		// Add observer for USB
		UsbDataBroadcast.instance().addObserver(mUsbObserver);
	}

	// Get list of connected devices and store them for future processing
	private void updateDevices() {
		boolean updated = false;
		UsbAccessory[] supportedDevice = mUsbManager.getAccessoryList();
		if (supportedDevice != null) {
			// The loop always breaks after the first accessory. An unsupported first accessory
			// leaves mConnectedDevice unchanged and sends no notification.
			for (UsbAccessory accessory : supportedDevice) {
				if (isSupportedAccessory(accessory)) {
					if (mResponseQueue.get() != null) {
						CtUtilityLogger.v(TAG, "updateDevices() - new USB device");
						// Every scan that finds a supported accessory builds a new device object
						// and notifies observers, even when the accessory is the same one as
						// before.
						mConnectedDevice = new UsbSoundCoreDevice(
								mResponseQueue.get(), accessory);
						updated = true;
					} else {
						CtUtilityLogger.v(TAG,
								"updateDevices() - response queue not available");
						updated = false;
					}
				} else {
					updated = false;
				}
				break; // Only the first accessory is used
			}
		} else {
			CtUtilityLogger.v(TAG, "updateDevices() - no USB devices");
			// Observers hear of a removal only if a device was stored, so repeated empty scans
			// stay silent.
			if (mConnectedDevice != null) {
				mConnectedDevice = null;
				updated = true;
			}
		}

		if (updated) {
			// Observable ignores notifyObservers() unless setChanged() is called first.
			setChanged();
			notifyObservers();
		}
	}

	private boolean isSupportedAccessory(UsbAccessory accessory) {
		String manufacturer = accessory.getManufacturer();
		// Only an exact, case-sensitive match with this fixed manufacturer string is accepted.
		if (manufacturer.equals("Creative Technology Ltd") == false) {
			return false;
		}

		return true;
	}

	UsbSoundCoreDevice getConnectedDevice() {
		return mConnectedDevice;
	}

	/*
	 * Receives USB broadcast events (connected, disconnected, data).
	 */
	Observer mUsbObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if (observable instanceof UsbDataBroadcast) {
				// The payload is an array whose first item is the event and second the address.
				// For DATA, a third item holds the message text.
				usbBroadcastReceived((Object[]) data);
			}
		}
	};

	private void usbBroadcastReceived(Object[] values) {
		UsbDataBroadcast.Event event = (UsbDataBroadcast.Event) values[0];

		switch (event) {
		case CONNECTED:
			deviceConnected((String) values[1]);
			break;

		case DISCONNECTED:
			deviceDisconnected((String) values[1]);
			break;

		case DATA:
			dataReceived((String) values[1], (String) values[2]);
			break;

		default:
			break;
		}
	}

	private void deviceConnected(String address) {
		CtUtilityLogger.v(TAG, "deviceConnected() - address: " + address);
		// Check connected device
		updateDevices();
	}

	private void deviceDisconnected(String address) {
		CtUtilityLogger.v(TAG, "deviceDisconnected() - address: " + address);
		// Check connected device now
		updateDevices();
	}

	private void dataReceived(String address, String data) {
		CtUtilityLogger.v(TAG, "dataReceived() - address: " + address
				+ ", message: " + data);
		// The address check drops data from any accessory other than the stored one.
		if ((mConnectedDevice != null) && mConnectedDevice.getAddress().equals(address)) {
			mConnectedDevice.dataReceived(data);
		}
	}
}
