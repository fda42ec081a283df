package com.fennolor.lib.soundcoreMgr.config;

/**
 * Tells the SoundCore manager which devices it may take as the active device. A Bluetooth device
 * qualifies by a non-empty name (the manager then checks its serial port service itself); a USB
 * accessory qualifies by a non-empty address.
 */
public class SoundCoreManagerConfig {

	public SoundCoreManagerConfig() {
	}

	public boolean isDeviceSupported(String btName) {
		return btName != null && btName.length() > 0;
	}

	public boolean isUsbDeviceSupported(String usbAddress) {
		return usbAddress != null && usbAddress.length() > 0;
	}
}
