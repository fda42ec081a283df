package com.fennolor.central;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks before a connected device is disconnected; OK hands the device's address to the listener.
 */
public class DialogFragmentBluetoothDisconnect extends DialogFragment {
    private static final String PARAM_DISPLAY_NAME = "displayName";
    private static final String PARAM_DEVICE_ADDRESS = "deviceAddress";

    public interface Listener {
        void onOk(String deviceAddress);

        void onDialogDismissed();
    }

    private Listener mListener = null;

    public static DialogFragmentBluetoothDisconnect newInstance(String displayName, String deviceAddress) {
        DialogFragmentBluetoothDisconnect dialog = new DialogFragmentBluetoothDisconnect();
        Bundle args = new Bundle();
        args.putString(PARAM_DISPLAY_NAME, displayName);
        args.putString(PARAM_DEVICE_ADDRESS, deviceAddress);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String address = getArguments().getString(PARAM_DEVICE_ADDRESS);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bluetooth_disconnect)
                .setMessage(getString(R.string.bluetooth_disconnect_confirmation,
                        getArguments().getString(PARAM_DISPLAY_NAME)))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null)
                            mListener.onOk(address);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null)
            mListener.onDialogDismissed();
    }
}
