/*
 * Binds a graphic equaliser panel (ten band sliders, a gain slider, an enable check box, a preset
 * spinner and save and delete buttons) to the EQ settings held by DeviceServices. User input flows
 * outward: a slider drag is converted from slider position to a dB value and sent with setEq,
 * while the check box, spinner and dialogs call the matching EqSettings setters and preset
 * operations. Device-side changes come back through the EqSettings.Listener methods, which only
 * post Messages. Three handlers then update the views on the thread that constructed the
 * controller. The host calls show() to register for those callbacks and request current state, and
 * hide() to unregister.
 */
package com.fennolor.central.mobile;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.DialogFragmentConfirmation;
import com.fennolor.central.DialogFragmentRename;
import com.fennolor.central.EqPresetsArrayAdapter;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.EqPresetBands;
import com.fennolor.central.device.EqPresetItem;
import com.fennolor.central.device.EqSettings;
import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

public class GraphicEQSettingsFragmentController implements EqSettings.Listener {

	private static final String TAG = "GraphicEQSettingsFragmentController";

	/**
	 * Root view searched by findViewById for every control; its context also builds the preset
	 * adapter.
	 */
	protected View mPanel;

	/**
	 * Supplies the support FragmentManager that shows all three dialogs.
	 */
	protected FragmentActivity mFragmentActivity;

	/**
	 * The name dialog currently shown, or null; it is cleared on dismissal, while its listener is
	 * built once and reused for later dialogs.
	 */
	private DialogFragmentRename mDialogRename = null;
	private DialogFragmentRename.Listener mDialogRenameListener = null;

	/**
	 * The overwrite and delete dialogs follow the same pattern, but their listeners are rebuilt
	 * for every dialog so they capture the current preset index.
	 */
	private DialogFragmentConfirmation mDialogOverwriteConfirmation = null;
	private DialogFragmentConfirmation.Listener mDialogOverwriteConfirmationListener = null;

	private DialogFragmentConfirmation mDialogDeleteConfirmation = null;
	private DialogFragmentConfirmation.Listener mDialogDeleteConfirmationListener = null;

	/**
	 * Stays false until the spinner's first onItemSelected call, which is swallowed so the
	 * selection reported after the adapter is set does not apply a preset.
	 */
	private boolean misEqPresetSpinnerInit = false;

	private final CheckBox mEqEnable;
	private final TextView mPresetName;
	private final Spinner mPresetSpinner;
	private final Button mSaveButton;
	private final Button mDeleteButton;

	/**
	 * Slider progress runs from 0 to (max - min) of the band's dB range; eqBandValue2Progress and
	 * eqBandProgress2Value convert between the two.
	 */
	private final ThumbSeekBar mEqBand1;
	private final ThumbSeekBar mEqBand2;
	private final ThumbSeekBar mEqBand3;
	private final ThumbSeekBar mEqBand4;
	private final ThumbSeekBar mEqBand5;
	private final ThumbSeekBar mEqBand6;
	private final ThumbSeekBar mEqBand7;
	private final ThumbSeekBar mEqBand8;
	private final ThumbSeekBar mEqBand9;
	private final ThumbSeekBar mEqBand10;
	private final ThumbSeekBar mEqBandGain;
	/**
	 * Labels showing each band's dB value; they change only in _updateEqBand, not while the user
	 * drags.
	 */
	private final TextView mEqBand1Value;
	private final TextView mEqBand2Value;
	private final TextView mEqBand3Value;
	private final TextView mEqBand4Value;
	private final TextView mEqBand5Value;
	private final TextView mEqBand6Value;
	private final TextView mEqBand7Value;
	private final TextView mEqBand8Value;
	private final TextView mEqBand9Value;
	private final TextView mEqBand10Value;
	private final TextView mEqBandGainValue;

	private final EqPresetsArrayAdapter mPresetsAdapter;

