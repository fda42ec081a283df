package com.fennolor.lib.soundcoreMgr;

import android.os.Looper;

/**
 * The thread with a message queue that the manager's handlers are created on and run on.
 */
class HandlerThread extends Thread {

	private final CtSoundCoreManager mManager;
	private Looper mLooper = null;

	HandlerThread(CtSoundCoreManager manager) {
		super("SoundCoreHandlerThread");
		mManager = manager;
		setDaemon(true);
	}

	@Override
	public void run() {
		Looper.prepare();
		mManager.createHandlers();
		synchronized (this) {
			mLooper = Looper.myLooper();
			notifyAll();
		}
		Looper.loop();
	}

	/**
	 * Waits until the handlers are created, then returns the thread's looper.
	 */
	synchronized Looper getLooper() {
		while (mLooper == null && isAlive()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return mLooper;
	}
}
