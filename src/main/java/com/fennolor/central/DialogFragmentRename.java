package com.fennolor.central;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.widget.EditText;

/**
 * Asks for a name (of at most maxLength characters), starting from initialText. OK hands the text
 * to the listener as typed; every dismissal is reported too.
 */
public class DialogFragmentRename extends DialogFragment {
    private static final String ARG_TEXT = "text";
    private static final String ARG_MAX_LENGTH = "maxLength";
    private static final String ARG_TITLE = "title";

    private Listener mListener = null;

    public interface Listener {
        void onNameChanged(String name);
        void onDialogDismissed();
    }

    public static DialogFragmentRename newInstance(String initialText, int maxLength, int titleRes) {
        DialogFragmentRename dialog = new DialogFragmentRename();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, initialText);
        args.putInt(ARG_MAX_LENGTH, maxLength);
        args.putInt(ARG_TITLE, titleRes);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText edit = new EditText(getActivity());
        edit.setSingleLine();
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getArguments().getInt(ARG_MAX_LENGTH)) });
        edit.setText(getArguments().getString(ARG_TEXT));
        edit.setSelection(edit.getText().length());

        return new AlertDialog.Builder(getActivity())
            .setTitle(getArguments().getInt(ARG_TITLE))
            .setView(edit)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        mListener.onNameChanged(edit.getText().toString());
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
    }
}
