package com.fennolor.ossrv.bluetooth;

import android.hardware.usb.UsbAccessory;

import java.util.Observable;

/**
 * Hands USB accessory events to its observers as Object[]{Event, String address} or, for DATA,
 * Object[]{Event, String address, String data}. Data bytes travel as ISO-8859-1 characters, one
 * character per byte.
 */
public class UsbDataBroadcast extends Observable {

	public enum Event {
		CONNECTED,
		DISCONNECTED,
		DATA
	}

	private static UsbDataBroadcast theInstance = new UsbDataBroadcast();

	public static UsbDataBroadcast instance() {
		return theInstance;
	}

	private UsbDataBroadcast() {
	}

	/**
	 * The address of an accessory: its serial number, or its model when it has none.
	 */
	public static String addressOf(UsbAccessory accessory) {
		String serial = accessory.getSerial();
		return (serial != null) ? serial : accessory.getModel();
	}

	public void post(Event event, String address, String data) {
		setChanged();
		if (event == Event.DATA) {
			notifyObservers(new Object[] { event, address, data });
		} else {
			notifyObservers(new Object[] { event, address });
		}
	}
}
