package com.fennolor.logic.device;

/**
 * A battery level (command 39) or a battery status mask (command 40: bit 0 low, bit 1 charging).
 * The value the reply does not carry is -1.
 */
public class GetBatteryCallback {
    private final int mLevel;
    private final long mStatus;

    public GetBatteryCallback(int level, long status) {
        mLevel = level;
        mStatus = status;
    }

    public int level() {
        return mLevel;
    }

    public long status() {
        return mStatus;
    }
}
