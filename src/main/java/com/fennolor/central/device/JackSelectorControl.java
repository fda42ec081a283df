/*
 * Reads and sets what each input jack is used for through the library, and keeps no state of its
 * own. Support is read from the per-jack masks each time it is asked for. A set call only sends a
 * request, and listeners learn the configuration when the device's GetJackSelectorCallback reaches
 * handle, which maps the control id back to the enum.
 */
package com.fennolor.central.device;

import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetJackSelectorCallback;

import java.util.ArrayList;

/**
 * What each input jack is used for. The device names a configuration by its control id, which is
 * the ordinal of JACK_SELECTOR_CONFIGURATION (control 2, mic-in, carries the boost in dB); the
 * device's list holds, per jack, a mask with bit n set when control id n is supported.
 */
public class JackSelectorControl extends DeviceSettings<JackSelectorControl.Listener> {
    public enum JACK_SELECTOR_CONFIGURATION {
        UNDEFINED,
        LINE_IN,
        MIC_IN
    }

    public interface Listener {
        void updateJackSelectorConfiguration(int jackSelectorIndex, JACK_SELECTOR_CONFIGURATION configuration,
                int micInBoost);
    }

    public JackSelectorControl(DeviceControl dc) {
        super(dc);
    }

    public boolean isSupported() {
        return lib().supportJackSelectorControl();
    }

    public boolean supportLineIn(int jackSelectorIndex) {
        return supports(jackSelectorIndex, JACK_SELECTOR_CONFIGURATION.LINE_IN);
    }

    public boolean supportMicIn(int jackSelectorIndex) {
        return supports(jackSelectorIndex, JACK_SELECTOR_CONFIGURATION.MIC_IN);
    }

    private boolean supports(int jackSelectorIndex, JACK_SELECTOR_CONFIGURATION configuration) {
        ArrayList<Integer> jacks = lib().getSupportedJackSelectorControls();
        // Example: a jack mask of 6 (binary 110) supports LINE_IN (bit 1) and MIC_IN (bit 2). A
        // null list or an index past its end means no support.
        return jacks != null && jackSelectorIndex < jacks.size()
                && (jacks.get(jackSelectorIndex) & (1 << configuration.ordinal())) != 0;
    }

    public void getJackSelectorConfiguration(int jackSelectorIndex) {
        lib().getJackSelectorConfiguration(jackSelectorIndex);
    }

    public void setJackSelectorConfiguration(int jackSelectorIndex, JACK_SELECTOR_CONFIGURATION configuration) {
        // -1 is the negative boost, which the longer overload documents as sending none.
        setJackSelectorConfiguration(jackSelectorIndex, configuration, -1);
    }

    /**
     * A negative boost sends none.
     */
    public void setJackSelectorConfiguration(int jackSelectorIndex, JACK_SELECTOR_CONFIGURATION configuration,
            int micInBoost) {
        // The enum's ordinal is sent as the control id, so the order of
        // JACK_SELECTOR_CONFIGURATION must match the device's ids.
        lib().setJackSelectorConfiguration(jackSelectorIndex, configuration.ordinal(), micInBoost);
    }

    @Override
    void handle(Object arg) {
        if (arg instanceof GetJackSelectorCallback) {
            GetJackSelectorCallback jack = (GetJackSelectorCallback) arg;
            JACK_SELECTOR_CONFIGURATION[] configurations = JACK_SELECTOR_CONFIGURATION.values();
            // Control ids past the known ones are reported as UNDEFINED instead of indexing past
            // the array.
            JACK_SELECTOR_CONFIGURATION configuration = jack.controlId() < configurations.length
                    ? configurations[jack.controlId()] : JACK_SELECTOR_CONFIGURATION.UNDEFINED;
            for (Listener listener : listeners()) {
                listener.updateJackSelectorConfiguration(jack.index(), configuration, jack.micInBoost());
            }
        }
    }
}
