/*
 * Switches the speaker's LED on or off and reports its state. One bit constant serves as both the
 * control mask and the data bit. Get and set calls only send requests, and the state reaches
 * listeners when a GetLEDControlCallback arrives in handle.
 */
package com.fennolor.central.device;

import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetLEDControlCallback;

/**
 * The speaker's LED switch: LED control bit 0, with data bit 0 set for on.
 */
public class LEDControl extends DeviceSettings<LEDControl.Listener> {
    private static final int LED_ON_OFF = 0x1;

    public interface Listener {
        void updateLEDControlOnOff(boolean onOff);
    }

    public LEDControl(DeviceControl dc) {
        super(dc);
    }

    public boolean isSupported() {
        return lib().supportLEDControls();
    }

    public boolean supportOnOff() {
        return (lib().getSupportedLEDControls() & LED_ON_OFF) != 0;
    }

    public void getLEDControlOnOff() {
        lib().getLEDControlData(LED_ON_OFF);
    }

    public void setLEDControlOnOff(boolean onOff) {
        lib().setLEDControlData(LED_ON_OFF, onOff ? 1 : 0);
    }

    @Override
    void handle(Object arg) {
        // Replies whose mask lacks bit 0 concern other LED controls and are ignored.
        if (arg instanceof GetLEDControlCallback && (((GetLEDControlCallback) arg).mask() & LED_ON_OFF) != 0) {
            boolean onOff = (((GetLEDControlCallback) arg).data() & LED_ON_OFF) != 0;
            for (Listener listener : listeners()) {
                listener.updateLEDControlOnOff(onOff);
            }
        }
    }
}