	/**
	 * One listener is shared by all eleven sliders, and the view id picks the band to send.
	 */
	private OnThumbSeekBarChangeListener mSliderListener = new OnThumbSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				ThumbSeekBar thumbSeekBar = (ThumbSeekBar)seekBar;
				// A user drag is sent only while the inherited process flag is set, and the
				// position is then kept as the accepted one in currentProgress.
				if (fromUser && process) {
					switch (seekBar.getId()) {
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

					thumbSeekBar.currentProgress = seekBar.getProgress();

				} else if (fromUser && !process) {
					// While process is false, a user drag is undone by moving the thumb back to
					// the last accepted position.
					seekBar.setProgress(thumbSeekBar.currentProgress);

				} else {
					// Programmatic changes, from the constructor or _updateEqBand, are recorded as
					// the accepted position without being sent to the device.
					thumbSeekBar.currentProgress = seekBar.getProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				super.onStartTrackingTouch(seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.refreshDrawableState();
			}
	};
	

	/**
	 * A user toggle is sent to the device and turns the other controls on or off; device-reported
	 * changes bypass this listener (see StaticUpdateEQEventHandler).
	 */
	private CompoundButton.OnCheckedChangeListener mEnableListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			mServices.eqSettings().setEqEnable(isChecked);
			setControls(isChecked);
		}
	};

	private AdapterView.OnItemSelectedListener mPresetSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(
									   AdapterView<?> parent, View view, int position, long id) {
				CtUtilityLogger.i(TAG, "onItemSelected:" + position);
				if ( !misEqPresetSpinnerInit ) {
					misEqPresetSpinnerInit = true;
				}else {
					int currentIdx = mServices.eqSettings().getEqPresetIndex();
					CtUtilityLogger.i(TAG, "currentIdx:" + mServices.eqSettings().getEqPresetIndex());
					// Applies a preset only when the position differs from the stored index, so
					// the setSelection in setPresetControls, which selects the stored index, is
					// not sent back. Items with a negative m_id are never applied.
					if ((currentIdx != position) && (mPresetsAdapter.getItem(position).m_id >= 0)) {
						CtUtilityLogger.i(TAG, "setEqPreset:" + position);
						mServices.eqSettings().setEqPreset(position);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// パススルー
			}
		};

	/**
	 * Each handler uses the no-argument Handler constructor during field initialisation, so it
	 * runs messages on the Looper of the thread constructing this controller.
	 */
	private StaticUpdatePresetHandler mStaticUpdatePresetHandler = new StaticUpdatePresetHandler(this);
	private StaticUpdateEQEventHandler mStaticUpdateEQEventHandler = new StaticUpdateEQEventHandler(this);
	private StaticUpdateEqBandHandler mStaticUpdateEqBandHandler = new StaticUpdateEqBandHandler(this);

	/**
	 * App-wide device services; every EQ read and write here goes through its eqSettings().
	 */
	private final DeviceServices mServices = AppServices.instance().deviceServices();

	public GraphicEQSettingsFragmentController(View panel, FragmentActivity fragmentActivity) {

		// Settings are initialised for the active device before any range value is read below.
		mServices.eqSettings().initEqSettings(mServices.getActiveDevice().deviceAddress());

		mPanel = panel;
		mFragmentActivity = fragmentActivity;

		mEqEnable       = (CheckBox) mPanel.findViewById(R.id.EqCheckbox);
		mPresetName     = (TextView) mPanel.findViewById(R.id.presetText);
		mPresetSpinner  = (Spinner) mPanel.findViewById(R.id.presetSpinner);
		mSaveButton     = (Button) mPanel.findViewById(R.id.saveButton);
		mDeleteButton   = (Button) mPanel.findViewById(R.id.deleteButton);

		mEqBand1        = (ThumbSeekBar) mPanel.findViewById(R.id.eq_band_1);
		mEqBand2        = (ThumbSeekBar) mPanel.findViewById(R.id.eq_band_2);
		mEqBand3        = (ThumbSeekBar) mPanel.findViewById(R.id.eq_band_3);
		mEqBand4        = (ThumbSeekBar) mPanel.findViewById(R.id.eq_band_4);
		mEqBand5        = (ThumbSeekBar) mPanel.findViewById(R.id.eq_band_5);
		mEqBand6        = (ThumbSeekBar) mPanel.findViewById(R.id.eq_band_6);
		mEqBand7        = (ThumbSeekBar) mPanel.findViewById(R.id.eq_band_7);
		mEqBand8        = (ThumbSeekBar) mPanel.findViewById(R.id.eq_band_8);
		mEqBand9        = (ThumbSeekBar) mPanel.findViewById(R.id.eq_band_9);
		mEqBand10       = (ThumbSeekBar) mPanel.findViewById(R.id.eq_band_10);
		mEqBandGain     = (ThumbSeekBar) mPanel.findViewById(R.id.eq_band_gain);

		mEqBand1Value        = (TextView) mPanel.findViewById(R.id.eq_band_1_value);
		mEqBand2Value        = (TextView) mPanel.findViewById(R.id.eq_band_2_value);
		mEqBand3Value        = (TextView) mPanel.findViewById(R.id.eq_band_3_value);
		mEqBand4Value        = (TextView) mPanel.findViewById(R.id.eq_band_4_value);
		mEqBand5Value        = (TextView) mPanel.findViewById(R.id.eq_band_5_value);
		mEqBand6Value        = (TextView) mPanel.findViewById(R.id.eq_band_6_value);
		mEqBand7Value        = (TextView) mPanel.findViewById(R.id.eq_band_7_value);
		mEqBand8Value        = (TextView) mPanel.findViewById(R.id.eq_band_8_value);
		mEqBand9Value        = (TextView) mPanel.findViewById(R.id.eq_band_9_value);
		mEqBand10Value       = (TextView) mPanel.findViewById(R.id.eq_band_10_value);
		mEqBandGainValue     = (TextView) mPanel.findViewById(R.id.eq_band_gain_value);

		TextView maxValueTextView1 = (TextView) mPanel.findViewById(R.id.eq_band_max_value_label);
		TextView minValueTextView1 = (TextView) mPanel.findViewById(R.id.eq_band_min_value_label);
		TextView maxValueTextView2 = (TextView) mPanel.findViewById(R.id.eq_preamp_max_value_label);
		TextView minValueTextView2 = (TextView) mPanel.findViewById(R.id.eq_preamp_min_value_label);

		// Scale labels show the dB limits; for example, a band range of -12 to 12 gives "12dB" and
		// "-12dB".
		maxValueTextView1.setText(String.format("%ddB", getEqBandMaxValue()));
		minValueTextView1.setText(String.format("%ddB", getEqBandMinValue()));
		maxValueTextView2.setText(String.format("%ddB", getPreampBandMaxValue()));
		minValueTextView2.setText(String.format("%ddB", getPreampBandMinValue()));

		// Listeners are attached before the setMax and setProgress calls below, so those
		// programmatic changes pass through the else branch of mSliderListener and seed each
		// slider's currentProgress.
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

		// Max progress is (max - min) and 0 dB sits at (-min); with a range of -12 to 12 the
		// slider spans 0..24 and starts at 12.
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
		mEqBandGain.setMax(eqBandValue2Progress(EqSettings.EqBand.EqBandGain, getPreampBandMaxValue()));
		mEqBandGain.setProgress(eqBandValue2Progress(EqSettings.EqBand.EqBandGain, 0));

		mEqEnable.setOnCheckedChangeListener(mEnableListener);

		// Tapping the preset name opens the spinner's drop-down.
		mPresetName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mPresetSpinner.performClick();
				}
			});

		mPresetSpinner.setOnItemSelectedListener(mPresetSpinnerItemSelectedListener);
		// The adapter is built from the settings' preset list; the add, update and delete methods
		// below call notifyDataSetChanged after each change.
		mPresetsAdapter = new EqPresetsArrayAdapter(mPanel.getContext(), mServices.eqSettings().getEqPresetsList());
		mPresetSpinner.setAdapter(mPresetsAdapter);
		mSaveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showPresetNameDialog();
				}
			});

		mDeleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The delete dialog targets whichever position the spinner shows when the
					// button is tapped.
					showConfirmDeleteDialog(mPresetSpinner.getSelectedItemPosition());
				}
			});
	}

	public void show() {
		// Registering first means any callback these requests cause reaches this controller. Their
		// return values are not used; the views change only through the listener methods.
		mServices.eqSettings().addListener(this);
		mServices.eqSettings().getEqEnable();
		mServices.eqSettings().getCurrentEqBands();
	}

	public void hide() {
		// Messages already posted to the handlers are not removed here and may still update the
		// views.
		mServices.eqSettings().removeListener(this);
	}
	
	/**
	 * Opens a new name dialog with empty text each time; the listener is created only on the first
	 * call.
	 */
	public void showPresetNameDialog() {
		if (mDialogRenameListener == null) {
			mDialogRenameListener = new DialogFragmentRename.Listener() {
					@Override
					public void onNameChanged(String name) {
						// A name is added as a new preset only when checkPresetName reports it
						// neither blank nor a duplicate.
						if(!checkPresetName(name))
							addCurrentUserPreset(name);
					}

					@Override
					public void onDialogDismissed() {
						if (mDialogRename != null) {
							mDialogRename.setListener(null);
						}

						mDialogRename = null;
					}
				};
		}

		mDialogRename = DialogFragmentRename.newInstance("", 25, R.string.title_eqpreset_name);
		mDialogRename.setListener(mDialogRenameListener);
		mDialogRename.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentRename");
	}

	/**
	 * Returns true when the name must not be added. That happens when it is blank after trimming,
	 * which is silently ignored, or when it equals an existing USER preset name, ignoring case and
	 * surrounding spaces. In the second case the overwrite dialog opens for that index, so " Rock"
	 * matches a user preset "rock", and only the first match is used. Names of other preset types
	 * are not compared. A null name throws on trim().
	 */
	public boolean checkPresetName(String name) {

		// check case that name is blank
		if(TextUtils.isEmpty(name.trim()))
			return true;

		// check case that name already exists
		EqPresetItem item = null;
		// Loops over the spinner's item count but reads each item from EqSettings by the same
		// index.
		for (int i = 0; i < mPresetSpinner.getCount(); i++) {
			item = mServices.eqSettings().getEqPresetItem(i);
			if ((item != null) && (item.m_type.equals(EqSettings.PresetType.USER)) && (item.m_name.trim().equalsIgnoreCase(name.trim()))) {
				showConfirmOverwriteDialog(i);
				return true;
			}
		}

		return false;
	}

	/**
	 * Converts slider progress back to dB before sending; progress 5 with a band minimum of -12
	 * sends -7.
	 */
	private void setEq(EqSettings.EqBand eqBand, int progress) {
		int value = eqBandProgress2Value(eqBand, progress);

		mServices.eqSettings().setEq(eqBand, value);
	}

	/**
	 * Toggles the sliders and the preset name label; the spinner itself is left unchanged.
	 * Disabling forces save and delete off, and enabling sets them by preset type.
	 */
	private void setControls(boolean isEnable) {

		mPresetName.setEnabled(isEnable);

		mEqBand1.setEnabled(isEnable);
		mEqBand2.setEnabled(isEnable);
		mEqBand3.setEnabled(isEnable);
		mEqBand4.setEnabled(isEnable);
		mEqBand5.setEnabled(isEnable);
		mEqBand6.setEnabled(isEnable);
		mEqBand7.setEnabled(isEnable);
		mEqBand8.setEnabled(isEnable);
		mEqBand9.setEnabled(isEnable);
		mEqBand10.setEnabled(isEnable);
		mEqBandGain.setEnabled(isEnable);

		if (isEnable) {
			setPresetControls();
		} else {
			mSaveButton.setEnabled(false);
			mDeleteButton.setEnabled(false);
		}
	}

	/**
	 * Selects the stored preset index and sets the buttons by its type: factory allows neither,
	 * user allows delete only, custom allows save only. A negative index, a null item or any other
	 * type leaves the name and buttons as they were.
	 */
	private void setPresetControls() {
		int idx = mServices.eqSettings().getEqPresetIndex();

		mPresetSpinner.setSelection(idx);
		CtUtilityLogger.i(TAG, "setPresetControls: idx:" + idx);
		if (idx >= 0) {
			EqPresetItem item = (EqPresetItem) mPresetSpinner.getItemAtPosition(idx);
			if (item != null) {
				mPresetName.setText(item.m_name);

				switch (item.m_type) {
				case FACTORY:
					mSaveButton.setEnabled(false);
					mDeleteButton.setEnabled(false);
					break;

				case USER:
					mSaveButton.setEnabled(false);
					mDeleteButton.setEnabled(true);
					break;

				case CUSTOM:
					mSaveButton.setEnabled(true);
					mDeleteButton.setEnabled(false);
					break;
				}
			}
		}
	}

	private int getEqBandMaxValue() {
		return mServices.eqSettings().getEqBandMaxValue();
	}

	private int getEqBandMinValue() {
		return mServices.eqSettings().getEqBandMinValue();
	}

	private int getPreampBandMaxValue() {
		return mServices.eqSettings().getPreampBandMaxValue();
	}

	private int getPreampBandMinValue() {
		return mServices.eqSettings().getPreampBandMinValue();
	}

	/**
	 * Progress is the value's offset from the minimum; the gain slider uses the preamp range and
	 * every other band uses the EQ band range.
	 */
	private int eqBandValue2Progress(EqSettings.EqBand eqBand, int value) {
		int progress = 0;

		if (eqBand.equals(EqSettings.EqBand.EqBandGain)) {
			progress = value - getPreampBandMinValue();
		} else {
			progress = value - getEqBandMinValue();
		}
		return progress;
	}

	/**
	 * Inverse of eqBandValue2Progress: it adds the same minimum back.
	 */
	private int eqBandProgress2Value(EqSettings.EqBand eqBand, int progress) {
		int value = 0;

		if (eqBand.equals(EqSettings.EqBand.EqBandGain)) {
			value = progress + getPreampBandMinValue();
		} else {
			value = progress + getEqBandMinValue();
		}
		return value;
	}

	public void showConfirmOverwriteDialog(final int preset_index) {
		// Recreated on every call so the listener uses the current preset index
		mDialogOverwriteConfirmationListener = new DialogFragmentConfirmation.Listener() {
				// Per-dialog flag, set by onConfirmed and read when the dialog is dismissed.
				private boolean mConfirmed = false;

				@Override
				public void onConfirmed() {
					mConfirmed = true;
					// Overwrites the user preset at the index found by checkPresetName.
					updateUserPreset(preset_index);
				}

				@Override
				public void onDialogDismissed() {
					if (mDialogOverwriteConfirmation != null) {
						mDialogOverwriteConfirmation.setListener(null);
					}
					mDialogOverwriteConfirmation = null;
					// A dismissal without the overwrite reopens the name dialog, so the user gets
					// back to naming a preset.
					if (!mConfirmed)
						showPresetNameDialog();
				}
			};

		// Both confirmation dialogs are shown under the same fragment tag.
		mDialogOverwriteConfirmation =  DialogFragmentConfirmation.newInstance(R.string.confirm, R.string.msg_eqpreset_confirm_overwrite);
		mDialogOverwriteConfirmation.setListener(mDialogOverwriteConfirmationListener);
		mDialogOverwriteConfirmation.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentConfirmation");
	}

	public void showConfirmDeleteDialog(final int preset_index) {
		// Recreated on every call so the listener uses the current preset index
		mDialogDeleteConfirmationListener = new DialogFragmentConfirmation.Listener() {
				@Override
				public void onConfirmed() {
					// Deletes the preset at the position captured when the button was tapped.
					deleteUserPreset(preset_index);
				}

				@Override
				public void onDialogDismissed() {
					if (mDialogDeleteConfirmation != null) {
						mDialogDeleteConfirmation.setListener(null);
					}
					mDialogDeleteConfirmation = null;
				}
			};

		mDialogDeleteConfirmation =  DialogFragmentConfirmation.newInstance(R.string.confirm, R.string.deleteconfirmation);
		mDialogDeleteConfirmation.setListener(mDialogDeleteConfirmationListener);
		mDialogDeleteConfirmation.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentConfirmation");
	}

	/**
	 * Asks EqSettings to add a preset under the given name, then refreshes the spinner's adapter.
	 */
	public void addCurrentUserPreset(String name) {
		mServices.eqSettings().addCurrentPreset(name);
		mPresetsAdapter.notifyDataSetChanged();
	}

	private void updateUserPreset(int presetId) {
		mServices.eqSettings().updateUserPreset(presetId);
		mPresetsAdapter.notifyDataSetChanged();
	}

	private void deleteUserPreset(int presetId) {
		mServices.eqSettings().removeUserPreset(presetId);
		mPresetsAdapter.notifyDataSetChanged();
	}

	@Override
	public void updateEqCheckbox(boolean isEnable) {

		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = Boolean.valueOf(isEnable);
		mStaticUpdateEQEventHandler.sendMessage(msg);
	}
	
	@Override
	public void updateEqPresetList() {
		CtUtilityLogger.i(TAG, "updateEqPresetList()");
		Message msg = mStaticUpdateEQEventHandler.obtainMessage();
		msg.obj = UPDATE_PRESET.EQ_PRESETLIST;
		mStaticUpdatePresetHandler.sendMessage(msg);
	}

	@Override
	public void updateEqPresetSelection(int index) {
		// The index is only logged; when the handler runs setPresetControls it reads the current
		// index from EqSettings.
		CtUtilityLogger.i(TAG, "updateEqPresetSelection() - index : " + index);

		Message msg = mStaticUpdateEQEventHandler.obtainMessage(); 
		msg.obj = UPDATE_PRESET.EQ_PRESETSELECTION;
		mStaticUpdatePresetHandler.sendMessage(msg);
	}
	
	/**
	 * Static with a WeakReference, so a pending message does not keep the controller reachable;
	 * once it is collected, messages are dropped.
	 */
	static class StaticUpdatePresetHandler extends Handler {
		private WeakReference<GraphicEQSettingsFragmentController> mTarget = null;

		StaticUpdatePresetHandler(GraphicEQSettingsFragmentController parent) {
			mTarget = new WeakReference<GraphicEQSettingsFragmentController>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			GraphicEQSettingsFragmentController parent = mTarget.get();
			if (parent != null) {
				switch ((UPDATE_PRESET) msg.obj) {
					case EQ_PRESETLIST:
						parent.mPresetsAdapter.notifyDataSetChanged();
						break;
					case EQ_PRESETSELECTION:
						parent.setPresetControls();
						break;
				}
			}
		}
	}

	/**
	 * Message kinds for StaticUpdatePresetHandler: refresh the preset list, or refresh the
	 * selection, name and buttons.
	 */
	public enum UPDATE_PRESET {
		EQ_PRESETLIST, EQ_PRESETSELECTION,
	}
	
	static class StaticUpdateEQEventHandler extends Handler {
		private WeakReference<GraphicEQSettingsFragmentController> mTarget = null;

		StaticUpdateEQEventHandler(GraphicEQSettingsFragmentController parent) {
			mTarget = new WeakReference<GraphicEQSettingsFragmentController>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			GraphicEQSettingsFragmentController parent = mTarget.get();
			if (parent != null) {
				// Expects the Boolean posted by updateEqCheckbox.
				Boolean obj = (Boolean) msg.obj;

				// The listener is detached around setChecked so a device-reported state is shown
				// without being written back through setEqEnable; the controls are then refreshed
				// directly.
				parent.mEqEnable.setOnCheckedChangeListener(null);
				parent.mEqEnable.setChecked(obj.booleanValue());
				parent.mEqEnable.setOnCheckedChangeListener(parent.mEnableListener);

				parent.setControls(obj.booleanValue());
			}
		}
	}

	@Override
	public void updateEqBand(EqSettings.EqBand eqBand, int value) {

		Message msg = mStaticUpdateEqBandHandler.obtainMessage();
		msg.obj = new EqBandAndValueObj(eqBand, value);
		mStaticUpdateEqBandHandler.sendMessage(msg);
	}
	
	@Override
	public void updateEqBands(EqPresetBands bands) {

		Message msg = mStaticUpdateEqBandHandler.obtainMessage();
		msg.obj = bands;
		mStaticUpdateEqBandHandler.sendMessage(msg);
	}

	static class StaticUpdateEqBandHandler extends Handler {
		private WeakReference<GraphicEQSettingsFragmentController> mTarget = null;

		StaticUpdateEqBandHandler(GraphicEQSettingsFragmentController parent) {
			mTarget = new WeakReference<GraphicEQSettingsFragmentController>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			GraphicEQSettingsFragmentController parent = mTarget.get();
			if (parent != null) {
				// Handles the two payloads: a single band from updateEqBand, or a whole set from
				// updateEqBands.
				if (msg.obj instanceof EqBandAndValueObj) {

					EqBandAndValueObj bandAndValue = (EqBandAndValueObj) msg.obj;

					parent._updateEqBand(bandAndValue.getBand(), bandAndValue.getValue());

				} else if (msg.obj instanceof EqPresetBands) {
					EqPresetBands bands = (EqPresetBands) msg.obj;

					parent._updateEqBands(bands);
				}
			}
		}
	}

	/**
	 * Pairs a band with its dB value so that one Message can carry both.
	 */
	class EqBandAndValueObj {
		EqSettings.EqBand m_band;
		int m_value;

		public EqSettings.EqBand getBand() {
			return m_band;
		}

		public int getValue() {
			return m_value;
		}

		public EqBandAndValueObj(EqSettings.EqBand band, int value) {
			this.m_band = band;
			this.m_value = value;
		}
	}

	/**
	 * Moves the slider to the value's position and labels it with the raw value, so -3 shows
	 * "-3dB". The setProgress call reaches mSliderListener as a non-user change, which updates
	 * currentProgress.
	 */
	public void _updateEqBand(EqSettings.EqBand eqBand, int value) {
		int progress = eqBandValue2Progress(eqBand, value);
		SeekBar slider;

		slider = getSlider(eqBand);
		if (slider != null) {
			slider.setProgress(progress);
		}

		TextView valueField;
		valueField = getValueField(eqBand);
		if (valueField!= null) {
			valueField.setText(value + "dB");
		}
	}

	/**
	 * Maps a band to its slider; any band not listed gets null, and _updateEqBand then skips it.
	 */
	private SeekBar getSlider(EqSettings.EqBand eqBand) {
		switch (eqBand) {
			case EqBand1:
				return mEqBand1;

			case EqBand2:
				return mEqBand2;

			case EqBand3:
				return mEqBand3;

			case EqBand4:
				return mEqBand4;

			case EqBand5:
				return mEqBand5;

			case EqBand6:
				return mEqBand6;

			case EqBand7:
				return mEqBand7;

			case EqBand8:
				return mEqBand8;

			case EqBand9:
				return mEqBand9;

			case EqBand10:
				return mEqBand10;

			case EqBandGain:
				return mEqBandGain;
		}

		return null;
	}

	/**
	 * Maps a band to its value label in the same way as getSlider, with null for unlisted bands.
	 */
	private TextView getValueField(EqSettings.EqBand eqBand) {
		switch (eqBand) {

			case EqBand1:
				return mEqBand1Value;

			case EqBand2:
				return mEqBand2Value;

			case EqBand3:
				return mEqBand3Value;

			case EqBand4:
				return mEqBand4Value;

			case EqBand5:
				return mEqBand5Value;

			case EqBand6:
				return mEqBand6Value;

			case EqBand7:
				return mEqBand7Value;

			case EqBand8:
				return mEqBand8Value;

			case EqBand9:
				return mEqBand9Value;

			case EqBand10:
				return mEqBand10Value;

			case EqBandGain:
				return mEqBandGainValue;
		}

		return null;
	}

	/**
	 * Re-posts each value through updateEqBand instead of applying it here, so the eleven views
	 * change on later handler passes, preamp first. Fields m_band0 to m_band9 feed EqBand1 to
	 * EqBand10.
	 */
	public void _updateEqBands(EqPresetBands bands) {
		updateEqBand(EqSettings.EqBand.EqBandGain, bands.m_preamp);
		updateEqBand(EqSettings.EqBand.EqBand1, bands.m_band0);
		updateEqBand(EqSettings.EqBand.EqBand2, bands.m_band1);
		updateEqBand(EqSettings.EqBand.EqBand3, bands.m_band2);
		updateEqBand(EqSettings.EqBand.EqBand4, bands.m_band3);
		updateEqBand(EqSettings.EqBand.EqBand5, bands.m_band4);
		updateEqBand(EqSettings.EqBand.EqBand6, bands.m_band5);
		updateEqBand(EqSettings.EqBand.EqBand7, bands.m_band6);
		updateEqBand(EqSettings.EqBand.EqBand8, bands.m_band7);
		updateEqBand(EqSettings.EqBand.EqBand9, bands.m_band8);
		updateEqBand(EqSettings.EqBand.EqBand10, bands.m_band9);
	}
}
