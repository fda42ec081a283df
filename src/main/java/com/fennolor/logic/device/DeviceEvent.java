package com.fennolor.logic.device;

/**
 * Device life-cycle events passed to DeviceServices listeners. Each one comes from a
 * CtSoundCoreManager.EVENT of the same meaning (see DeviceControl).
 */
public enum DeviceEvent {
    eDeviceEvent_DeviceReady,
    eDeviceEvent_Connected,
    eDeviceEvent_Disconnected,
    eDeviceEvent_DeviceSwitched,
    eDeviceEvent_RFCommConnectFailure,
    eDeviceEvent_ControlStateError,
    eDeviceEvent_ControlRevoke
}
