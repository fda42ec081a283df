/*
 * Lets the user pick the weekdays an alarm repeats on, kept as a seven-bit mask with Monday in bit
 * 0x1 up to Sunday in 0x40. newInstance stores the incoming mask in the fragment arguments,
 * onCreate reads it back, and onCreateView binds the checkboxes and calls init to tick one box per
 * set bit. OK rebuilds the mask from the boxes and hands it to the listener before dismissing,
 * while Cancel only dismisses; both end in onDialogDismissed through onDismiss.
 */
package com.fennolor.central;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.fennolor.lib.utility.CtUtilityView;

public
class DialogFragmentAlarmRepeat extends DialogFragment
{
	private static final String PARAM_ALARM_REPEAT = "repeat";

	private CheckBox		mMonday;
	private CheckBox		mTuesday;
	private CheckBox		mWednesday;
	private CheckBox		mThursday;
	private CheckBox		mFriday;
	private CheckBox		mSaturday;
	private CheckBox		mSunday;

	/**
	 * Mask read from the arguments in onCreate and read only by init; the value reported on OK is
	 * rebuilt from the checkboxes, not taken from here.
	 */
	private byte                	mRepeat = 0;
    /**
     * Not stored in the arguments, so a fragment re-created by the framework has no listener until
     * setListener is called again.
     */
    private Listener mListener = null;

    public interface Listener
	{
	  	void onOk(byte repeat);
	  	void onDialogDismissed();
	}

    /**
     * The framework re-creates fragments through this empty public constructor; the mask reaches
     * the new instance only through the arguments set in newInstance.
     */
    public DialogFragmentAlarmRepeat()
	{
	}

    public void setListener(Listener listener)
	{
    	this.mListener = listener;
	}

    public static DialogFragmentAlarmRepeat newInstance(byte repeatMask)
	{
        DialogFragmentAlarmRepeat frag = new DialogFragmentAlarmRepeat();

        Bundle args = new Bundle();
        args.putByte(DialogFragmentAlarmRepeat.PARAM_ALARM_REPEAT, repeatMask);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments the mask is 0, so every box starts unticked.
        mRepeat = (getArguments() != null) ? getArguments().getByte(PARAM_ALARM_REPEAT) : 0x0;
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
        View view = inflater.inflate(R.layout.alarm_repeat_dialog, container, false);
    	getDialog().setTitle(R.string.repeat);

        mMonday     = view.findViewById(R.id.mondayEnable);
        mTuesday    = view.findViewById(R.id.tuesdayEnable);
        mWednesday  = view.findViewById(R.id.wednesdayEnable);
        mThursday   = view.findViewById(R.id.thursdayEnable);
        mFriday     = view.findViewById(R.id.fridayEnable);
        mSaturday   = view.findViewById(R.id.saturdayEnable);
        mSunday     = view.findViewById(R.id.sundayEnable);

        Button okButton = view.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	onOk();
            }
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

        getDialog().setCancelable(true);
        // Back still cancels, but a tap outside the dialog does not, so a stray touch can't
        // discard the choice.
        getDialog().setCanceledOnTouchOutside(false);

        // Runs only after all seven checkboxes are bound, because init writes to each of them.
        init();
        return view;
    }

    /**
     * The listener receives onOk before dismiss runs, and then onDialogDismissed through
     * onDismiss.
     */
    public void onOk()
    {
    	if (mListener != null)
    		mListener.onOk(getRepeatMask());

    	this.dismiss();
    }

    public void onCancel()
    {
    	this.dismiss();
    }

    private void init()
    {
        updateCheckBox(mMonday, mRepeat, 0x1);
        updateCheckBox(mTuesday, mRepeat, 0x2);
        updateCheckBox(mWednesday, mRepeat, 0x4);
        updateCheckBox(mThursday, mRepeat, 0x8);
        updateCheckBox(mFriday, mRepeat, 0x10);
        updateCheckBox(mSaturday, mRepeat, 0x20);
        updateCheckBox(mSunday, mRepeat, 0x40);
    }

	private void updateCheckBox(CheckBox checkBox, int value, int mask)
    {
		// A bit test: with value 0x15 and mask 0x4, 0x15 & 0x4 is 0x4, so Wednesday is ticked;
		// with mask 0x2 the result is 0 and Tuesday stays clear.
		checkBox.setChecked(((value & mask) == mask));
    }

	/**
	 * ORs each ticked day's bit into an int, so Monday, Wednesday and Friday ticked give 0x1 | 0x4
	 * | 0x10 = 0x15.
	 */
	private byte getRepeatMask()
	{
		int repeat = 0x0;

		repeat = this.applyMask(mMonday, 0x1, repeat);
		repeat = this.applyMask(mTuesday, 0x2, repeat);
		repeat = this.applyMask(mWednesday, 0x4, repeat);
		repeat = this.applyMask(mThursday, 0x8, repeat);
		repeat = this.applyMask(mFriday, 0x10, repeat);
		repeat = this.applyMask(mSaturday, 0x20, repeat);
		repeat = this.applyMask(mSunday, 0x40, repeat);

		// The largest result, all seven days, is 0x7F, which still fits a signed byte without
		// turning negative.
		return (byte)repeat;
	}

	private int applyMask(CheckBox checkBox, int mask, int value)
	{
		if (checkBox.isChecked())
			value |= mask;

		return value;
	}
}
