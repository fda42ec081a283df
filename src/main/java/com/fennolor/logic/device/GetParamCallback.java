package com.fennolor.logic.device;

/**
 * Effect parameter values read from the device (command 17), one entry or a block. Each param is
 * an etParam, etParamVIP or etParamDDD constant, so its type tells the module it belongs to.
 */
public class GetParamCallback {
    private final Object[] mParams;
    private final float[] mValues;

    public GetParamCallback(Object[] params, float[] values) {
        mParams = params;
        mValues = values;
    }

    public int count() {
        return mParams.length;
    }

    public Object param(int i) {
        return mParams[i];
    }

    public float value(int i) {
        return mValues[i];
    }
}
