package com.fennolor.lib.soundcoreMgr;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * The device's features as the handshake of InitializationProgress finds them. Its response
 * handler heads the chain: a frame the handshake does not take goes on to the next handler.
 */
class FeatureManager extends InitializationProgress {

	private final ResponseHandler mResponseHandler = new ResponseHandler() {
		@Override
		void onResponse(byte[] frame) {
			if (!processResponse(frame))
				passOn(frame);
		}
	};

	ResponseHandler getResponseHandler() {
		return mResponseHandler;
	}

	void startQueryFeatures() {
		startInitialization();
	}

	/**
	 * Forgets the device: every field of InitializationProgress takes its initial value again.
	 */
	void reset() {
		InitializationProgress initial = new InitializationProgress();
		for (Field field : InitializationProgress.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			field.setAccessible(true);
			try {
				field.set(this, field.get(initial));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * @param type 0 speaker (playback), 1 microphone (record).
	 */
	int getNumMalcolmProfile(byte type) {
		ArrayList<stProfileInfo> profiles = profiles(type);
		return (profiles != null) ? profiles.size() : 0;
	}

	/**
	 * @return the profile, or null for an index the device did not list.
	 */
	stProfileInfo getMalcolmProfileInfo(byte type, int index) {
		ArrayList<stProfileInfo> profiles = profiles(type);
		if (profiles == null || index < 0 || index >= profiles.size())
			return null;
		return profiles.get(index);
	}

	private ArrayList<stProfileInfo> profiles(byte type) {
		if (type == 0)
			return mMalcolmProfilePlayback;
		if (type == 1)
			return mMalcolmProfileRecord;
		return null;
	}
}
