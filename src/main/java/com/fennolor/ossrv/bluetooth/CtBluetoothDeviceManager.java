/*
 * Process-wide singleton over the default Bluetooth adapter. init stores the context and asks for
 * an A2DP proxy, which arrives asynchronously in mProfileListener. Until that proxy is present,
 * device states fall back to the bond state and no connected media device is reported. The bonded
 * list is rebuilt and sorted by address on every query, so an index names the same device only
 * while the set of bonds stays unchanged. When notify is non-zero, mReceiver turns Bluetooth
 * broadcasts into observer notifications and posts USB accessory broadcasts to UsbDataBroadcast.
 */
package com.fennolor.ossrv.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Set;

/**
 * Watches Android's Bluetooth adapter for bonded devices and the media (A2DP) connection, and
 * passes adapter, device and USB accessory broadcasts on: Bluetooth ones to its observers as
 * CtBluetoothDeviceManagerCallbackWrapper, USB ones through UsbDataBroadcast.
 */
public class CtBluetoothDeviceManager extends Observable {

	private static final String TAG = "CtBluetoothDeviceManager";

	/**
	 * Created eagerly when the class loads, so instance() never returns null.
	 */
	private static CtBluetoothDeviceManager theInstance = new CtBluetoothDeviceManager();

	public static CtBluetoothDeviceManager instance() {
		return theInstance;
	}

	private Context mContext = null;
	private BluetoothAdapter mAdapter = null;
	/**
	 * Written by the profile listener and read by the query methods; each reader copies it into a
	 * local once, so a disconnect between the null check and the use cannot cause a null
	 * dereference.
	 */
	private volatile BluetoothProfile mA2dp = null;

	private CtBluetoothDeviceManager() {
	}

