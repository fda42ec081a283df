package com.fennolor.logic.device;

/**
 * LED control data for the controls in the mask (command 58).
 */
public class GetLEDControlCallback {
    private final long mMask;
    private final long mData;

    public GetLEDControlCallback(long mask, long data) {
        mMask = mask;
        mData = data;
    }

    public long mask() {
        return mMask;
    }

    public long data() {
        return mData;
    }
}
