package com.fennolor.logic.device;

/**
 * The mute state of one audio control (command 36).
 */
public class GetAudioMuteCallback {
    private final int mId;
    private final boolean mMute;

    public GetAudioMuteCallback(int id, boolean mute) {
        mId = id;
        mMute = mute;
    }

    public int id() {
        return mId;
    }

    public boolean mute() {
        return mMute;
    }
}
