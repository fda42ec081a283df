package com.fennolor.lib.utility;

/**
 * Debug switch for simulating device errors. Off in this build.
 */
public class CtUtilityErrorSim {

    public enum SIMULATED_ERROR_EVENT {
        ERROR_SIMULATE_SOUNDCORE_NO_ACTIVE_DEVICE_DETECTED,
        ERROR_SIMULATE_SOUNDCORE_INCORRECT_ACTIVE_DEVICE_DETECTED
    }

    private static final boolean ERROR_SIMULATION_ENABLED = false;

    public static boolean isErrorSimulationEnabled() {
        return ERROR_SIMULATION_ENABLED;
    }
}