	/**
	 * Only the first call counts.
	 *
	 * @param appContext the application context, kept for the life of the process.
	 * @param notify non-zero to pass broadcasts on to observers; 0 to only answer queries.
	 */
	public void init(Context appContext, int notify) {
		// A second call is ignored even with a different notify value, so the first caller decides
		// whether broadcasts are forwarded.
		if (mContext != null) {
			CtUtilityLogger.w(TAG, "init() - already initialized");
			return;
		}
		mContext = appContext;
		// The adapter is null on hardware without Bluetooth; the queries then report no bonded
		// devices and no connected one.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter != null) {
			// Asynchronous: mA2dp stays null until onServiceConnected runs.
			mAdapter.getProfileProxy(appContext, mProfileListener, BluetoothProfile.A2DP);
		}
		if (notify != 0) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_UUID);
			filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
			filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
			// Without a handler argument, the receiver runs on the app's main thread, so observers
			// are notified there.
			appContext.registerReceiver(mReceiver, filter);
		}
	}

	/**
	 * @return the application context given to init, or null before init.
	 */
	public Context getContext() {
		return mContext;
	}

	public int getNumBondedBluetoothDevice() {
		return bondedDevices().size();
	}

	/**
	 * Bonded devices are indexed in address order.
	 */
	public CtBluetoothDevice getBondedBluetoothDevice(int idx) {
		List<BluetoothDevice> devices = bondedDevices();
		// The list is rebuilt on each call, so an index taken from getNumBondedBluetoothDevice may
		// be out of range if bonds changed meanwhile; null is returned then.
		if (idx < 0 || idx >= devices.size())
			return null;
		BluetoothDevice device = devices.get(idx);
		return new CtBluetoothDevice(device, stateOf(device));
	}

	/**
	 * @return the bonded device connected over the media profile, or null when none is.
	 */
	public CtBluetoothDevice getConnectedMediaBluetoothDevice() {
		BluetoothProfile a2dp = mA2dp;
		if (mAdapter == null || !mAdapter.isEnabled() || a2dp == null)
			return null;
		for (BluetoothDevice device : a2dp.getConnectedDevices()) {
			// Only a bonded device counts, and the first one in the proxy's list is returned.
			if (device.getBondState() == BluetoothDevice.BOND_BONDED)
				return new CtBluetoothDevice(device, CtBluetoothDevice.STATE_CONNECTED);
		}
		return null;
	}

	private List<BluetoothDevice> bondedDevices() {
		List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		// A null bond set is treated as empty.
		Set<BluetoothDevice> bonded = (mAdapter != null) ? mAdapter.getBondedDevices() : null;
		if (bonded != null)
			devices.addAll(bonded);
		Collections.sort(devices, new Comparator<BluetoothDevice>() {
			@Override
			public int compare(BluetoothDevice a, BluetoothDevice b) {
				// Address order keeps the indexes stable between calls.
				return a.getAddress().compareTo(b.getAddress());
			}
		});
		return devices;
	}

	private int stateOf(BluetoothDevice device) {
		BluetoothProfile a2dp = mA2dp;
		// The media state wins over the bond state: a device connecting over A2DP reports 5, while
		// a disconnected bonded one falls through to 3.
		int mediaState = (a2dp != null) ? a2dp.getConnectionState(device)
				: BluetoothProfile.STATE_DISCONNECTED;
		if (mediaState != BluetoothProfile.STATE_DISCONNECTED)
			return mediaStateOf(mediaState);
		switch (device.getBondState()) {
		case BluetoothDevice.BOND_BONDED:
			return CtBluetoothDevice.STATE_PAIRED;
		case BluetoothDevice.BOND_BONDING:
			return CtBluetoothDevice.STATE_PAIRING;
		default:
			return CtBluetoothDevice.STATE_UNPAIRED;
		}
	}

	private static int mediaStateOf(int profileState) {
		switch (profileState) {
		case BluetoothProfile.STATE_CONNECTED:
			return CtBluetoothDevice.STATE_CONNECTED;
		case BluetoothProfile.STATE_CONNECTING:
			return CtBluetoothDevice.STATE_CONNECTING;
		case BluetoothProfile.STATE_DISCONNECTING:
			return CtBluetoothDevice.STATE_DISCONNECTING;
		default:
			// Disconnected and unknown profile states map to paired (3), which is what the
			// receiver reports when a media connection drops.
			return CtBluetoothDevice.STATE_PAIRED;
		}
	}

	private void giveNotification(CtBluetoothDeviceManagerEvents event, Object[] params) {
		// Observable.notifyObservers does nothing unless the changed flag is set first.
		setChanged();
		notifyObservers(new CtBluetoothDeviceManagerCallbackWrapper(event, params));
	}

	private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			CtUtilityLogger.d(TAG, "media profile service connected");
			mA2dp = proxy;
			// This is sent even when init was called with notify 0; it tells observers that states
			// can now include media connections.
			giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_LIST_INITIALIZED, null);
		}

		@Override
		public void onServiceDisconnected(int profile) {
			CtUtilityLogger.d(TAG, "media profile service disconnected");
			// From here on, queries fall back to the bond state until the proxy returns.
			mA2dp = null;
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			CtUtilityLogger.v(TAG, "onReceive() - " + action);

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// ERROR stands in when the broadcast carries no state extra.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				giveNotification(CtBluetoothDeviceManagerEvents.BT_STATE_CHANGED, new Object[] { state });
			} else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)
					|| UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
				UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				// The address is null when the broadcast has no accessory.
				String address = (accessory != null) ? UsbDataBroadcast.addressOf(accessory) : null;
				UsbDataBroadcast.instance().post(
						UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)
								? UsbDataBroadcast.Event.CONNECTED : UsbDataBroadcast.Event.DISCONNECTED,
						address, null);
			} else {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bond, UUID and A2DP broadcasts without a device are ignored.
				if (device == null)
					return;
				if (BluetoothDevice.ACTION_UUID.equals(action)) {
					giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_PROFILE_UPDATE,
							new Object[] { new CtBluetoothDevice(device, stateOf(device)) });
				} else {
					// For an A2DP change the state comes from the broadcast's own extra; for a
					// bond change it is queried again through stateOf.
					int state = BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)
							? mediaStateOf(intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
									BluetoothProfile.STATE_DISCONNECTED))
							: stateOf(device);
					giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED,
							new Object[] { new CtBluetoothDevice(device, state) });
				}
			}
		}
	};
}
