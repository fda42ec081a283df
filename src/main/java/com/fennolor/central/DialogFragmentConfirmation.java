package com.fennolor.central;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Asks the user to confirm an action: a title, a message, OK and Cancel. OK reports onConfirmed;
 * closing it any other way (Cancel, back, a tap outside) reports onDialogDismissed.
 */
public class DialogFragmentConfirmation extends DialogFragmentOkCancel<DialogFragmentConfirmation.Listener> {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public interface Listener extends DialogFragmentOkCancel.Listener {
        void onConfirmed();
    }

    public static DialogFragmentConfirmation newInstance(int titleRes, int messageRes) {
        DialogFragmentConfirmation dialog = new DialogFragmentConfirmation();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putInt(ARG_MESSAGE, messageRes);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setMessage(getArguments().getInt(ARG_MESSAGE)), R.string.ok, R.string.cancel);
    }

    @Override
    protected void onOk(Listener listener) {
        listener.onConfirmed();
    }

    @Override
    protected boolean reportsDismissalAfterOk() {
        return false;
    }
}
