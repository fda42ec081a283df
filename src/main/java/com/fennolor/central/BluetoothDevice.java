package com.fennolor.central;

import android.bluetooth.BluetoothClass;
import android.os.Build;

/**
 * A device in the Bluetooth page's list. Its state is read from the system each time, so an
 * object stays valid while the device is paired, connected or renamed. Two objects are equal when
 * they stand for the same address.
 */
public class BluetoothDevice {
    // CtBluetoothDevice's state numbering
    static final int STATE_UNPAIRED = 1;
    static final int STATE_PAIRING = 2;
    static final int STATE_PAIRED = 3;
    static final int STATE_CONNECTING = 5;
    static final int STATE_CONNECTED = 6;

    private final BluetoothDeviceManager mManager;
    private final android.bluetooth.BluetoothDevice mDevice;

    BluetoothDevice(BluetoothDeviceManager manager, android.bluetooth.BluetoothDevice device) {
        mManager = manager;
        mDevice = device;
    }

    android.bluetooth.BluetoothDevice get() {
        return mDevice;
    }

    int state() {
        return mManager.stateOf(mDevice);
    }

    public boolean isPaired() {
        return state() >= STATE_PAIRED;
    }

    public boolean isConnected() {
        return state() == STATE_CONNECTED;
    }

    /** A speaker or another audio device, as its Bluetooth class tells. */
    boolean isAudioDevice() {
        BluetoothClass bluetoothClass = mDevice.getBluetoothClass();
        return bluetoothClass != null
                && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO;
    }

    public void pair() {
        mManager.pair(this);
    }

    public void connect() {
        mManager.setMediaConnection(this, true);
    }

    public void disconnect() {
        mManager.setMediaConnection(this, false);
    }

    /**
     * The user's name for the device when it has one, else its own name, else its address.
     */
    public String displayName() {
        String name = (Build.VERSION.SDK_INT >= 30) ? mDevice.getAlias() : null;
        if (name == null || name.length() == 0)
            name = mDevice.getName();
        return (name == null || name.length() == 0) ? mDevice.getAddress() : name;
    }

    public String deviceAddress() {
        return mDevice.getAddress();
    }

    public void rename(String name) {
        mManager.rename(this, name);
    }

    public void playWelcomeMessage() {
        mManager.playWelcomeMessage(this);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof BluetoothDevice) && deviceAddress().equals(((BluetoothDevice) o).deviceAddress());
    }

    @Override
    public int hashCode() {
        return deviceAddress().hashCode();
    }
}
