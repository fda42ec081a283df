package com.fennolor.ossrv.bluetooth;

/**
 * Events carried by a CtBluetoothDeviceManagerCallbackWrapper. DEVICE_RFCOMM_INPUTSTREAM carries
 * a parsed device reply, with the command id as its first parameter.
 */
public enum CtBluetoothDeviceManagerEvents {
	DEVICE_STATE_CHANGED,
	BT_STATE_CHANGED,
	DEVICE_LIST_INITIALIZED,
	DEVICE_PROFILE_UPDATE,
	DEVICE_RFCOMM_INPUTSTREAM,
}
