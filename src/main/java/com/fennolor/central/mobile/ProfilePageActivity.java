package com.fennolor.central.mobile;

import com.fennolor.central.R;
import com.fennolor.lib.utility.CtUtilityToast;

/**
 * What the phone's profile screens add to a device page: a lost device is told by a toast, and
 * leaving for the devices page always finishes this screen, so Back does not return here.
 */
public abstract class ProfilePageActivity extends DevicePageActivity {

    @Override
    protected void handleDeviceDisconnected() {
        CtUtilityToast.MessageBox(getApplicationContext(), getString(R.string.msg_device_disconnected));
        super.handleDeviceDisconnected();
    }

    @Override
    protected void showDevicesPage(boolean finish) {
        super.showDevicesPage(true);
    }
}
