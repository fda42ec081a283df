package com.fennolor.lib.soundcoreMgr;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands received frames, in order, to its listeners on its own thread.
 */
class ResponseThread extends Thread {

	private static final String TAG = "ResponseThread";

	interface Listener {
		/**
		 * @param payload the whole frame, header included.
		 */
		void onResponse(byte[] payload);
	}

	private final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<byte[]>();
	private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

	ResponseThread() {
		super("ResponseThread");
		setDaemon(true);
	}

	void addListener(Listener listener) {
		mListeners.add(listener);
	}

	void put(byte[] frame) {
		mQueue.offer(frame);
	}

	void resetQueue() {
		mQueue.clear();
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				byte[] frame = mQueue.take();
				for (Listener listener : mListeners) {
					try {
						listener.onResponse(frame);
					} catch (RuntimeException e) {
						// a frame too short for its command must not end the thread
						CtUtilityLogger.e(TAG, "run() - frame of command " + frame[1] + " not processed: " + e);
					}
				}
			}
		} catch (InterruptedException e) {
			CtUtilityLogger.d(TAG, "run() - stopped");
		}
	}
}
