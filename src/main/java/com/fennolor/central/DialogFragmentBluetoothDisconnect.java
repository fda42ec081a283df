/*
 * Keeps the shown name and the address in the fragment's arguments so that both survive
 * re-creation. The base class adds OK and Cancel and calls onOk only when a listener is set.
 * Dismissal is reported after OK as well, since the base default is not overridden.
 */
package com.fennolor.central;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Asks before a connected device is disconnected; OK hands the device's address to the listener.
 */
public class DialogFragmentBluetoothDisconnect extends DialogFragmentOkCancel<DialogFragmentBluetoothDisconnect.Listener> {
    private static final String PARAM_DISPLAY_NAME = "displayName";
    private static final String PARAM_DEVICE_ADDRESS = "deviceAddress";

    public interface Listener extends DialogFragmentOkCancel.Listener {
        void onOk(String deviceAddress);
    }

    public static DialogFragmentBluetoothDisconnect newInstance(String displayName, String deviceAddress) {
        DialogFragmentBluetoothDisconnect dialog = new DialogFragmentBluetoothDisconnect();
        Bundle args = new Bundle();
        args.putString(PARAM_DISPLAY_NAME, displayName);
        args.putString(PARAM_DEVICE_ADDRESS, deviceAddress);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The display name fills the format argument of the confirmation string.
        return createDialog(new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bluetooth_disconnect)
                .setMessage(getString(R.string.bluetooth_disconnect_confirmation,
                        getArguments().getString(PARAM_DISPLAY_NAME))), R.string.ok, R.string.cancel);
    }

    @Override
    protected void onOk(Listener listener) {
        // The address, not the name, identifies the device to disconnect.
        listener.onOk(getArguments().getString(PARAM_DEVICE_ADDRESS));
    }
}
