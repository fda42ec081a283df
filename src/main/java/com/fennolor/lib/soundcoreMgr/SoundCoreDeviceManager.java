package com.fennolor.lib.soundcoreMgr;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Message;

import com.fennolor.lib.soundcoreMgr.config.SoundCoreManagerConfig;
import com.fennolor.lib.utility.CtUtilityErrorSim;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Watches the Bluetooth and USB device managers and keeps at most one active device. Events reach
 * listeners only as messages posted to the notification handler.
 */
public class SoundCoreDeviceManager implements Observer {

	private final static String TAG = "SoundCoreDeviceManager";

	private WeakReference<RFCommHandler> mRfCommHandler;
	private WeakReference<ResponseThread> mResponseQueue;
	private WeakReference<CommandThread> mCommandQueue;
	private NotificationHandler mNotificationHandler;

	private CtBluetoothDeviceManager mBtDevManager = null;
	private UsbSoundCoreDeviceManager mUsbDevManager = null;
	private SoundCoreDevice mActiveDevice = null;
	private final Object mDeviceLock = new Object();
	/**
	 * Static, so constructing a second manager replaces the config for every instance. The only
	 * sign of this is a warning.
	 */
	private static SoundCoreManagerConfig theConfig = null;

	SoundCoreDeviceManager(Context context, SoundCoreManagerConfig config,
			NotificationHandler notificationHandler,
			RFCommHandler rfcommHandler, ResponseThread responseQueue,
			CommandThread commandQueue) {
		if (config == null) {
			throw new IllegalArgumentException("init() with null config");
		}

		if (theConfig != null) {
			CtUtilityLogger.w(TAG, "init() - config is already assigned");
		}
		theConfig = config;

		mNotificationHandler = notificationHandler;
		// Held weakly: once the RF comm handler or response queue is gone, setActiveDevice leaves
		// the active device unchanged and returns false.
		mRfCommHandler = new WeakReference<RFCommHandler>(rfcommHandler);
		mResponseQueue = new WeakReference<ResponseThread>(responseQueue);
		mCommandQueue = new WeakReference<CommandThread>(commandQueue);

		mBtDevManager = CtBluetoothDeviceManager.instance();
		// Passing the application context means the Bluetooth manager never keeps an Activity
		// alive.
		mBtDevManager.init(context.getApplicationContext(), 1);
		mBtDevManager.addObserver(this);

		// Below Jelly Bean mUsbDevManager stays null, so only Bluetooth devices can become active.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mUsbDevManager = new UsbSoundCoreDeviceManager(
					context.getApplicationContext(), mResponseQueue);
			mUsbDevManager.addObserver(this);
		}

	}

	@Override
	/*
	 * According to observed object, do the following: CtBluetoothDeviceManager
	 * object (BT device manager) - post the event to the notification handler;
	 * UsbSoundCoreDeviceManager object (USB device manager) -
	 * checkAndQueryDeviceFeatures()
	 */
	public void update(Observable observable, Object data) {
		if (observable != null) {
			// Bluetooth events are only queued here. Any USB change re-evaluates the active device
			// at once and queries features.
			if (observable.equals(mBtDevManager) == true) {
				/*
				 * Handle state change events
				 */
				if ((data != null) && (data instanceof CtBluetoothDeviceManagerCallbackWrapper)) {
					// 1: Bluetooth event notification
					Message message = Message
							.obtain(
									mNotificationHandler,
									1,
									data);

					mNotificationHandler.sendMessage(message);
				}
			} else if (observable.equals(mUsbDevManager) == true) {
				checkAndQueryDeviceFeatures();
			}
		}
	}

	private void giveNotification(CtBluetoothDeviceManagerEvents eventType,
			Object[] eventArgs) {
		CtBluetoothDeviceManagerCallbackWrapper data = new CtBluetoothDeviceManagerCallbackWrapper(
				eventType, eventArgs);

		// 2: device status change notification
		Message message = Message.obtain(mNotificationHandler,
				2,
				data);
		mNotificationHandler.sendMessage(message);
	}

	private void giveNotification(CtSoundCoreManager.EVENT soundCoreMgrEvent) {
		// 3: SoundCore manager event notification
		Message message = Message.obtain(mNotificationHandler,
				3,
				soundCoreMgrEvent);
		mNotificationHandler.sendMessage(message);
	}

	/**
	 * Counts bonded Bluetooth devices only; a USB device is not included.
	 */
	int numDevices() {
		return mBtDevManager.getNumBondedBluetoothDevice();
	}

	SoundCoreDevice activeDevice() {
		return mActiveDevice;
	}

	/*
	 * Check that device is supported by user config and that service assigned to
	 * the device exist.
	 */
	private boolean isSupportedBtDevice(CtBluetoothDevice device) {
		String name = device.getName();

		// A name rejected by the config fails silently. Only a name that passes the config but
		// fails the device check posts RFCOMM_CONNECT_FAILURE.
		if (theConfig.isDeviceSupported(name) == false) {
			return false;
		}

		if (BtSoundCoreDevice.isSupportedDevice(device))
			return true;

		giveNotification(CtSoundCoreManager.EVENT.RFCOMM_CONNECT_FAILURE);
		return false;
	}

	/*
	 * Check whether the USB device is supported for SoundCore Manager.
	 */
	private boolean isSupportedUsbDevice(UsbSoundCoreDevice device) {
		String address = device.getAddress();
		if (theConfig.isUsbDeviceSupported(address) == false) {
			return false;
		}

		return true;
	}

	private void updateCommandQueueDevice() {
		if (mCommandQueue.get() != null) {
			mCommandQueue.get().setDevice(mActiveDevice);
		}
	}

	/*
	 * Get active device and set it.
	 */
	private boolean updateActiveDevice() {
		CtUtilityLogger.v(TAG, "updateActiveDevice()");
		boolean changed = false;
		CtBluetoothDevice btDevice = mBtDevManager
				.getConnectedMediaBluetoothDevice();
		UsbSoundCoreDevice usbDevice = null;

		if (mUsbDevManager != null) {
			usbDevice = mUsbDevManager.getConnectedDevice();
		}

		// Priority rule: a connected Bluetooth media device always wins over USB, and USB is used
		// only when no Bluetooth device is connected.
		if (mActiveDevice == null) {
			// No active device
			if (btDevice != null) {
				// Bluetooth device becomes the active device
				if (isSupportedBtDevice(btDevice)) {
					CtUtilityLogger
							.d(TAG, "updateActiveDevice() - set bluetooth device");
					changed = setActiveDevice(btDevice);
				}
			} else {
				if (usbDevice != null) {
					// USB device becomes the active device
					CtUtilityLogger.d(TAG, "updateActiveDevice() - check USB device: "
							+ usbDevice.getAddress());

					if (isSupportedUsbDevice(usbDevice)) {
						CtUtilityLogger.d(TAG, "updateActiveDevice() - set USB device");
						changed = setActiveDevice(usbDevice);
					}
				}
			}

		} else {
			// There is an active device
			if (btDevice == null) {
				// Active device is not Bluetooth
				if (usbDevice != null) {
					if (isSupportedUsbDevice(usbDevice)) {
						// Active device is a USB.
						CtUtilityLogger
								.d(TAG, "updateActiveDevice() - changed USB device");
						changed = setActiveDevice(usbDevice);
					} else {
						CtUtilityLogger
								.d(TAG,
										"updateActiveDevice() - usb device is not supported, reset active device");
						resetActiveDevice();
						changed = true;
					}
				} else {
					// No Bluetooth or USB device is present, reset active device
					CtUtilityLogger
							.d(TAG,
									"updateActiveDevice() - no bluetooth or USB device present, reset active device");
					resetActiveDevice();
					changed = true;
				}

			} else if (mActiveDevice instanceof BtSoundCoreDevice) {
				// Both active and selected devices are Bluetooth
				BtSoundCoreDevice activeBtDevice = (BtSoundCoreDevice) mActiveDevice;

				// Compare Bluetooth devices
				if (activeBtDevice.get().equals(btDevice) == false) {
					CtUtilityLogger
							.d(TAG, "updateActiveDevice() - bluetooth device changed");

					if (isSupportedBtDevice(btDevice)) {
						changed = setActiveDevice(btDevice);
					} else {
						CtUtilityLogger
								.d(TAG,
										"updateActiveDevice() - bluetooth device is not supported, reset active device");
						resetActiveDevice();
						changed = true;
					}
				}
			} else {
				// Active device is a USB device
				CtUtilityLogger
						.d(TAG, "updateActiveDevice() - change active device to bluetooth");
				// If the new Bluetooth device is unsupported, the current USB device stays active
				// and changed stays false.
				if (isSupportedBtDevice(btDevice)) {
					// Active device is a Bluetooth device. Set active device to
					// Bluetooth
					changed = setActiveDevice(btDevice);
				}
			}
		}

		// The manager is reset before the command queue is pointed at the new device, so no
		// command reaches it with old state.
		if (changed) {
			CtSoundCoreManager.instance().reset();
			updateCommandQueueDevice();
		}
		CtUtilityLogger
				.d(TAG,
						"updateActiveDevice() - changed: "
								+ changed
								+ ", device: "
								+ ((mActiveDevice == null) ? "no device"
										: mActiveDevice.getName()));
		return changed;
	}

	private void resetActiveDevice() {
		CtUtilityLogger.v(TAG, "resetActiveDevice()");
		if (mActiveDevice != null) {
			// Disconnect before dropping the reference. DEVICE_DISCONNECTED is posted only if a
			// device was actually active.
			mActiveDevice.disconnect();
			mActiveDevice = null;

			giveNotification(CtSoundCoreManager.EVENT.DEVICE_DISCONNECTED);
		}
	}

	private boolean setActiveDevice(CtBluetoothDevice device) {
		CtUtilityLogger.v(TAG,
				"setActiveDevice() - bluetooth device: " + device.getName());
		boolean activeDeviceChanged = false;

		// The swap and its notification happen under mDeviceLock, so the two overloads cannot
		// interleave.
		synchronized (mDeviceLock) {
			// RF comm handler and response queue cannot be NULL
			if ((mRfCommHandler.get() != null)
					&& (mResponseQueue.get() != null)) {
				if (mActiveDevice == null) {
					// No active device
					mActiveDevice = new BtSoundCoreDevice(device,
							mRfCommHandler.get(), mResponseQueue.get());
					giveNotification(CtSoundCoreManager.EVENT.DEVICE_CONNECTED);
					activeDeviceChanged = true;
				} else {
					// Active device existed, compare devices
					if (mActiveDevice.equals(device) == false) {
						// The switch notice is posted before the old device is disconnected and
						// replaced.
						giveNotification(CtSoundCoreManager.EVENT.RFCOMM_DEVICE_SWITCH);

						// Close active device
						mActiveDevice.disconnect();
						mActiveDevice = new BtSoundCoreDevice(device,
								mRfCommHandler.get(), mResponseQueue.get());
						activeDeviceChanged = true;
					}
				}
			}
		}
		CtUtilityLogger.d(
				TAG,
				"setActiveDevice() "
						+ "Bluetooth"
						+ " - "
						+ (activeDeviceChanged ? "changed" : "no change"));
		return activeDeviceChanged;
	}

	private boolean setActiveDevice(UsbSoundCoreDevice device) {
		CtUtilityLogger.v(TAG, "setActiveDevice() - USB device: "
				+ device.getName());
		boolean activeDeviceChanged = false;

		synchronized (mDeviceLock) {
			// RF comm handler and response queue cannot be NULL
			if ((mRfCommHandler.get() != null)
					&& (mResponseQueue.get() != null)) {
				if (mActiveDevice == null) {
					// No active device
					mActiveDevice = device;
					giveNotification(CtSoundCoreManager.EVENT.DEVICE_CONNECTED);
					activeDeviceChanged = true;
				} else {
					// Active device existed, compare devices
					if (mActiveDevice.equals(device) == false) {
						giveNotification(CtSoundCoreManager.EVENT.RFCOMM_DEVICE_SWITCH);
						// Close active device
						mActiveDevice.disconnect();
						mActiveDevice = device;
						activeDeviceChanged = true;
					}
				}
			}
		}
		CtUtilityLogger
				.d(TAG,
						"setActiveDevice() "
								+ "USB"
								+ " - "
								+ (activeDeviceChanged ? "changed"
										: "no change"));
		return activeDeviceChanged;
	}

	/**
	 * Features are queried whenever a device is active, even if it did not change.
	 */
	void checkAndQueryDeviceFeatures() {
		CtUtilityLogger.v(TAG, "checkAndQueryDeviceFeatures()");
		updateActiveDevice();

		if (mActiveDevice != null) {
			CtSoundCoreManager.instance().queryFeature();
		} else {
			CtUtilityLogger.v(TAG, "checkAndQueryDeviceFeature() - no active device");
		}
	}
    
	private void handleDeviceStateChanged(CtBluetoothDeviceManagerCallbackWrapper device){

		CtBluetoothDevice dev = null;

		CtUtilityLogger.v(TAG,"DEVICE_STATE_CHANGED event");

		// Param 0 must be a CtBluetoothDevice; a null would throw at getName().
		dev = (CtBluetoothDevice)device.getParam(0);

		CtUtilityLogger.v(TAG,"DEVICE_STATE_CHANGED event: device="+dev.getName());
		CtUtilityLogger.v(TAG,"DEVICE_STATE_CHANGED event: state="+dev.getDeviceState());	

		if (mActiveDevice != null && mActiveDevice.equals(dev) && dev.getDeviceState() != CtBluetoothDevice.STATE_CONNECTED)
		{
			CtUtilityLogger.v(TAG,"DEVICE_STATE_CHANGED event : DISCONNECTED");

			final Object[] params = {dev};			
			giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED, params);

			updateActiveDevice();
		}
		// Connected case: might be same device/switch device
		else if (dev.getDeviceState() == CtBluetoothDevice.STATE_CONNECTED)
		{
			CtUtilityLogger.v(TAG,"DEVICE_STATE_CHANGED event : CONNECTED");
			// Start a delayed device update:
			// update active device and query for device status

			// 4: delayed device connected notification
			Message msg = new Message();
			msg.what = 4;
			msg.obj = dev;

			// Debounce: a pending message for the same device object is dropped. Repeated connect
			// events within 2000 ms produce one delayed update.
			mNotificationHandler.removeMessages(msg.what, msg.obj);
			mNotificationHandler.sendMessageDelayed( msg, 2000L );
		}
	}
	
	private void handleBtStateChanged(CtBluetoothDeviceManagerCallbackWrapper event){
		CtUtilityLogger.v(TAG,"BT_STATE_CHANGED event");

		final Object[] params = {event};
		giveNotification(CtBluetoothDeviceManagerEvents.BT_STATE_CHANGED, params);

		/*
		 * Update active device if there is any device already connected, and BT
		 * is OFF.
		 * For other state changes, let the other events arriving later to take
		 * care of the connection process.
		 */

		int event_id = Integer.parseInt(event.getParam(0).toString());			

		// Param 0 must print as an integer, or parseInt throws. It is compared with
		// BluetoothAdapter states.
		if (event_id == BluetoothAdapter.STATE_OFF)
		{
			if (mActiveDevice != null && mActiveDevice instanceof BtSoundCoreDevice)
			{
				CtUtilityLogger.v(TAG,"BT_STATE_CHANGED event: STATE_OFF: DEVICE_DISCONNECTED");

				// The Bluetooth device is captured before updateActiveDevice can clear
				// mActiveDevice.
				final Object[] args = {((BtSoundCoreDevice)mActiveDevice).get()};
				giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED, args);

				updateActiveDevice();
			}
		}
	}
	
	 void handleBluetoothEvent(CtBluetoothDeviceManagerCallbackWrapper device) {
		 CtBluetoothDeviceManagerEvents cbEvent = device.getEvent();

			switch (cbEvent) {
				case DEVICE_STATE_CHANGED:
					handleDeviceStateChanged(device);
					break;
				
				case BT_STATE_CHANGED:
					handleBtStateChanged(device);
					break;

				case DEVICE_LIST_INITIALIZED:
				case DEVICE_PROFILE_UPDATE:
					/**
					 * listener for multiple device connections
					 * if there is an existing connected device when app launches,
					 * allow service layer to receive a notification of that device at app launch
					 */
					if (mActiveDevice == null) {
						// Only when nothing is active, so a profile update never replaces an
						// existing active device here.
						checkAndQueryDeviceFeatures();
					}
				// Falling through from the case above only reaches this break.
				default:
					break;
			}    
	 }
	 
	 /**
	  * Runs 2000 ms after a connect event. msgObj must be a CtBluetoothDevice. The active device
	  * is re-evaluated before listeners are notified, so they see the updated state.
	  */
	 void handleDelayedDeviceConnectedNotification(Object msgObj){
		 CtUtilityLogger.v(TAG,"handleMessage, SERVICES_DELAYED_DEVICE_CONNECTED_NOTIFICATION");

			CtBluetoothDevice device = (CtBluetoothDevice)msgObj;
			
			checkAndQueryDeviceFeatures();
			final Object[] params = {device};
			giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED, params);
	 }
	 
	 	void simulateError(CtUtilityErrorSim.SIMULATED_ERROR_EVENT event) {
	 		// Does nothing unless error simulation is enabled.
	 		if (CtUtilityErrorSim.isErrorSimulationEnabled() == true) {
				switch (event) {
				case ERROR_SIMULATE_SOUNDCORE_NO_ACTIVE_DEVICE_DETECTED:
					/*
					 * Give an indication to platform that there is no device
					 * available 
					 */
					String errorTag = "ErrorSimulated_" + TAG;
					CtUtilityLogger.d(errorTag,
							"Simulate no active device error when connected device is supported");
					resetActiveDevice();
					break;
				case ERROR_SIMULATE_SOUNDCORE_INCORRECT_ACTIVE_DEVICE_DETECTED:
					/*
					 * Give an indication to platform that there is an
					 * incorrect active device
					 */
					errorTag = "ErrorSimulated_" + TAG;
					CtUtilityLogger
							.d(errorTag,
									"Simulate incorrect active device error when connected device is supported");
					// Forces the first bonded device that differs from the active one, without any
					// support check. With zero bonded devices nothing changes.
					int numDev = mBtDevManager.getNumBondedBluetoothDevice();

					for (int idx = 0; idx < numDev; ++idx) {
						CtBluetoothDevice wrongDevice = CtBluetoothDeviceManager
								.instance().getBondedBluetoothDevice(idx);
						if ((mActiveDevice == null)
								|| (mActiveDevice.equals(wrongDevice) == false)) {
							setActiveDevice(wrongDevice);
							break;
						}
					}
					break;
				default:
					break;
				}
			}
	 	}
}
