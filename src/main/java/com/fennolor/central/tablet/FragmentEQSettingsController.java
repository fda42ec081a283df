/*
 * Binds an equalizer panel's ten band sliders, preamp gain slider, enable checkbox, preset spinner
 * and save and delete buttons to the EqSettings service of the active device. User actions flow
 * outward: slider moves are turned from progress into dB values and sent with setEq, checkbox
 * toggles call setEqEnable, and spinner picks, the name dialog and the confirmation dialogs
 * select, add, overwrite or remove presets. Changes reported by EqSettings flow back through the
 * Listener callbacks. Those callbacks wrap their data in Messages and post them to three Handlers,
 * which apply them to the views on the thread that built this controller. show() registers the
 * listener and, once an active device exists, sizes the sliders and attaches the preset adapter;
 * hide() unregisters the listener.
 */
package com.fennolor.central.tablet;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.DialogFragmentConfirmation;
import com.fennolor.central.DialogFragmentRename;
import com.fennolor.central.EqPresetsArrayAdapter;
import com.fennolor.central.R;
import com.fennolor.central.SCDevice;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.EqPresetBands;
import com.fennolor.central.device.EqPresetItem;
import com.fennolor.central.device.EqSettings;
import com.fennolor.central.widget.OnVerticalThumbSeekBarChangeListener;
import com.fennolor.central.widget.VerticalSeekBar;
import com.fennolor.central.widget.VerticalThumbSeekBar;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

public class FragmentEQSettingsController implements EqSettings.Listener
{
    static private final String TAG = "FragmentEQSettingsController";
    
    /**
     * Root view that every control is looked up in; it must contain all the ids used by the
     * constructor and by init().
     */
    protected View mPanel;
    /**
     * Supplies the support FragmentManager that the rename and confirmation dialogs are shown
     * with.
     */
    protected FragmentActivity mFragmentActivity;
    
    private CheckBox mEqCheckBox = null;
    private TextView mPresetText = null;
    private Spinner mPresetSpinner;
    private Button mSaveButton = null;
    private Button mDeleteButton = null;
    private EqPresetsArrayAdapter mPresetsAdapter;

    /**
     * The ten band sliders share one listener, which tells them apart by view id; their progress
     * range runs from 0 up to the band maximum minus the band minimum.
     */
    private VerticalThumbSeekBar mEqBand1, mEqBand2, mEqBand3, mEqBand4, mEqBand5, mEqBand6, mEqBand7, mEqBand8, mEqBand9, mEqBand10;
    private VerticalThumbSeekBar mEqBandGain;
    private TextView mEqBand1Value, mEqBand2Value, mEqBand3Value, mEqBand4Value, mEqBand5Value, mEqBand6Value, mEqBand7Value, mEqBand8Value, mEqBand9Value, mEqBand10Value;
    /**
     * Value labels are written only by _updateEqBand, as the band value followed by "dB".
     */
    private TextView mEqBandGainValue;
    
    /**
     * Each dialog field holds the currently shown instance and is reset to null by its listener's
     * onDialogDismissed.
     */
    private DialogFragmentRename mDialogRename = null;
    private DialogFragmentRename.Listener mDialogRenameListener = null;
    private DialogFragmentConfirmation mDialogOverwriteConfirmation = null;
    private DialogFragmentConfirmation.Listener mDialogOverwriteConfirmationListener = null;
    private DialogFragmentConfirmation mDialogDeleteConfirmation = null;
    private DialogFragmentConfirmation.Listener mDialogDeleteConfirmationListener = null;
    
    /**
     * Taken from the AppServices singleton when the object is constructed; every EqSettings call
     * in this class goes through it.
     */
    protected DeviceServices mServices = AppServices.instance().deviceServices();
    
    /**
     * False until the Spinner's first onItemSelected. That first call comes from the Spinner
     * itself once its adapter is laid out, not from the user.
     */
    private boolean misEqPresetSpinnerInit = false;
    /**
     * Address of the device that was active when init() succeeded; it is passed to initEqSettings.
     */
    private String mDeviceID = null;
    
