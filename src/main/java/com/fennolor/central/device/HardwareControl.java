package com.fennolor.central.device;

import com.fennolor.logic.device.DeviceControl;

/**
 * The speaker's hardware buttons. Their states come back as GetHardwareButtonCallback, which
 * ProfileSettings reads for the SBX button.
 */
public class HardwareControl {
    private final DeviceControl mDevice;

    public HardwareControl(DeviceControl dc) {
        mDevice = dc;
    }

    public void getHardwareButtonStates() {
        mDevice.lib().getHardwareButtonStates();
    }
}
