package com.fennolor.central;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * What the OK/Cancel dialogs share: OK is handed to the listener L by onOk, and closing the dialog
 * is reported as onDialogDismissed, after OK too unless the dialog says otherwise.
 */
public abstract class DialogFragmentOkCancel<L extends DialogFragmentOkCancel.Listener> extends DialogFragment {

    public interface Listener {
        void onDialogDismissed();
    }

    private L mListener = null;
    private boolean mOk = false;

    public void setListener(L listener) {
        mListener = listener;
    }

    /**
     * Adds OK and Cancel to the builder, which holds the title and content, and creates the dialog.
     */
    protected Dialog createDialog(AlertDialog.Builder builder, int okRes, int cancelRes) {
        return builder
                .setPositiveButton(okRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOk = true;
                        if (mListener != null) {
                            onOk(mListener);
                        }
                    }
                })
                .setNegativeButton(cancelRes, null)
                .create();
    }

    protected abstract void onOk(L listener);

    protected boolean reportsDismissalAfterOk() {
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if ((!mOk || reportsDismissalAfterOk()) && mListener != null) {
            mListener.onDialogDismissed();
        }
    }
}
