/*
 * Immutable auto-connect flag, true when the reply's first argument is non-zero.
 */
package com.fennolor.logic.device;

/**
 * The Bluetooth auto-connect state (command 49).
 */
public class GetAutoConnectCallback {
    private final boolean mEnabled;

    public GetAutoConnectCallback(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean enabled() {
        return mEnabled;
    }
}
