package com.fennolor.central;

/**
 * A speaker as the screens see it: its address (the key of what the app keeps per speaker), the
 * name it broadcasts, and the name to show, which is the user's name for it when it has one.
 */
public class SCDevice {
    private final String mAddress;
    private final String mBroadcastName;
    private final String mDisplayName;

    public SCDevice(String address, String broadcastName, String friendlyName) {
        mAddress = address;
        mBroadcastName = broadcastName;
        mDisplayName = (friendlyName != null && friendlyName.length() > 0) ? friendlyName : broadcastName;
    }

    public String deviceAddress() {
        return mAddress;
    }

    public String deviceBroadcastName() {
        return mBroadcastName;
    }

    public String displayName() {
        return mDisplayName;
    }
}
