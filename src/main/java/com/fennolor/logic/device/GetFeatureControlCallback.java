package com.fennolor.logic.device;

/**
 * Feature control states (command 57 op 1) or availabilities (op 5), one bit per
 * stFeatureControl.Feature ordinal.
 */
public class GetFeatureControlCallback {
    private final boolean mAvailability;
    private final long mMask;

    public GetFeatureControlCallback(boolean availability, long mask) {
        mAvailability = availability;
        mMask = mask;
    }

    public boolean isAvailability() {
        return mAvailability;
    }

    public long mask() {
        return mMask;
    }
}
