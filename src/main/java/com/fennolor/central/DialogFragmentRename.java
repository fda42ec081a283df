/*
 * Builds a single-line name dialog from arguments kept in the fragment's Bundle, so the initial
 * text, length cap and title survive the fragment being recreated; onCreateDialog makes the
 * EditText that onOk later reads.
 */
package com.fennolor.central;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

/**
 * Asks for a name (of at most maxLength characters), starting from initialText. OK hands the text
 * to the listener as typed; every dismissal is reported too.
 */
public class DialogFragmentRename extends DialogFragmentOkCancel<DialogFragmentRename.Listener> {
    private static final String ARG_TEXT = "text";
    private static final String ARG_MAX_LENGTH = "maxLength";
    private static final String ARG_TITLE = "title";

    private EditText mEdit;

    public interface Listener extends DialogFragmentOkCancel.Listener {
        void onNameChanged(String name);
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mEdit = new EditText(getActivity());
        mEdit.setSingleLine();
        // The filter is installed before the initial text is set, so typed, pasted and initial
        // text are all cut to maxLength characters.
        mEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getArguments().getInt(ARG_MAX_LENGTH)) });
        mEdit.setText(getArguments().getString(ARG_TEXT));
        // Places the cursor after the initial text so typing appends to it.
        mEdit.setSelection(mEdit.getText().length());

        return createDialog(new AlertDialog.Builder(getActivity())
            .setTitle(getArguments().getInt(ARG_TITLE))
            .setView(mEdit), android.R.string.ok, android.R.string.cancel);
    }

    @Override
    protected void onOk(Listener listener) {
        // mEdit exists only once onCreateDialog has run, so this depends on OK coming from the
        // created dialog.
        listener.onNameChanged(mEdit.getText().toString());
    }
}
