package com.fennolor.logic.device;

/**
 * Passed to DeviceControl observers when the device manager reports a life-cycle event.
 */
public class DeviceEventCallback {
    private final DeviceEvent mEvent;

    public DeviceEventCallback(DeviceEvent event) {
        mEvent = event;
    }

    public DeviceEvent event() {
        return mEvent;
    }
}
