package com.fennolor.lib.soundcoreMgr;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;
import com.fennolor.ossrv.bluetooth.UsbDataBroadcast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A speaker reached as a USB accessory. What the accessory sends is posted as DATA through
 * UsbDataBroadcast; the USB device manager hands it back to dataReceived, which queues the frames
 * for the manager.
 */
public class UsbSoundCoreDevice extends SoundCoreDevice {

	private static final String TAG = "UsbSoundCoreDevice";
	private static final Charset DATA_CHARSET = Charset.forName("ISO-8859-1");
	/** Pause before reading again when the accessory had nothing to send. */
	private static final long READ_RETRY_MS = 10;

	private final UsbAccessory mAccessory;
	private final String mAddress;

	private ParcelFileDescriptor mDescriptor = null;

	UsbSoundCoreDevice(ResponseThread responseQueue, UsbAccessory accessory) {
		super(responseQueue);
		mAccessory = accessory;
		mAddress = UsbDataBroadcast.addressOf(accessory);
	}

	String getAddress() {
		return mAddress;
	}

	@Override
	public String getName() {
		return mAccessory.getModel();
	}

	@Override
	public String getFriendlyName() {
		return mAccessory.getDescription();
	}

	/**
	 * Takes data posted for this accessory and queues each frame it completes.
	 */
	void dataReceived(String data) {
		byte[] bytes = data.getBytes(DATA_CHARSET);
		for (byte[] frame : collectFrames(bytes, bytes.length)) {
			mResponseQueue.put(frame);
		}
	}

	@Override
	public synchronized void connect() {
		if (isConnected())
			return;
		Context context = CtBluetoothDeviceManager.instance().getContext();
		if (context == null)
			return;
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		try {
			mDescriptor = usbManager.openAccessory(mAccessory);
		} catch (SecurityException e) {
			CtUtilityLogger.w(TAG, "connect() - no permission for " + mAddress);
		}
		if (mDescriptor == null)
			return;
		mOutputStream = new FileOutputStream(mDescriptor.getFileDescriptor());
		startReader("USB accessory reader", new FileInputStream(mDescriptor.getFileDescriptor()));
	}

	/**
	 * A read that brings nothing is tried again after a pause; a read error means the accessory
	 * is gone, which is posted as DISCONNECTED.
	 */
	@Override
	void readLink(Thread reader, InputStream input) {
		byte[] buffer = new byte[1024];
		try {
			while (mReader == reader) {
				int count = input.read(buffer);
				if (count > 0) {
					UsbDataBroadcast.instance().post(UsbDataBroadcast.Event.DATA, mAddress,
							new String(buffer, 0, count, DATA_CHARSET));
				} else {
					Thread.sleep(READ_RETRY_MS);
				}
			}
		} catch (IOException e) {
			CtUtilityLogger.d(TAG, "readData() - " + e.getMessage());
		} catch (InterruptedException e) {
			CtUtilityLogger.d(TAG, "readData() - interrupted");
		}
		if (closeLostLink(reader))
			UsbDataBroadcast.instance().post(UsbDataBroadcast.Event.DISCONNECTED, mAddress, null);
	}

	@Override
	void closeStreams() throws IOException {
		try {
			if (mDescriptor != null)
				mDescriptor.close();
		} finally {
			mDescriptor = null;
		}
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof UsbSoundCoreDevice)
				&& mAddress.equals(((UsbSoundCoreDevice) o).mAddress);
	}

	@Override
	public int hashCode() {
		return mAddress.hashCode();
	}
}
