package com.fennolor.lib.soundcoreMgr;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes queued frames to the active device one at a time, with a pause of the command interval
 * after each. Frames queued for another device than the active one are dropped.
 */
class CommandThread extends Thread {

	private static final String TAG = "CommandThread";

	private static class Command {
		final SoundCoreDevice device;
		final byte[] frame;

		Command(SoundCoreDevice device, byte[] frame) {
			this.device = device;
			this.frame = frame;
		}
	}

	private final LinkedBlockingQueue<Command> mQueue = new LinkedBlockingQueue<Command>();
	private volatile SoundCoreDevice mDevice = null;
	private volatile int mCommandInterval = 20;

	CommandThread() {
		super("CommandThread");
		setDaemon(true);
	}

	/**
	 * Makes the device (null for none) the one written to; pending frames are dropped.
	 */
	void setDevice(SoundCoreDevice device) {
		mDevice = device;
		resetQueue();
	}

	void resetQueue() {
		mQueue.clear();
	}

	/**
	 * @return true if the interval changed; a negative interval is refused.
	 */
	boolean setCommandInterval(int milliseconds) {
		if (milliseconds < 0 || milliseconds == mCommandInterval)
			return false;
		mCommandInterval = milliseconds;
		return true;
	}

	void queue(SoundCoreDevice device, byte[] frame) {
		mQueue.offer(new Command(device, frame));
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				Command command = mQueue.take();
				if (command.device != mDevice) {
					CtUtilityLogger.d(TAG, "run() - command " + command.frame[1] + " dropped: device changed");
					continue;
				}
				if (!command.device.write(command.frame))
					CtUtilityLogger.w(TAG, "run() - command " + command.frame[1] + " not written");
				if (mCommandInterval > 0)
					Thread.sleep(mCommandInterval);
			}
		} catch (InterruptedException e) {
			CtUtilityLogger.d(TAG, "run() - stopped");
		}
	}
}
