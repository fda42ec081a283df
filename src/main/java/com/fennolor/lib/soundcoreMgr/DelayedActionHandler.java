package com.fennolor.lib.soundcoreMgr;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Runs the manager's delayed actions: 1 commits the settings to the device; 2, 3 and 4 look for
 * the factory preset matching the current graphic EQ, voice FX and mic EQ values.
 */
class DelayedActionHandler extends Handler {

	private final WeakReference<CtSoundCoreManager> mManager;

	DelayedActionHandler(CtSoundCoreManager manager) {
		mManager = new WeakReference<CtSoundCoreManager>(manager);
	}

	@Override
	public void handleMessage(Message msg) {
		CtSoundCoreManager manager = mManager.get();
		if (manager == null)
			return;
		switch (msg.what) {
		case 1:
			manager.commitSettingsToDevice();
			break;
		case 2:
			manager.handleCurrentActiveGEQPreset();
			break;
		case 3:
			manager.handleCurrentActiveVFXPreset();
			break;
		case 4:
			manager.handleCurrentActiveMicEQPreset();
			break;
		default:
			break;
		}
	}
}
