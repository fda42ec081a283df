/*
 * Lets the user choose a snooze length from the list returned by Alarm.snoozeDurations(), shown in
 * a spinner. The current minutes travel through the fragment arguments into onCreate; onCreateView
 * fills the spinner with one plural label per duration in array order, and init selects the entry
 * that matches. On OK the selected position is mapped back through the same array and reported to
 * the listener before the dialog is dismissed.
 */
package com.fennolor.central;

import android.content.res.Resources;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.fennolor.lib.utility.CtUtilityView;

public 
class DialogFragmentAlarmSnooze extends DialogFragment
{ 
	private static final String PARAM_ALARM_SNOOZE_MIN = "snoozeMins";

	private int mSnoozeMinutes = 0;
	private Spinner mSnoozeDuration;
	private Listener mListener = null;

	public DialogFragmentAlarmSnooze()
	{
	}

	public interface Listener
	{
		void onOk(int minutes);
		void onDialogDismissed();
	}

	public void setListener(Listener listener)
	{
		this.mListener = listener;
	}

	public static DialogFragmentAlarmSnooze newInstance(int snoozeMinutes)
	{
		DialogFragmentAlarmSnooze dialog = new DialogFragmentAlarmSnooze();

        Bundle args = new Bundle();
        args.putInt(PARAM_ALARM_SNOOZE_MIN, snoozeMinutes);
        dialog.setArguments(args);

        return dialog;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Missing arguments fall back to 15 minutes; init can only select it if 15 is one of the
		// listed durations.
		mSnoozeMinutes = (getArguments() != null) ? getArguments().getInt(PARAM_ALARM_SNOOZE_MIN) : 15;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		CtUtilityView.unbindReferences(getView());
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (mListener != null)
			mListener.onDialogDismissed();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.alarm_snooze_dialog, container, false);
		getDialog().setTitle(R.string.snooze);

		mSnoozeDuration = view.findViewById(R.id.snoozeDuration);

		Button okButton = view.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { onOk(); }
		});

		Button cancelButton = view.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCancel();
			}
		});

		// Labels are added in the array's order, so spinner position i always stands for
		// Alarm.snoozeDurations()[i]; both onOk and init rely on this.
		ArrayAdapter<CharSequence> durationAdapter = new ArrayAdapter<>(view.getContext(),
				android.R.layout.simple_spinner_item);

		Resources res = mSnoozeDuration.getResources();
		for (int minutes : Alarm.snoozeDurations())
		{
			// minutes is passed twice: once to choose the plural form and once as the number
			// formatted into the label.
			String duration = res.getQuantityString(R.plurals.duration_in_minutes, minutes, minutes);
			durationAdapter.add(duration);
		}
		durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSnoozeDuration.setAdapter(durationAdapter);

		getDialog().setCancelable(true);
		getDialog().setCanceledOnTouchOutside(false);

		init();
		return view;
	}

	public void onOk()
	{
		if (mListener != null)
		{
			// The position is turned back into minutes through the array, so the label text never
			// has to be parsed.
			int position = mSnoozeDuration.getSelectedItemPosition();
			mSnoozeMinutes = Alarm.snoozeDurations()[position];
			mListener.onOk(mSnoozeMinutes);
		}

		this.dismiss();
	}

	public void onCancel()
	{
		this.dismiss();
	}

	private void init()
	{
		// Stays -1 when the stored minutes are not in the list, and that -1 is what setSelection
		// then receives.
		int selection = -1;
		int position = 0;
		// Linear search: if the stored value is 10 and 10 sits at index 1 of the array, selection
		// becomes 1. With a duplicate value the later index wins.
		for (int minutes : Alarm.snoozeDurations())
		{
			if (mSnoozeMinutes == minutes)
				selection = position;
			position++;
		}

		mSnoozeDuration.setSelection(selection);
	}
}