    /**
     * One listener for all eleven sliders. The inherited process flag decides whether a user drag
     * is sent to the device or undone.
     */
    private OnVerticalThumbSeekBarChangeListener mSliderListener = new OnVerticalThumbSeekBarChangeListener() {

        @Override
        public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) 
        {
            // currentProgress holds the last accepted position of this slider; it is used to snap
            // back rejected drags.
            VerticalThumbSeekBar vseekBar  = (VerticalThumbSeekBar)seekBar;

            // The user drags while processing is allowed, so the new progress is converted and
            // sent, then recorded as the accepted position.
            if(fromUser && process)
            {
                switch(seekBar.getId())
                {
                    case R.id.eq_band_1:
                        setEq(EqSettings.EqBand.EqBand1, progress);
                        break;
                    case R.id.eq_band_2:
                        setEq(EqSettings.EqBand.EqBand2, progress);
                        break;
                    case R.id.eq_band_3:
                        setEq(EqSettings.EqBand.EqBand3, progress);
                        break;
                    case R.id.eq_band_4:
                        setEq(EqSettings.EqBand.EqBand4, progress);
                        break;
                    case R.id.eq_band_5:
                        setEq(EqSettings.EqBand.EqBand5, progress);
                        break;
                    case R.id.eq_band_6:
                        setEq(EqSettings.EqBand.EqBand6, progress);
                        break;
                    case R.id.eq_band_7:
                        setEq(EqSettings.EqBand.EqBand7, progress);
                        break;
                    case R.id.eq_band_8:
                        setEq(EqSettings.EqBand.EqBand8, progress);
                        break;
                    case R.id.eq_band_9:
                        setEq(EqSettings.EqBand.EqBand9, progress);
                        break;
                    case R.id.eq_band_10:
                        setEq(EqSettings.EqBand.EqBand10, progress);
                        break;
                    case R.id.eq_band_gain:
                        setEq(EqSettings.EqBand.EqBandGain, progress);
                        break;
                }
                // Recorded after the switch, so a slider id not listed above still updates its
                // stored position but sends nothing.
                vseekBar.currentProgress = seekBar.getProgress();
            }
            else if (fromUser && !process)
            {
                // A user drag while process is false is undone by restoring the last accepted
                // position. The setProgress call re-enters this method, and if it reports fromUser
                // false it falls into the branch below and stores that same value.
                seekBar.setProgress(vseekBar.currentProgress);
            }
            else
            {
                // Programmatic moves, such as _updateEqBand applying a device value, are only
                // recorded. They are never sent back, so device updates do not echo through setEq.
                vseekBar.currentProgress = seekBar.getProgress();
            }

            return;
        }

        @Override
        public void onStopTrackingTouch(VerticalSeekBar seekBar)
        {
            // Redraws the slider when a drag ends; it sends nothing, because values were already
            // sent during onProgressChanged.
            seekBar.refreshDrawableState();
        }

