package com.fennolor.central;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks the user to confirm an action: a title, a message, OK and Cancel. OK reports onConfirmed;
 * closing it any other way (Cancel, back, a tap outside) reports onDialogDismissed.
 */
public class DialogFragmentConfirmation extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public interface Listener {
        void onConfirmed();

        void onDialogDismissed();
    }

    private Listener mListener = null;
    private boolean mConfirmed = false;

    public static DialogFragmentConfirmation newInstance(int titleRes, int messageRes) {
        DialogFragmentConfirmation dialog = new DialogFragmentConfirmation();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putInt(ARG_MESSAGE, messageRes);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setMessage(getArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mConfirmed = true;
                        if (mListener != null) {
                            mListener.onConfirmed();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!mConfirmed && mListener != null) {
            mListener.onDialogDismissed();
        }
    }
}
