package com.fennolor.logic.device;

/**
 * The configuration of one jack (command 60): its control id and, for control 2, the mic-in boost.
 */
public class GetJackSelectorCallback {
    private final int mIndex;
    private final int mControlId;
    private final int mMicInBoost;

    public GetJackSelectorCallback(int index, int controlId, int micInBoost) {
        mIndex = index;
        mControlId = controlId;
        mMicInBoost = micInBoost;
    }

    public int index() {
        return mIndex;
    }

    public int controlId() {
        return mControlId;
    }

    public int micInBoost() {
        return mMicInBoost;
    }
}