        @Override
        public void onStartTrackingTouch(VerticalSeekBar seekBar)
        {
            super.onStartTrackingTouch(seekBar);
            return;
        }
    };

    
    /**
     * Fires on user taps only while attached. StaticUpdateEQEventHandler detaches it while it sets
     * the box from device state.
     */
    private CompoundButton.OnCheckedChangeListener mEqCheckboxChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, 
                boolean isChecked) {
            // Sends the new enable state to the device first, then enables or disables the local
            // controls to match.
            mServices.eqSettings().setEqEnable(isChecked);
            setControls(isChecked);
        }
        
    };
    
    /**
     * Tags the Message sent to StaticUpdatePresetHandler: reload the spinner list, or re-read and
     * apply the current selection.
     */
    public enum UPDATE_PRESET
    {
        EQ_PRESETLIST,
        EQ_PRESETSELECTION
    }
    
    private AdapterView.OnItemSelectedListener mPresetSpinnerItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id)
                {
                    CtUtilityLogger.i(TAG, "onItemSelected:" + position);
                    // A programmatic setSelection after this first call still comes through here.
                    // The currentIdx comparison below stops it from re-sending the preset that is
                    // already active.
                    if (misEqPresetSpinnerInit == false)
                    {
                        // skip on the first time
                        misEqPresetSpinnerInit = true;
                    }
                    else
                    {
                        // Index of the preset EqSettings currently holds. For example, if it is 2
                        // and the user picks position 2, nothing is sent; picking 4 sends
                        // setEqPreset(4) as long as item 4 has a non-negative m_id.
                        int currentIdx = mServices.eqSettings().getEqPresetIndex();
                        
                        CtUtilityLogger.i(TAG, "currentIdx:" + currentIdx);
                        if ( currentIdx != position)
                        {
                            // Change to item index which is not custom one
                            if (mPresetsAdapter.getItem(position).m_id >= 0)
                            {
                                CtUtilityLogger.i(TAG, "setEqPreset:" + position);
                                mServices.eqSettings().
                                        setEqPreset(position);
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

        
    };

    /**
     * Set only by a successful init(), so show() keeps retrying init() until an active device is
     * found.
     */
    private boolean mIsInit = false;
    /**
     * The three Handlers are created in field initializers, so they bind to the Looper of the
     * thread that constructs the controller, and that thread must have one. Each holds the
     * controller only weakly, so queued messages do not keep it alive.
     */
    private StaticUpdatePresetHandler mStaticUpdatePresetHandler = new StaticUpdatePresetHandler(
            FragmentEQSettingsController.this);
    private StaticUpdateEQEventHandler mStaticUpdateEQEventHandler = new StaticUpdateEQEventHandler(
            FragmentEQSettingsController.this);
    private StaticUpdateEqBandHandler mStaticUpdateEqBandHandler = new StaticUpdateEqBandHandler(
            FragmentEQSettingsController.this);
    
    
    /**
     * Looks up every control under panel and wires its listeners. A missing slider or button id
     * leaves a null field, and the listener wiring below then throws NullPointerException.
     */
    public FragmentEQSettingsController(View panel, FragmentActivity fragmentActivity )
    {
        mPanel = panel;
        mFragmentActivity = fragmentActivity;
        
        mEqCheckBox = (CheckBox)panel.findViewById(R.id.EqCheckbox);
        mPresetText = (TextView)mPanel.findViewById(R.id.presetText);
        mPresetSpinner = (Spinner)mPanel.findViewById(R.id.presetSpinner);
        mSaveButton = (Button)mPanel.findViewById(R.id.saveButton);
        mDeleteButton = (Button)mPanel.findViewById(R.id.deleteButton);
        
        mEqBand1 = (VerticalThumbSeekBar)mPanel.findViewById(R.id.eq_band_1);
        mEqBand2 = (VerticalThumbSeekBar)mPanel.findViewById(R.id.eq_band_2);
        mEqBand3 = (VerticalThumbSeekBar)mPanel.findViewById(R.id.eq_band_3);
        mEqBand4 = (VerticalThumbSeekBar)mPanel.findViewById(R.id.eq_band_4);
        mEqBand5 = (VerticalThumbSeekBar)mPanel.findViewById(R.id.eq_band_5);
        mEqBand6 = (VerticalThumbSeekBar)mPanel.findViewById(R.id.eq_band_6);
        mEqBand7 = (VerticalThumbSeekBar)mPanel.findViewById(R.id.eq_band_7);
        mEqBand8 = (VerticalThumbSeekBar)mPanel.findViewById(R.id.eq_band_8);
        mEqBand9 = (VerticalThumbSeekBar)mPanel.findViewById(R.id.eq_band_9);
        mEqBand10 = (VerticalThumbSeekBar)mPanel.findViewById(R.id.eq_band_10);

        mEqBandGain = (VerticalThumbSeekBar)mPanel.findViewById(R.id.eq_band_gain);
        mEqBand1Value = (TextView)mPanel.findViewById(R.id.eq_band_1_value);
        mEqBand2Value = (TextView)mPanel.findViewById(R.id.eq_band_2_value);
        mEqBand3Value = (TextView)mPanel.findViewById(R.id.eq_band_3_value);
        mEqBand4Value = (TextView)mPanel.findViewById(R.id.eq_band_4_value);
        mEqBand5Value = (TextView)mPanel.findViewById(R.id.eq_band_5_value);
        mEqBand6Value = (TextView)mPanel.findViewById(R.id.eq_band_6_value);
        mEqBand7Value = (TextView)mPanel.findViewById(R.id.eq_band_7_value);
        mEqBand8Value = (TextView)mPanel.findViewById(R.id.eq_band_8_value);
        mEqBand9Value = (TextView)mPanel.findViewById(R.id.eq_band_9_value);
        mEqBand10Value = (TextView)mPanel.findViewById(R.id.eq_band_10_value);
        mEqBandGainValue = (TextView)mPanel.findViewById(R.id.eq_band_gain_value);

        mEqBand1.setOnSeekBarChangeListener(mSliderListener);
        mEqBand2.setOnSeekBarChangeListener(mSliderListener);
        mEqBand3.setOnSeekBarChangeListener(mSliderListener);
        mEqBand4.setOnSeekBarChangeListener(mSliderListener);
        mEqBand5.setOnSeekBarChangeListener(mSliderListener);
        mEqBand6.setOnSeekBarChangeListener(mSliderListener);
        mEqBand7.setOnSeekBarChangeListener(mSliderListener);
        mEqBand8.setOnSeekBarChangeListener(mSliderListener);
        mEqBand9.setOnSeekBarChangeListener(mSliderListener);
        mEqBand10.setOnSeekBarChangeListener(mSliderListener);
        mEqBandGain.setOnSeekBarChangeListener(mSliderListener);

        mEqCheckBox.setOnCheckedChangeListener(mEqCheckboxChangeListener);
        // The preset label acts as the Spinner's visible face: tapping it opens the Spinner's
        // dropdown.
        mPresetText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mPresetSpinner.performClick();
            }
        });
        mPresetSpinner.setOnItemSelectedListener(mPresetSpinnerItemSelectedListener);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Saving always starts with the name dialog; checkPresetName then decides between
                // adding a new preset and asking to overwrite an existing one.
                showPresetNameDialog();
            }
        });
        
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Deletes whatever position the Spinner currently shows, after confirmation; the
                // index is captured when the button is clicked.
                showConfirmDeleteDialog(mPresetSpinner.getSelectedItemPosition());
            }
        });
    }


    /**
     * Needs an active device. It returns false and leaves mIsInit false when there is none, and
     * show() ignores that result.
     */
    private boolean init()
    {
        SCDevice scDev = mServices.getActiveDevice();
        if(scDev != null)
        {
            mDeviceID = scDev.deviceAddress();
     
            // Must run before the min and max getters and getEqPresetsList below, which read the
            // EqSettings state for this device.
            mServices.eqSettings().initEqSettings(mDeviceID);

            TextView eqMaxValueLabel = (TextView)mPanel.findViewById(R.id.eq_band_max_value_label);
            TextView eqMinValueLabel = (TextView)mPanel.findViewById(R.id.eq_band_min_value_label);
            TextView eqPreampMaxValueLabel = (TextView)mPanel.findViewById(R.id.eq_preamp_max_value_label);
            TextView eqPreampMinValueLabel = (TextView)mPanel.findViewById(R.id.eq_preamp_min_value_label);
            // Range labels are printed as whole dB, for example "12dB" for a maximum of 12.
            eqMaxValueLabel.setText(String.format("%ddB", getEqBandMaxValue()));
            eqMinValueLabel.setText(String.format("%ddB", getEqBandMinValue()));
            eqPreampMaxValueLabel.setText(String.format("%ddB", getPreampBandMaxValue()));
            eqPreampMinValueLabel.setText(String.format("%ddB", getPreampBandMinValue()));

            // Each slider's max is the dB range width and its start position is the progress for 0
            // dB. If the band minimum were -12 and the maximum 12, max becomes 24 and progress
            // starts at 12.
            mEqBand1.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand1, getEqBandMaxValue()));
            mEqBand1.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand1, 0));
            mEqBand2.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand2, getEqBandMaxValue()));
            mEqBand2.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand2, 0));
            mEqBand3.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand3, getEqBandMaxValue()));
            mEqBand3.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand3, 0));
            mEqBand4.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand4, getEqBandMaxValue()));
            mEqBand4.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand4, 0));
            mEqBand5.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand5, getEqBandMaxValue()));
            mEqBand5.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand5, 0));
            mEqBand6.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand6, getEqBandMaxValue()));
            mEqBand6.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand6, 0));
            mEqBand7.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand7, getEqBandMaxValue()));
            mEqBand7.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand7, 0));
            mEqBand8.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand8, getEqBandMaxValue()));
            mEqBand8.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand8, 0));
            mEqBand9.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand9, getEqBandMaxValue()));
            mEqBand9.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand9, 0));
            mEqBand10.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBand10, getEqBandMaxValue()));
            mEqBand10.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBand10, 0));

            // The gain slider uses the separate preamp range, which eqBandValue2Progress selects
            // for EqBandGain.
            mEqBandGain.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBandGain, getPreampBandMaxValue()));
            mEqBandGain.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBandGain, 0));

            // The adapter wraps the list returned here. Later additions and removals are shown
            // through notifyDataSetChanged on that same adapter.
            mPresetsAdapter =
                    new EqPresetsArrayAdapter(mPanel.getContext(),
                            mServices.eqSettings().
                                    getEqPresetsList());
            
            mPresetSpinner.setAdapter(mPresetsAdapter);
            
            mIsInit = true;
            return true;
        }
        return false;
    }
    
    /**
     * Can be called repeatedly. Each call registers this controller as a listener again, so it
     * should be paired with hide().
     */
    public void show()
    {
        if(!mIsInit)
        {
            init();
        }
        
        // Registered before the two requests below, so any callbacks they trigger already reach
        // this controller.
        mServices.eqSettings().addListener(this);

        // Neither helper returns anything here; the panel is updated only through the Listener
        // methods further down.
        getEqEnable();
        getEqPreset();
    }
    
    public void hide()
    {
        // After this, callbacks no longer reach the controller, but messages already posted to the
        // Handlers are still handled.
        mServices.eqSettings().removeListener(this);
    }
    
    /**
     * Converts slider progress back to a dB value before sending. With a band minimum of -12,
     * progress 15 is sent as 3.
     */
    private void setEq(EqSettings.EqBand key, int progress)
    {
        int value = eqBandProgress2Value(key, progress);
        mServices.eqSettings().setEq(key, value);
    }


    private int getEqBandMaxValue()
    {
        return mServices.eqSettings().getEqBandMaxValue();
    }


    private int getEqBandMinValue()
    {
        return mServices.eqSettings().getEqBandMinValue();
    }


    private int getPreampBandMaxValue()
    {
        return mServices.eqSettings().getPreampBandMaxValue();
    }


    private int getPreampBandMinValue()
    {
        return mServices.eqSettings().getPreampBandMinValue();
    }


    private void getEqEnable()
    {
        mServices.eqSettings().getEqEnable();
    }
    
    private void getEqPreset()
    {
        mServices.eqSettings().getCurrentEqBands();
    }
    
    
    /**
     * Shown by checkPresetName when the typed name matches an existing user preset; preset_index
     * is that preset's position.
     */
    public void showConfirmOverwriteDialog(final int preset_index)
    {
        // recreated on each call so that it acts on the given preset index
        mDialogOverwriteConfirmationListener = new DialogFragmentConfirmation.Listener() {
            
            @Override
            public void onDialogDismissed() {
                // The listener is cleared before the reference is dropped so the dismissed
                // fragment no longer calls back into this controller.
                if ( mDialogOverwriteConfirmation != null )
                {
                    mDialogOverwriteConfirmation.setListener(null);
                }
                mDialogOverwriteConfirmation = null;
                
                // Dismissing the confirmation reopens the name dialog, giving the user the chance
                // to enter a different name.
                showPresetNameDialog();
            }

            @Override
            public void onConfirmed() {
                // Overwrites the user preset at the captured index with the current band settings,
                // then refreshes the spinner list.
                updateUserPreset(preset_index);
            }
        };
        
        // show the confirmation to overwrite the user preset
        mDialogOverwriteConfirmation = DialogFragmentConfirmation
                .newInstance(R.string.confirm,
                        R.string.msg_eqpreset_confirm_overwrite);
        mDialogOverwriteConfirmation.setListener(mDialogOverwriteConfirmationListener);
        mDialogOverwriteConfirmation.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentConfirmation");
    }
    
    /**
     * preset_index is taken from the Spinner selection when the delete button is pressed; nothing
     * is removed unless the dialog is confirmed.
     */
    public void showConfirmDeleteDialog(final int preset_index)
    {
        // recreated on each call so that it acts on the given preset index
        mDialogDeleteConfirmationListener = new DialogFragmentConfirmation.Listener() {
            
            @Override
            public void onDialogDismissed() {
                // Clears the listener and reference so a later delete request starts from a fresh
                // dialog.
                if ( mDialogDeleteConfirmation != null )
                {
                    mDialogDeleteConfirmation.setListener(null);
                }
                mDialogDeleteConfirmation = null;
            }

            @Override
            public void onConfirmed() {
                deleteUserPreset(preset_index);
            }
        };
        
        // show the confirmation to delete the user preset
        mDialogDeleteConfirmation = DialogFragmentConfirmation
                .newInstance(R.string.confirm,
                        R.string.deleteconfirmation);
        mDialogDeleteConfirmation.setListener(mDialogDeleteConfirmationListener);
        mDialogDeleteConfirmation.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentConfirmation");
    }
    
    /**
     * Returns true when the name must not be added as new, either because it is blank or because a
     * user preset of the same name exists and the overwrite dialog has been opened. Returns false
     * when the caller may add it. A null name throws from trim().
     */
    public boolean checkPresetName(String name)
    {
        boolean result = false;
        if(!TextUtils.isEmpty(name.trim()))
        {
            // Loops over the Spinner's count but reads each item from EqSettings, so both are
            // assumed to list presets in the same order.
            for (int i = 0; i < mPresetSpinner.getCount(); i++)
            {
                EqPresetItem item = mServices.eqSettings().
                        getEqPresetItem(i);
                // Only USER presets can clash. Names are compared trimmed and case-insensitively,
                // so " Rock " matches "rock", while a FACTORY preset of the same name does not
                // block saving.
                if ((null != item) && (item.m_type.equals(EqSettings.PresetType.USER))
                        && (item.m_name.trim().equalsIgnoreCase(name.trim())))
                {
                    // Only the first matching preset is offered for overwrite; the loop stops
                    // there.
                    showConfirmOverwriteDialog(i);
                    result = true;
                    break;
                }
            }
        }
        else
        {
            // empty name: nothing is added
            result = true;
        }
        return result;
    }
    
    /**
     * The rename listener is built once and reused, while a new dialog fragment is created on
     * every call, with empty starting text and at most 25 characters.
     */
    public void showPresetNameDialog()
    {
        if (null == mDialogRenameListener)
        {
            mDialogRenameListener = new DialogFragmentRename.Listener() {
                
                @Override
                public void onNameChanged(String name)
                {
                    // A false result means the name is non-blank and no user preset has it, so a
                    // new preset is created.
                    if(!checkPresetName(name))
                    {
                        // name is not empty and there is no preset conflicting
                        addCurrentUserPreset(name);
                    }
                }
    
                @Override
                public void onDialogDismissed() {
                    if ( mDialogRename != null )
                    {
                        mDialogRename.setListener(null);
                    }
                    mDialogRename = null;
                }
            };
        }
        mDialogRename = DialogFragmentRename
                .newInstance("", /*maxInputLength=*/25,
                        R.string.title_eqpreset_name);
        mDialogRename.setListener(mDialogRenameListener);
        mDialogRename.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentRename");
    }
    
    /**
     * Stores the current band values under the given name and redraws the spinner from the
     * adapter's list.
     */
    public void addCurrentUserPreset(String name)
    {
        mServices.eqSettings().addCurrentPreset(name);
        mPresetsAdapter.notifyDataSetChanged();
    }
    
    private void updateUserPreset(int index)
    {
        mServices.eqSettings().updateUserPreset(index);
        mPresetsAdapter.notifyDataSetChanged();
    }

    private void deleteUserPreset(int index)
    {
        mServices.eqSettings().removeUserPreset(index);
        mPresetsAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles the label, all eleven sliders and the save and delete buttons; the Spinner itself is
     * not disabled here.
     */
    private void setControls(boolean eqEnable) {
        mPresetText.setEnabled(eqEnable);
        mEqBand1.setEnabled(eqEnable);
        mEqBand2.setEnabled(eqEnable);
        mEqBand3.setEnabled(eqEnable);
        mEqBand4.setEnabled(eqEnable);
        mEqBand5.setEnabled(eqEnable);
        mEqBand6.setEnabled(eqEnable);
        mEqBand7.setEnabled(eqEnable);
        mEqBand8.setEnabled(eqEnable);
        mEqBand9.setEnabled(eqEnable);
        mEqBand10.setEnabled(eqEnable);
        mEqBandGain.setEnabled(eqEnable);
        if( eqEnable )
        {
            // When enabled, which buttons are usable depends on the type of the selected preset,
            // so that choice is left to setPresetControls.
            setPresetControls();
        }
        else
        {
            mSaveButton.setEnabled(false);
            mDeleteButton.setEnabled(false);
        }
    }
    
    /**
     * Re-reads the active preset index from EqSettings rather than trusting the Spinner. It moves
     * the Spinner there, shows the preset's name and sets the buttons by preset type.
     */
    private void setPresetControls()
    {
        int idx = mServices.eqSettings().getEqPresetIndex();
        // This programmatic selection reaches onItemSelected, where the index already equals
        // getEqPresetIndex(), so no preset is sent again.
        mPresetSpinner.setSelection(idx);
        CtUtilityLogger.i(TAG, "setPresetControls: idx:" + idx);
        // A negative index leaves the label and buttons untouched.
        if( idx >= 0 )
        {
            EqPresetItem item = (EqPresetItem)
                    mPresetSpinner.getItemAtPosition(idx);
            if( item != null)
            {
                mPresetText.setText(item.m_name);
                
                // FACTORY presets can be neither saved nor deleted, USER presets can only be
                // deleted, and the CUSTOM state can only be saved as a new preset.
                switch(item.m_type)
                {
                    case FACTORY:
                    {
                        mSaveButton.setEnabled(false);
                        mDeleteButton.setEnabled(false);
                    }
                    break;
                    case USER:
                    {
                        mSaveButton.setEnabled(false);
                        mDeleteButton.setEnabled(true);
                    }
                    break;
                    case CUSTOM:
                    {
                        mSaveButton.setEnabled(true);
                        mDeleteButton.setEnabled(false);
                    }
                    break;
                }
            }
        }
    }


    /**
     * Shifts a dB value into 0-based slider progress by subtracting the range minimum. With a
     * preamp minimum of -6, a gain of -2 becomes progress 4.
     */
    private int eqBandValue2Progress(EqSettings.EqBand band, int value)
    {
        if (band.equals(EqSettings.EqBand.EqBandGain))
        {
            return value - getPreampBandMinValue();
        }
        else
        {
            return value - getEqBandMinValue();
        }
    }
    
    /**
     * Inverse of eqBandValue2Progress, so converting a value there and back returns the same
     * number for any band.
     */
    private int eqBandProgress2Value(EqSettings.EqBand band, int progress)
    {
        int ret;
        
        if (band.equals(EqSettings.EqBand.EqBandGain))
        {
            ret = progress + getPreampBandMinValue();
        }
        else
        {
            ret = progress + getEqBandMinValue();
        }

        return ret;
    }


    /**
     * Posted rather than applied directly; the box and controls change on the Handler's thread.
     * The boolean is autoboxed into a Boolean for Message.obj.
     */
    @Override
    public void updateEqCheckbox(boolean enable) {
        Message m = mStaticUpdateEQEventHandler.obtainMessage();
        m.obj = enable;
        mStaticUpdateEQEventHandler.sendMessage(m);
    }

    /**
     * Asks StaticUpdatePresetHandler to redraw the spinner list from the adapter's data.
     */
    @Override
    public void updateEqPresetList()
    {
        CtUtilityLogger.i(TAG, "updateEqPresetList()");
        Message m = mStaticUpdateEQEventHandler.obtainMessage();
        m.obj = UPDATE_PRESET.EQ_PRESETLIST;
        mStaticUpdatePresetHandler.sendMessage(m);
    }


    /**
     * The index argument is only logged; the handler's setPresetControls reads the current index
     * from EqSettings again.
     */
    @Override
    public void updateEqPresetSelection(int index)
    {
        CtUtilityLogger.i(TAG, "updateEqPresetSelection() - index : " + index);
        Message m = mStaticUpdateEQEventHandler.obtainMessage();
        m.obj = UPDATE_PRESET.EQ_PRESETSELECTION;
        mStaticUpdatePresetHandler.sendMessage(m);
    }
    
    /**
     * Maps a band to its slider, or to null for any value not listed; _updateEqBand checks for
     * null.
     */
    private VerticalSeekBar getSlider(EqSettings.EqBand band)
    {
        VerticalSeekBar slider = null;

        switch (band)
        {
            case EqBand1:
                slider = mEqBand1;
                break;
            case EqBand2:
                slider = mEqBand2;
                break;
            case EqBand3:
                slider = mEqBand3;
                break;
            case EqBand4:
                slider = mEqBand4;
                break;
            case EqBand5:
                slider = mEqBand5;
                break;
            case EqBand6:
                slider = mEqBand6;
                break;
            case EqBand7:
                slider = mEqBand7;
                break;
            case EqBand8:
                slider = mEqBand8;
                break;
            case EqBand9:
                slider = mEqBand9;
                break;
            case EqBand10:
                slider = mEqBand10;
                break;
            case EqBandGain:
                slider = mEqBandGain;
                break;
        }

        return slider;
    }
    
    /**
     * Same mapping as getSlider, but to the band's dB text label.
     */
    private TextView getValueField(EqSettings.EqBand band)
    {
        TextView valueField = null;

        switch (band)
        {
            case EqBand1:
                valueField = mEqBand1Value;
                break;
            case EqBand2:
                valueField = mEqBand2Value;
                break;
            case EqBand3:
                valueField = mEqBand3Value;
                break;
            case EqBand4:
                valueField = mEqBand4Value;
                break;
            case EqBand5:
                valueField = mEqBand5Value;
                break;
            case EqBand6:
                valueField = mEqBand6Value;
                break;
            case EqBand7:
                valueField = mEqBand7Value;
                break;
            case EqBand8:
                valueField = mEqBand8Value;
                break;
            case EqBand9:
                valueField = mEqBand9Value;
                break;
            case EqBand10:
                valueField = mEqBand10Value;
                break;
            case EqBandGain:
                valueField = mEqBandGainValue;
                break;
        }
        
        return valueField;
    }

    /**
     * The band and value are bundled into one object because a Message carries a single obj.
     */
    @Override
    public void updateEqBand(EqSettings.EqBand band, int value)
    {
        Message m = mStaticUpdateEqBandHandler.obtainMessage();
        m.obj = new EqBandAndValueObj(band, value);
        mStaticUpdateEqBandHandler.sendMessage(m);
    }

    /**
     * The whole preset set goes to the same Handler, which tells it apart from a single band by
     * its type.
     */
    @Override
    public void updateEqBands(EqPresetBands presetBands)
    {
        Message m = mStaticUpdateEqBandHandler.obtainMessage();
        m.obj = presetBands;
        mStaticUpdateEqBandHandler.sendMessage(m);
    }
    
    /**
     * Must run on the Handler's thread because it touches views. Moving the slider
     * programmatically only updates its stored currentProgress in mSliderListener, so the value is
     * not sent back to the device.
     */
    public void _updateEqBand(EqSettings.EqBand band, int value)
    {
        int progress = eqBandValue2Progress(band, value);
        
        VerticalSeekBar slider = getSlider(band);
        if (null != slider)
        {
            slider.setProgress(progress);
        }
        
        TextView valueField = getValueField(band);
        if (null != valueField)
        {
            // The label shows the dB value, not the progress; for example -3 is shown as "-3dB".
            valueField.setText(value + "dB");
        }
    }
    
    /**
     * Re-posts each band as its own message through updateEqBand rather than setting views
     * directly, so the eleven updates are applied later, in this order, by
     * StaticUpdateEqBandHandler.
     */
    public void _updateEqBands(EqPresetBands presetBands)
    {
        // The preamp drives the gain slider, and m_band0 through m_band9 drive sliders 1 through
        // 10.
        updateEqBand(EqSettings.EqBand.EqBandGain, presetBands.m_preamp);
        updateEqBand(EqSettings.EqBand.EqBand1, presetBands.m_band0);
        updateEqBand(EqSettings.EqBand.EqBand2, presetBands.m_band1);
        updateEqBand(EqSettings.EqBand.EqBand3, presetBands.m_band2);
        updateEqBand(EqSettings.EqBand.EqBand4, presetBands.m_band3);
        updateEqBand(EqSettings.EqBand.EqBand5, presetBands.m_band4);
        updateEqBand(EqSettings.EqBand.EqBand6, presetBands.m_band5);
        updateEqBand(EqSettings.EqBand.EqBand7, presetBands.m_band6);
        updateEqBand(EqSettings.EqBand.EqBand8, presetBands.m_band7);
        updateEqBand(EqSettings.EqBand.EqBand9, presetBands.m_band8);
        updateEqBand(EqSettings.EqBand.EqBand10, presetBands.m_band9);
    }

    
    /**
     * Applies preset list and selection changes on its Looper's thread. Messages that arrive after
     * the controller has been garbage-collected are dropped.
     */
    static class StaticUpdatePresetHandler extends Handler
    {
        private WeakReference<FragmentEQSettingsController> mTarget = null;
        
        StaticUpdatePresetHandler(FragmentEQSettingsController target)
        {
            mTarget = new WeakReference<FragmentEQSettingsController>(target);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            FragmentEQSettingsController outer = mTarget.get();
            if (null != outer)
            {
                // msg.obj must be an UPDATE_PRESET tag here; any other object would fail the cast.
                UPDATE_PRESET value = (UPDATE_PRESET)msg.obj;
                switch (value)
                {
                    case EQ_PRESETLIST:
                    {
                        outer.mPresetsAdapter.notifyDataSetChanged();
                    }
                    break;
                    case EQ_PRESETSELECTION:
                    {
                        outer.setPresetControls();
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Applies the enable state that EqSettings reports to the checkbox and the other controls.
     */
    static class StaticUpdateEQEventHandler extends Handler
    {
        private WeakReference<FragmentEQSettingsController> mTarget = null;
        
        StaticUpdateEQEventHandler(FragmentEQSettingsController target)
        {
            mTarget = new WeakReference<FragmentEQSettingsController>(target);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            FragmentEQSettingsController outer = mTarget.get();
            if (null != outer)
            {
                Boolean value = (Boolean)msg.obj;
                // The change listener is detached while the box is set, so a state reported by the
                // device is not sent back through setEqEnable, and then reattached.
                outer.mEqCheckBox.setOnCheckedChangeListener(null);
                outer.mEqCheckBox.setChecked(value);
                outer.mEqCheckBox.setOnCheckedChangeListener(outer.mEqCheckboxChangeListener);
                outer.setControls(value);
            }
        }
    }

    /**
     * Carries one band and its dB value through Message.obj from updateEqBand to
     * StaticUpdateEqBandHandler.
     */
    class EqBandAndValueObj
    {
        EqSettings.EqBand m_band;
        int m_value;
        
        public EqSettings.EqBand getBand()
        {
            return m_band;
        }

        public int getValue()
        {
            return m_value;
        }

        public EqBandAndValueObj(EqSettings.EqBand band, int value)
        {
            m_band = band;
            m_value = value;
        }
    }
    
    /**
     * Handles both single-band and whole-preset updates and tells them apart by the runtime type
     * of msg.obj. Any other object is ignored.
     */
    static class StaticUpdateEqBandHandler extends Handler
    {
        private WeakReference<FragmentEQSettingsController> mTarget = null;
        
        StaticUpdateEqBandHandler(FragmentEQSettingsController target)
        {
            mTarget = new WeakReference<FragmentEQSettingsController>(target);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            FragmentEQSettingsController outer = mTarget.get();
            if (null != outer)
            {
                if (msg.obj instanceof EqBandAndValueObj)
                {
                    EqBandAndValueObj value = (EqBandAndValueObj)msg.obj;
                    outer._updateEqBand(value.getBand(), value.getValue());
                }
                else if (msg.obj instanceof EqPresetBands)
                {
                    EqPresetBands value = (EqPresetBands)msg.obj;
                    // This re-posts eleven single-band messages to this same Handler, one per
                    // slider.
                    outer._updateEqBands(value);
                }
            }
        }
    }
}
