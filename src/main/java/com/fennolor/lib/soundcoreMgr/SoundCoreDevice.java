package com.fennolor.lib.soundcoreMgr;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A device the manager talks to, over Bluetooth RFCOMM or a USB accessory. Frames both ways are
 * [flag][command][payload length][payload]; received bytes are cut into such frames here.
 */
public abstract class SoundCoreDevice {

	private static final String TAG = "SoundCoreDevice";

	private final ArrayList<Object> mClients = new ArrayList<Object>();
	private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

	public abstract String getName();

	/**
	 * @return the name the user knows the device by, or null when there is none.
	 */
	public abstract String getFriendlyName();

	public abstract boolean isConnected();

	/**
	 * Opens the link; isConnected() tells the result when this returns.
	 */
	public abstract void connect();

	public abstract void disconnect();

	/**
	 * Writes one whole frame; false when the link is not open or the write failed.
	 */
	abstract boolean write(byte[] frame);

	/**
	 * Records a client (an Activity) that works with this device; a client is recorded once.
	 */
	public void registerCallback(Object client) {
		synchronized (mClients) {
			if (!mClients.contains(client))
				mClients.add(client);
			CtUtilityLogger.v(TAG, "registerCallback() - clients: " + mClients.size());
		}
	}

	public void unregisterCallback(Object client) {
		synchronized (mClients) {
			mClients.remove(client);
			CtUtilityLogger.v(TAG, "unregisterCallback() - clients: " + mClients.size());
		}
	}

	/**
	 * Adds received bytes to what is left of earlier reads and returns the frames now complete,
	 * each 3 + byte 2 long. A partial frame waits for the next bytes.
	 */
	synchronized List<byte[]> collectFrames(byte[] data, int length) {
		mReceived.write(data, 0, length);
		byte[] bytes = mReceived.toByteArray();
		List<byte[]> frames = new ArrayList<byte[]>();
		int start = 0;
		while (bytes.length - start >= 3) {
			int frameLength = 3 + Utility.unsigned(bytes[start + 2]);
			if (bytes.length - start < frameLength)
				break;
			frames.add(Arrays.copyOfRange(bytes, start, start + frameLength));
			start += frameLength;
		}
		mReceived.reset();
		mReceived.write(bytes, start, bytes.length - start);
		return frames;
	}

	/**
	 * Drops a partial frame left by an earlier link.
	 */
	synchronized void clearReceived() {
		mReceived.reset();
	}
}
