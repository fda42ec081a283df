package com.fennolor.logic.device;

/**
 * The current speaker configuration mask (command 41).
 */
public class GetSpeakerConfigurationCallback {
    private final int mMask;

    public GetSpeakerConfigurationCallback(int mask) {
        mMask = mask;
    }

    public int mask() {
        return mMask;
    }
}
