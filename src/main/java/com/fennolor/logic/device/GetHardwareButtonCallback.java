package com.fennolor.logic.device;

/**
 * The hardware button states, one bit per button (bit 0 is the SBX button).
 */
public class GetHardwareButtonCallback {
    private final long mState;

    public GetHardwareButtonCallback(long state) {
        mState = state;
    }

    public long state() {
        return mState;
    }
}
