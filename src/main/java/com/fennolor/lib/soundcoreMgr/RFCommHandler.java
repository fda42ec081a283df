package com.fennolor.lib.soundcoreMgr;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Hands frames received over RFCOMM to the manager. Message 1 carries one frame as its object.
 * Created on the manager's handler thread.
 */
class RFCommHandler extends Handler {

	private final WeakReference<CtSoundCoreManager> mManager;

	RFCommHandler(CtSoundCoreManager manager) {
		mManager = new WeakReference<CtSoundCoreManager>(manager);
	}

	@Override
	public void handleMessage(Message msg) {
		CtSoundCoreManager manager = mManager.get();
		if (manager != null && msg.what == 1) {
			byte[] frame = (byte[]) msg.obj;
			manager.handleIncomingCommands(frame, frame.length);
		}
	}
}
