package com.fennolor.ossrv.bluetooth;

/**
 * An event with its parameters, as handed to observers.
 */
public class CtBluetoothDeviceManagerCallbackWrapper {

	private final CtBluetoothDeviceManagerEvents mEvent;
	private final Object[] mParams;

	public CtBluetoothDeviceManagerCallbackWrapper(CtBluetoothDeviceManagerEvents event,
			Object[] params) {
		mEvent = event;
		mParams = (params != null) ? params : new Object[0];
	}

	public CtBluetoothDeviceManagerEvents getEvent() {
		return mEvent;
	}

	/**
	 * @return the parameter at the index, or null past the last one.
	 */
	public Object getParam(int index) {
		return (index >= 0 && index < mParams.length) ? mParams[index] : null;
	}
}
