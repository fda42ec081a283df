package com.fennolor.ossrv.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A bonded Bluetooth device with its state in this layer's numbering: 1 unpaired, 2 pairing,
 * 3 paired, 4 disconnecting, 5 connecting, 6 connected (media profile). Two objects are equal
 * when they stand for the same address.
 */
public class CtBluetoothDevice {

	static final int STATE_UNPAIRED = 1;
	static final int STATE_PAIRING = 2;
	static final int STATE_PAIRED = 3;
	static final int STATE_DISCONNECTING = 4;
	static final int STATE_CONNECTING = 5;
	public static final int STATE_CONNECTED = 6;

	private final BluetoothDevice mDevice;
	private final int mDeviceState;

	CtBluetoothDevice(BluetoothDevice device, int deviceState) {
		mDevice = device;
		mDeviceState = deviceState;
	}

	public BluetoothDevice getBluetoothDevice() {
		return mDevice;
	}

	public String getName() {
		return mDevice.getName();
	}

	public String getAddress() {
		return mDevice.getAddress();
	}

	public int getDeviceState() {
		return mDeviceState;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof CtBluetoothDevice)
				&& getAddress().equals(((CtBluetoothDevice) o).getAddress());
	}

	@Override
	public int hashCode() {
		return getAddress().hashCode();
	}
}
