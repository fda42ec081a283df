/*
 * Sends set and get calls for the speaker's Bluetooth auto-connect state straight to the library.
 * A GetAutoConnectCallback that reaches handle is passed to each listener as a boolean.
 */
package com.fennolor.central.device;

import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetAutoConnectCallback;

/**
 * Whether the speaker reconnects to Bluetooth by itself.
 */
public class AutoConnect extends DeviceSettings<AutoConnect.Listener> {
    public interface Listener {
        void updateAutoConnect(boolean autoConnect);
    }

    public AutoConnect(DeviceControl dc) {
        super(dc);
    }

    public boolean isSupported() {
        return lib().supportBluetoothAutoConnect();
    }

    /**
     * The answer arrives through Listener.updateAutoConnect.
     */
    public void getAutoConnect() {
        lib().getBluetoothAutoConnectState();
    }

    public void setAutoConnect(boolean autoConnect) {
        lib().setBluetoothAutoConnectState(autoConnect);
    }

    /**
     * Any argument that is not a GetAutoConnectCallback is ignored.
     */
    @Override
    void handle(Object arg) {
        if (arg instanceof GetAutoConnectCallback) {
            for (Listener listener : listeners()) {
                listener.updateAutoConnect(((GetAutoConnectCallback) arg).enabled());
            }
        }
    }
}
