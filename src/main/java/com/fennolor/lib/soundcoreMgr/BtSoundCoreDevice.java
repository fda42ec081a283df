/*
 * Represents a speaker reached over a Bluetooth RFCOMM socket to the serial port service.
 * connect() opens the socket, takes both streams, and hands the input stream to the base class's
 * reader thread, which runs readLink. readLink cuts the received bytes into frames with
 * collectFrames and posts each frame to the RF comm handler as message 1. The link is torn down
 * through closeLink, which calls closeStreams here. Two instances are equal when they wrap equal
 * Bluetooth devices.
 */
package com.fennolor.lib.soundcoreMgr;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Message;
import android.os.ParcelUuid;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * A speaker reached over an RFCOMM socket to its serial port service. Received frames go to the
 * RF comm handler, which hands them to the manager.
 */
public class BtSoundCoreDevice extends SoundCoreDevice {

	private static final String TAG = "BtSoundCoreDevice";

	/** The serial port service the speaker answers on. */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final CtBluetoothDevice mDevice;
	private final RFCommHandler mRfCommHandler;

	private BluetoothSocket mSocket = null;
	private InputStream mInputStream = null;

	BtSoundCoreDevice(CtBluetoothDevice device, RFCommHandler rfCommHandler,
			ResponseThread responseQueue) {
		super(responseQueue);
		mDevice = device;
		mRfCommHandler = rfCommHandler;
	}

	/**
	 * A device qualifies unless its known services lack the serial port service; while its
	 * services are not yet known, the connection attempt decides.
	 */
	static boolean isSupportedDevice(CtBluetoothDevice device) {
		// Because of the short-circuit, hasSppUuid only runs when the UUID array is non-null.
		return device.getBluetoothDevice().getUuids() == null || hasSppUuid(device);
	}

	private static boolean hasSppUuid(CtBluetoothDevice device) {
		// getUuids is read again here, so a null array gives false rather than an exception.
		ParcelUuid[] uuids = device.getBluetoothDevice().getUuids();
		if (uuids != null) {
			for (ParcelUuid uuid : uuids) {
				if (SPP_UUID.equals(uuid.getUuid()))
					return true;
			}
		}
		return false;
	}

	CtBluetoothDevice get() {
		return mDevice;
	}

	boolean supportSPPUuid() {
		return hasSppUuid(mDevice);
	}

	@Override
	public String getName() {
		return mDevice.getName();
	}

	@Override
	public String getFriendlyName() {
		BluetoothDevice device = mDevice.getBluetoothDevice();
		// From API level 30 this gives the alias, which can differ from the remote name; older
		// levels give the remote name.
		return (Build.VERSION.SDK_INT >= 30) ? device.getAlias() : device.getName();
	}

	@Override
	public synchronized void connect() {
		// This keeps a second socket from being opened over a live link.
		if (isConnected())
			return;
		try {
			mSocket = mDevice.getBluetoothDevice().createRfcommSocketToServiceRecord(SPP_UUID);
			// connect() blocks until the link is up or an IOException is thrown.
			mSocket.connect();
			mInputStream = mSocket.getInputStream();
			// mOutputStream is the base class field that write() uses.
			mOutputStream = mSocket.getOutputStream();
		} catch (IOException e) {
			CtUtilityLogger.w(TAG, "connect() - " + mDevice.getName() + ": " + e.getMessage());
			// closeLink releases whatever was opened before the failure; startReader is never
			// reached, so isConnected() stays false.
			closeLink();
			return;
		}
		startReader("RFCOMM reader", mInputStream);
	}

	@Override
	void readLink(Thread reader, InputStream input) {
		// A frame can span two reads. collectFrames keeps the partial tail, so a read of 5 bytes
		// whose byte 2 is 4 (frame length 7) waits for two more bytes.
		byte[] buffer = new byte[1024];
		try {
			int count;
			// The loop ends when read returns -1 at the end of the stream or throws an IOException
			// once the socket closes.
			while ((count = input.read(buffer)) >= 0) {
				for (byte[] frame : collectFrames(buffer, count)) {
					// 1: frame received
					Message.obtain(mRfCommHandler, 1, frame).sendToTarget();
				}
			}
		} catch (IOException e) {
			CtUtilityLogger.d(TAG, "readFrames() - " + e.getMessage());
		}
		// This is false when disconnect() already replaced this reader, so "lost" is logged only
		// for a link that ended from the far side.
		if (closeLostLink(reader))
			CtUtilityLogger.d(TAG, "readFrames() - link to " + mDevice.getName() + " lost");
	}

	@Override
	void closeStreams() throws IOException {
		// The finally block clears the fields even when a close throws; closeLink clears
		// mOutputStream.
		try {
			if (mOutputStream != null)
				mOutputStream.close();
			if (mInputStream != null)
				mInputStream.close();
			if (mSocket != null)
				mSocket.close();
		} finally {
			mInputStream = null;
			mSocket = null;
		}
	}

	@Override
	public boolean equals(Object o) {
		// An object that is not a BtSoundCoreDevice is compared with the wrapped device itself.
		if (o instanceof BtSoundCoreDevice)
			return mDevice.equals(((BtSoundCoreDevice) o).mDevice);
		return mDevice.equals(o);
	}

	@Override
	public int hashCode() {
		return mDevice.hashCode();
	}
}
