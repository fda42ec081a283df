package com.fennolor.lib.soundcoreMgr;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
	final ResponseThread mResponseQueue;

	OutputStream mOutputStream = null;
	volatile Thread mReader = null;
	private volatile boolean mConnected = false;

	SoundCoreDevice(ResponseThread responseQueue) {
		mResponseQueue = responseQueue;
	}

	public abstract String getName();

	/**
	 * @return the name the user knows the device by, or null when there is none.
	 */
	public abstract String getFriendlyName();

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * Opens the link; isConnected() tells the result when this returns.
	 */
	public abstract void connect();

	public synchronized void disconnect() {
		mConnected = false;
		closeLink();
		// replies of the closed link are not processed any more
		mResponseQueue.resetQueue();
	}

	/**
	 * Marks the link open and starts the thread that reads it until it ends.
	 */
	void startReader(String name, final InputStream input) {
		clearReceived();
		mConnected = true;
		mReader = new Thread(name) {
			@Override
			public void run() {
				readLink(this, input);
			}
		};
		mReader.setDaemon(true);
		mReader.start();
	}

	/**
	 * Runs on the reader thread; ends with closeLostLink.
	 */
	abstract void readLink(Thread reader, InputStream input);

	/**
	 * The link ended from the far side (or failed): closes it, unless disconnect() replaced the
	 * reader. True when it was closed here.
	 */
	synchronized boolean closeLostLink(Thread reader) {
		if (mReader != reader)
			return false;
		mConnected = false;
		closeLink();
		return true;
	}

	/**
	 * Closes the streams under mOutputStream and whatever holds them open.
	 */
	abstract void closeStreams() throws IOException;

	void closeLink() {
		Thread reader = mReader;
		mReader = null;
		try {
			closeStreams();
		} catch (IOException e) {
			CtUtilityLogger.d(TAG, "closeLink() - " + e.getMessage());
		}
		mOutputStream = null;
		if (reader != null && reader != Thread.currentThread())
			reader.interrupt();
	}

	/**
	 * Writes one whole frame; false when the link is not open or the write failed.
	 */
	synchronized boolean write(byte[] frame) {
		if (!mConnected)
			return false;
		try {
			mOutputStream.write(frame);
			mOutputStream.flush();
			return true;
		} catch (IOException e) {
			CtUtilityLogger.w(TAG, "write() - " + e.getMessage());
			return false;
		}
	}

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
