/*
 * Takes the alarm's current output through fragment arguments, rebuilds it as a radio group when
 * the view is made, and on OK turns the checked button back into a new output for the listener.
 * The speaker's name is fixed when the view is created and reused by onOk. The listener hears onOk
 * only for OK, and onDialogDismissed each time the dialog closes, OK included, since onOk ends in
 * dismiss.
 */
package com.fennolor.central;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fennolor.lib.utility.CtUtilityView;

/**
 * Dialog for choosing where an alarm plays: the phone, the Bluetooth speaker, or both. The speaker
 * is the one connected for media now, else the one the alarm already names.
 */
public class DialogFragmentAlarmOutputSelection extends DialogFragment {

    private static final String PARAM_OUTPUT_TYPE = "outputType";
    private static final String PARAM_OUTPUT_NAME = "outputName";

    private RadioGroup mOutputGroup;
    private String mSpeakerName;
    private Listener mListener = null;

    public interface Listener {
        void onOk(Alarm.Output output);
        void onDialogDismissed();
    }

    public DialogFragmentAlarmOutputSelection() {
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public static DialogFragmentAlarmOutputSelection newInstance(Alarm.Output output) {
        DialogFragmentAlarmOutputSelection dialog = new DialogFragmentAlarmOutputSelection();
        Bundle args = new Bundle();
        // The type travels as its ordinal and is read back at creation, so Type's order must match
        // the order of the radio button ids in onCreateView.
        args.putInt(PARAM_OUTPUT_TYPE, output.type.ordinal());
        args.putString(PARAM_OUTPUT_NAME, output.name);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarm_output_dialog, container, false);
        getDialog().setTitle(R.string.output);

        Alarm.Output.Type type = Alarm.Output.Type.values()[getArguments().getInt(PARAM_OUTPUT_TYPE)];
        BluetoothDevice speaker = AppServices.instance().deviceManager().getConnectedMediaDevice();
        // A speaker connected for media now wins over the name saved in the alarm; either may be
        // null.
        mSpeakerName = (speaker != null) ? speaker.displayName() : getArguments().getString(PARAM_OUTPUT_NAME);

        RadioButton bluetooth = view.findViewById(R.id.outputBluetooth);
        RadioButton both = view.findViewById(R.id.outputBoth);
        // Without any speaker name the two speaker options cannot be picked, which leaves only the
        // phone.
        if (mSpeakerName != null) {
            bluetooth.setText(mSpeakerName);
            both.setText(String.format(getString(R.string.alarm_output_format), getString(R.string.mobile_device),
                    mSpeakerName));
        } else {
            bluetooth.setEnabled(false);
            both.setEnabled(false);
        }

        mOutputGroup = view.findViewById(R.id.outputGroup);
        int[] buttonIds = { R.id.outputLocal, R.id.outputBluetooth, R.id.outputBoth };
        // The ordinal indexes the ids in the order local, bluetooth, both; for example ordinal 2
        // checks outputBoth.
        mOutputGroup.check(buttonIds[type.ordinal()]);

        Button okButton = view.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onOk(); }
        });
        Button cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dismiss(); }
        });

        getDialog().setCancelable(true);
        // Back closes the dialog, but a tap outside it does not.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    public void onOk() {
        if (mListener != null) {
            Alarm.Output output = new Alarm.Output();
            int checked = mOutputGroup.getCheckedRadioButtonId();
            // Any id other than the two speaker buttons, including -1 when nothing is checked,
            // falls back to local.
            output.type = (checked == R.id.outputBluetooth) ? Alarm.Output.Type.bluetooth
                    : (checked == R.id.outputBoth) ? Alarm.Output.Type.both : Alarm.Output.Type.local;
            // Only speaker outputs carry a name.
            output.name = (output.type != Alarm.Output.Type.local) ? mSpeakerName : null;
            mListener.onOk(output);
        }
        // Dismissing runs onDismiss below, so the listener also gets onDialogDismissed after onOk.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null)
            mListener.onDialogDismissed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CtUtilityView.unbindReferences(getView());
    }
}
