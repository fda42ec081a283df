/*
 * Runs a one-shot pairing flow inside the dialog. onStart registers a listener on the shared
 * device manager and starts a scan. The first unpaired audio device reported becomes mSpeaker and
 * is paired, and later list or selection changes rerun mCheckSpeaker to connect it and then
 * dismiss the dialog. Every listener callback is posted to a main-thread handler, so mSpeaker and
 * mConnecting are only read and written on that thread. onStop unregisters and drops queued work,
 * so events are handled again only after the next onStart.
 */
package com.fennolor.central;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

/**
 * Quick pair: scans for a speaker (an audio device that is not paired yet), pairs the first one
 * found and then connects it. The dialog tells each step and closes itself once the speaker is
 * connected.
 */
public class DialogFragmentQuickPair extends DialogFragment {
    private BluetoothDeviceManager mDeviceManager;
    /**
     * Stays null until a matching device is found; once set it is never replaced, so devices found
     * later are ignored.
     */
    private BluetoothDevice mSpeaker = null;
    /**
     * Keeps connect from being called again while list and selection changes keep arriving before
     * the connection shows up.
     */
    private boolean mConnecting = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final BluetoothDeviceManager.Listener mListener = new BluetoothDeviceManager.Listener() {
        @Override
        public void onDeviceNameChanged(BluetoothDevice device) {
        }

        @Override
        public void onDeviceListChanged() {
            // List and selection changes are the only triggers that re-check the chosen device's
            // pair and connect state.
            post(mCheckSpeaker);
        }

        @Override
        public void onDeviceFound(final BluetoothDevice device, boolean first) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Only the first unpaired audio device is taken; mSpeaker is set before the
                    // message so its display name fills the string's format argument.
                    if (mSpeaker == null && device.isAudioDevice() && !device.isPaired()) {
                        mSpeaker = device;
                        setMessage(R.string.quick_pair_pairing);
                        device.pair();
                    }
                }
            });
        }

        @Override
        public void onSelectionChanged() {
            post(mCheckSpeaker);
        }

        @Override
        public void onEnableChanged() {
        }

        @Override
        public void onScanningStatusChanged(final boolean scanning) {
            post(new Runnable() {
                @Override
                public void run() {
                    // A scan that ends after a device was chosen leaves the pairing or connecting
                    // message in place.
                    if (!scanning && mSpeaker == null)
                        setMessage(R.string.quick_pair_not_found);
                }
            });
        }
    };

    /** Once the speaker is paired it is connected; once connected the dialog closes. */
    private final Runnable mCheckSpeaker = new Runnable() {
        @Override
        public void run() {
            if (mSpeaker == null || !mSpeaker.isPaired())
                return;
            if (mSpeaker.isConnected()) {
                // This runs from a posted callback, which may come after the fragment's state was
                // saved, so the state-loss-tolerant dismiss is used.
                dismissAllowingStateLoss();
            } else if (!mConnecting) {
                mConnecting = true;
                setMessage(R.string.quick_pair_connecting);
                mSpeaker.connect();
            }
        }
    };

    public DialogFragmentQuickPair() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.quick_pair)
                .setMessage(getString(R.string.quick_pair_searching))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppServices.instance().init(getActivity().getApplicationContext());
        mDeviceManager = AppServices.instance().deviceManager();
        mDeviceManager.addListener(mListener);
        mDeviceManager.enableNotifications();
        // A chosen speaker means the flow was already under way before a stop; restarting does not
        // scan again, and the next list change resumes it.
        if (mSpeaker != null)
            return;
        // With Bluetooth not enabled, no scan is started and the dialog stays on the Bluetooth-off
        // message until it is cancelled.
        if (mDeviceManager.getBluetoothEnableState() != BluetoothDeviceManager.BluetoothEnableState.Enabled) {
            setMessage(R.string.quick_pair_bluetooth_off);
        } else {
            mDeviceManager.scanDevices();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mDeviceManager.disableNotifications();
        mDeviceManager.removeListener(mListener);
        // Removes queued listener work so nothing touches the dialog after stop.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    private void setMessage(int messageRes) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog can be null before the dialog exists or after it is gone. The speaker's
        // display name, or an empty string before one is chosen, is passed as the string's format
        // argument.
        if (dialog != null)
            dialog.setMessage(getString(messageRes, (mSpeaker != null) ? mSpeaker.displayName() : ""));
    }
}
