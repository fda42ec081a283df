/*
 * Immutable pair of a control id and its level, built by DeviceControl from a command 35 reply.
 */
package com.fennolor.logic.device;

/**
 * The level of one audio control (command 35).
 */
public class GetAudioLevelCallback {
    private final int mId;
    private final int mLevel;

    public GetAudioLevelCallback(int id, int level) {
        mId = id;
        mLevel = level;
    }

    public int id() {
        return mId;
    }

    public int level() {
        return mLevel;
    }
}
