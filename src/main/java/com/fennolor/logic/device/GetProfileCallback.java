package com.fennolor.logic.device;

/**
 * The active speaker (Playback) or mic (Recording) profile index, as the device reports it.
 */
public class GetProfileCallback {
    public enum Type {
        Playback,
        Recording
    }

    private final Type mType;
    private final int mIndex;

    public GetProfileCallback(Type type, int index) {
        mType = type;
        mIndex = index;
    }

    public Type type() {
        return mType;
    }

    public int index() {
        return mIndex;
    }
}
