/*
 * Shows the screen for creating a new alarm or editing an existing one, and saves the result
 * through the shared alarm-clock logic. onCreate takes the setting item from saved state, from
 * intent extras (edit mode) or from defaults based on the current time, then wires the views and
 * listeners. onResume registers as an observer and fills every view from the settings, and onPause
 * undoes that registration. Each setting is changed through its own dialog fragment, whose
 * callback updates the alarm and redraws that one row. The add button hands the item to the logic
 * layer and closes the screen.
 */
package com.fennolor.central.mobile;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import org.jraf.android.backport.switchwidget.Switch;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fennolor.central.Alarm;
import com.fennolor.central.AppServices;
import com.fennolor.central.BottomBarTab;
import com.fennolor.central.DialogFragmentAlarmOutputSelection;
import com.fennolor.central.DialogFragmentAlarmRepeat;
import com.fennolor.central.DialogFragmentAlarmSnooze;
import com.fennolor.central.DialogFragmentAlarmSound;
import com.fennolor.central.DialogFragmentConfirmation;
import com.fennolor.central.DialogFragmentRename;
import com.fennolor.central.R;
import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogicCallbackWrapper;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class AlarmSettingActivity extends FragmentActivity implements Observer, View.OnClickListener{
	private final static String TAG = "AlarmSettingActivityMobile";
	/**
	 * Public request codes for the setting dialogs; the code below opens dialogs through fragment
	 * tags and does not read these values.
	 */
	public static final int SET_NAME_DIALOG = 1;
	public static final int SET_REPEAT_DIALOG = 2;
	public static final int SET_SNOOZE_DIALOG = 3;
	public static final int SET_SOUND_DIALOG = 4;
	public static final int SET_LOCATION_DIALOG = 5;
	/**
	 * Snooze length shown and applied when a new alarm's snooze is off and the user has not
	 * touched the switch.
	 */
	private static final int DEFAULT_SNOOZE_MINUTE = 15;

	/**
	 * Counts snooze switch toggles; getSnoozeString uses a non-zero count to show the stored
	 * duration instead of the default. It is static, so all instances share it, and onPause resets
	 * it to 0.
	 */
	private static int snoozeUpdatedTimes = 0;

	private Alarm mCurrentAlarm;
	private BottomBarController mBottomBarController;

	private DialogFragmentRename mDialogRename = null;
	private DialogFragmentRename.Listener mDialogRenameListener = null;
	private DialogFragmentAlarmRepeat mDialogRepeat = null;
	private DialogFragmentAlarmRepeat.Listener mDialogRepeatListener = null;
	private DialogFragmentAlarmSnooze mDialogSnooze = null;
	private DialogFragmentAlarmSnooze.Listener mDialogSnoozeListener = null;
	private DialogFragmentAlarmSound mDialogSound = null;
	private DialogFragmentAlarmSound.Listener mDialogSoundListener = null;
	private DialogFragmentAlarmOutputSelection mDialogOutputSelection = null;
	private DialogFragmentAlarmOutputSelection.Listener mDialogOutputSelectionListener = null;
	private DialogFragmentConfirmation mDialogBackKeyConfirmation = null;
	private DialogFragmentConfirmation.Listener mDialogBackKeyConfirmationListener = null;
	
	private Button m_addAlarmButton = null;
	private TextView m_editTextNameAlarm = null;
	private ImageButton m_alarmNameSettingBtn = null;

	private TimePicker m_timePicker = null;
	private TextView m_alarmRepeatSun = null;
	private TextView m_alarmRepeatMon = null;
	private TextView m_alarmRepeatTue = null;
	private TextView m_alarmRepeatWed = null;
	private TextView m_alarmRepeatThu = null;
	private TextView m_alarmRepeatFri = null;
	private TextView m_alarmRepeatSat = null;
	private ImageButton m_alarmRepeatSettingBtn = null;
	
	private TextView m_textViewAlarmSnooze = null;
	private Switch m_alarmSnoozeSettingSwitch = null;
	
	private TextView m_textViewAlarmSound = null;
	private ImageButton m_alarmSoundSettingBtn = null;
	private ThumbSeekBar m_seekBarAlarmVolume = null;
	
	private TextView m_textViewAlarmLocation = null;
	private ImageButton m_alarmLocationSettingBtn = null;
	
	/**
	 * Bundle key for the edit-mode flag; the setting item itself is stored under its parcel class
	 * name.
	 */
	private static final String EDIT_MODE = "isEditMode";
	
	
	private CtAlarmClockAppLogic m_alarmClockAppLogic = null;
	private CtAlarmClockSettingItem m_alarmClockSettingItem = null;
	
	/**
	 * True only when the item came from intent extras on first launch, or when that flag was
	 * restored from saved state; it chooses between updateAlarm and addAlarm on save.
	 */
	private boolean m_isEditMode = false;
	/**
	 * Set while the user has the sound dialog open, so updateSound does not overwrite the chosen
	 * sound with the logic layer's last-updated sound. Reset in onResume and after saving.
	 */
	private boolean m_isEditingSound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.alarm_setting_view_mobile);
		
		// Initialize bottom bar
		mBottomBarController = new BottomBarController(this);
		mBottomBarController.initView(BottomBarTab.alarm);

		// Both the services and the alarm logic are initialised before any settings are read,
		// because updateSound and the save path call into the logic.
		AppServices.instance().init(getApplicationContext());
		
		m_alarmClockAppLogic = CtAlarmClockAppLogic.instance();
		m_alarmClockAppLogic.init(getApplicationContext());
		
		// Saved state takes priority over intent extras, so a recreated activity keeps in-progress
		// edits and its original mode rather than reloading the item from the intent.
		if (savedInstanceState != null) {
	        //Restore the activity's state here
			m_alarmClockSettingItem = (CtAlarmClockSettingItem) savedInstanceState.getParcelable("com.fennolor.logic.alarmClock.parcel.CtAlarmClockSettingItem");
			m_isEditMode = savedInstanceState.getBoolean(EDIT_MODE);
		}
		else
		{
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				m_alarmClockSettingItem = (CtAlarmClockSettingItem) extras.getParcelable("com.fennolor.logic.alarmClock.parcel.CtAlarmClockSettingItem");	
				if (m_alarmClockSettingItem != null)
				{
					m_isEditMode = true;
				}	
			}	
		}
		
		CtUtilityLogger.v(TAG, "EditMode:"+ m_isEditMode);
		
		// Only a fresh launch without extras reaches this; the new item starts at the current hour
		// and minute, e.g. opened at 07:42, the picker starts at 7 and 42.
		if ((m_isEditMode == false) && (m_alarmClockSettingItem == null))
		{
			//=====For Create Alarm=========		
			//Set default settings to m_alarmClockSettingItem
			Calendar currTime = CtUtilityTime.getCurrentTime();		
			m_alarmClockSettingItem = new CtAlarmClockSettingItem(getString(R.string.default_alarm_name),
					true, currTime.get(Calendar.HOUR_OF_DAY),currTime.get(Calendar.MINUTE),
					-1, (byte) 0);	
		}
		
		mCurrentAlarm = new Alarm(m_alarmClockSettingItem);
		
		m_editTextNameAlarm = (TextView)this.findViewById(R.id.alarmName);	
		m_alarmNameSettingBtn = (ImageButton)this.findViewById(R.id.alarmNameSettingButton);
		
		// Limit the alarm name to 30 characters
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(30);			
		m_editTextNameAlarm.setFilters(FilterArray);
			
		m_timePicker = (TimePicker)this.findViewById(R.id.timePicker);
	
		m_alarmRepeatSun = (TextView) findViewById(R.id.alarmSunday);
		m_alarmRepeatMon = (TextView) findViewById(R.id.alarmMonday);
		m_alarmRepeatTue = (TextView) findViewById(R.id.alarmTuesday);
		m_alarmRepeatWed = (TextView) findViewById(R.id.alarmWednesday);
		m_alarmRepeatThu = (TextView) findViewById(R.id.alarmThursday);
		m_alarmRepeatFri = (TextView) findViewById(R.id.alarmFriday);
		m_alarmRepeatSat = (TextView) findViewById(R.id.alarmSaturday);
		
		m_alarmRepeatSettingBtn = (ImageButton) findViewById(R.id.alarmRepeatSettingButton);
		
		m_textViewAlarmSound = (TextView) this.findViewById(R.id.alarmSound);	
		m_alarmSoundSettingBtn = (ImageButton)this.findViewById(R.id.alarmSoundSettingButton);

		m_seekBarAlarmVolume = (ThumbSeekBar)findViewById(R.id.alarmVolume);
		// Volume is handled as a 0 to 100 value; updateVolume copies the item's volume setting
		// straight into this range.
		m_seekBarAlarmVolume.setMax(100);
		
		m_textViewAlarmSnooze = (TextView) this.findViewById(R.id.alarmSnooze);
	
		m_alarmSnoozeSettingSwitch = (Switch) this.findViewById(R.id.alarmSnoozeSettingSwitch);
		
		m_textViewAlarmLocation = (TextView) this.findViewById(R.id.alarmLocation);
		m_alarmLocationSettingBtn = (ImageButton)this.findViewById(R.id.alarmLocationSettingButton);

		m_addAlarmButton = (Button)this.findViewById(R.id.alarmSettingAddBtn);
		
		m_addAlarmButton.setOnClickListener(this);
		m_alarmNameSettingBtn.setOnClickListener(this);
		m_alarmRepeatSettingBtn.setOnClickListener(this);
		m_alarmSoundSettingBtn.setOnClickListener(this);
		m_alarmLocationSettingBtn.setOnClickListener(this);
		m_seekBarAlarmVolume.setOnSeekBarChangeListener(btSeekBarChangeListener);

		// Snooze switch reflects the current alarm's snooze setting
		m_alarmSnoozeSettingSwitch.setChecked(mCurrentAlarm.snoozeEnabled());
		// Toggling the switch updates the alarm, redraws the snooze row and bumps the shared
		// toggle counter so the default-duration branch in getSnoozeString is no longer taken.
		m_alarmSnoozeSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mCurrentAlarm.setEnableSnooze(isChecked);
				updateSnooze();
				snoozeUpdatedTimes++;
				m_alarmSnoozeSettingSwitch.setFocusable(true);
				m_alarmSnoozeSettingSwitch.setFocusableInTouchMode(true);
			}
		});

		// The whole snooze row is clickable; onClick opens the duration dialog only while snooze
		// is enabled.
		TableRow tableRow = (TableRow)findViewById(R.id.alarmSnoozeSettingRow);
		tableRow.setOnClickListener(this);

		// Every picker change is written to the alarm at once, so no separate read of the picker
		// is needed when saving.
		m_timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				mCurrentAlarm.setHourOfDay(hourOfDay);
				mCurrentAlarm.setMinute(minute);
			}
		});

		// The third child of the time picker's first view group is the AM/PM button
		View tpView = m_timePicker.getChildAt(0);
		if (tpView instanceof ViewGroup)
		{
			View npView = ((ViewGroup)tpView).getChildAt(2);
			if (npView instanceof Button)
			{
				Button nextBtn = (Button)npView;
				nextBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// This is crude, but this button is just for AM/PM hour adjustment
						m_timePicker.setCurrentHour((m_timePicker.getCurrentHour()+12)%24);
					}
				});
			}
		}
	}

	/**
	 * Called from onResume, so every return to the screen redraws all rows from the current
	 * settings. The name is taken from the setting item, while updateName reads it from the alarm.
	 */
	private void updateViewWithSettings()
	{
		// Update name
		m_editTextNameAlarm.setText(m_alarmClockSettingItem.getName());
		updateTime();
		updateRepeat();
		updateSnooze();
		updateSound();
		updateLocation();
		updateVolume();
	}
	
	public void updateName() {
		m_editTextNameAlarm.setText(mCurrentAlarm.name());
	}
	
	private void updateTime() {
		int hourOfDay = mCurrentAlarm.hourOfDay();
		int minute = mCurrentAlarm.minute();
		
		m_timePicker.setCurrentHour(hourOfDay);
		m_timePicker.setCurrentMinute(minute);
	}

	private void updateRepeat() {
		// Days are ordered Monday first so the array index matches the bit position in the repeat
		// mask.
		TextView[] textViewArray = new TextView[7];
		textViewArray[0] = m_alarmRepeatMon;
		textViewArray[1] = m_alarmRepeatTue;
		textViewArray[2] = m_alarmRepeatWed;
		textViewArray[3] = m_alarmRepeatThu;
		textViewArray[4] = m_alarmRepeatFri;
		textViewArray[5] = m_alarmRepeatSat;
		textViewArray[6] = m_alarmRepeatSun;
		
		//Update Repeat day colors
		byte alarmRepeat = m_alarmClockSettingItem.getAlarmRepeatMask();

		// Bit n of the mask maps to textViewArray[n]; for a mask of 0x41, bits 0 and 6 are set, so
		// Monday and Sunday turn red and the other five stay white.
		for(int dayPos=0,dayMask=0x1;dayPos<7;dayPos++,dayMask<<=1)
		{
			int colorRes = ((alarmRepeat & dayMask) == dayMask) ?  R.color.red : R.color.white;
			textViewArray[dayPos].setTextColor(getResources().getColor(colorRes));
		}

	}
	
	/**
	 * The switch is set from the item each time, so after dialog or switch changes it stays in
	 * step with the stored snooze state; the text turns grey while snooze is off.
	 */
	private void updateSnooze() {
		boolean isSnoozeEnabled = m_alarmClockSettingItem.isSnoozeEnabled();
		m_textViewAlarmSnooze.setText(getSnoozeString(isSnoozeEnabled, m_alarmClockSettingItem.getSnoozeDurationMinutes()));
		m_alarmSnoozeSettingSwitch.setChecked(isSnoozeEnabled);
		if (isSnoozeEnabled)
			m_textViewAlarmSnooze.setTextColor(getResources().getColor(R.color.white));
		else
			m_textViewAlarmSnooze.setTextColor(getResources().getColor(R.color.grey));	
		
	}
	
	/**
	 * For a new alarm, the type and tone last recorded by the logic layer are used as the starting
	 * sound, unless the user is in the middle of choosing a sound. Either value being -1 or null
	 * skips the copy.
	 */
	private void updateSound() {
		//if updateAlarmSoundType != -1 and not edit mode, then get it from alarm logic setting.
		int updateAlarmSoundType = m_alarmClockAppLogic.getUpdatedAlarmSoundType();

		String updateAlarmSoundTone = m_alarmClockAppLogic.getUpdatedAlarmSoundTone();

		if ((updateAlarmSoundType != -1) && (updateAlarmSoundTone != null) && (m_isEditMode == false) && (m_isEditingSound == false))
		{
			m_alarmClockSettingItem.setAlarmType(updateAlarmSoundType);
			m_alarmClockSettingItem.setAlarmTone(updateAlarmSoundTone);		
		}

		int alarmType = m_alarmClockSettingItem.getAlarmType();
		String alarmUriPath = m_alarmClockSettingItem.getAlarmTone();
		String alarmName = m_alarmClockAppLogic.getAlarmToneName(alarmType,alarmUriPath);

		//in case the ringtone file is deleted in the system
		if (alarmName == null)
		{
			alarmName = getResources().getString(R.string.none);
			m_textViewAlarmSound.setTextColor(getResources().getColor(R.color.orange));
			m_addAlarmButton.setTextColor(getResources().getColor(R.color.white));			
		}
		else
		{
			m_textViewAlarmSound.setTextColor(getResources().getColor(R.color.white));
			m_addAlarmButton.setTextColor(getResources().getColor(R.color.white));	
		}
		m_textViewAlarmSound.setText(alarmName);
	}
	
	/**
	 * A local output shows the device label and a Bluetooth output shows its name. Any other type
	 * combines the device label and the output name through the format string.
	 */
	private void updateLocation() {
		if (mCurrentAlarm.output().type == Alarm.Output.Type.local)
			m_textViewAlarmLocation.setText(R.string.mobile_device);
		else if (mCurrentAlarm.output().type == Alarm.Output.Type.bluetooth)
			m_textViewAlarmLocation.setText(mCurrentAlarm.output().name);
		else {
			String out = String.format(getString(R.string.alarm_output_format),
					getString(R.string.mobile_device),
					mCurrentAlarm.output().name);
			m_textViewAlarmLocation.setText(out);
		}
	}
	private void updateVolume() {
		m_seekBarAlarmVolume.setProgress(m_alarmClockSettingItem.getVolumeSetting());
	}
	
	/**
	 * Snooze off for a new alarm that the user has never toggled shows the 15-minute default and
	 * also writes 15 minutes into the alarm with the switch unchecked. Otherwise the item's own
	 * duration is shown, e.g. 10 gives the plural string for 10 minutes.
	 */
	private String getSnoozeString(boolean isSnoozeEnabled, int snoozeDurationMinutes)
	{
		String strSnoozeTime = "";
		if(isSnoozeEnabled||m_isEditMode)
		{
			strSnoozeTime = getResources().getQuantityString(R.plurals.duration_in_minutes, snoozeDurationMinutes, snoozeDurationMinutes);
		}else
		{
			if (snoozeUpdatedTimes > 0) {
				// users have changed snooze settings.
				strSnoozeTime = getResources().getQuantityString(R.plurals.duration_in_minutes, snoozeDurationMinutes, snoozeDurationMinutes);
			} else {
				strSnoozeTime = getResources().getQuantityString(R.plurals.duration_in_minutes, DEFAULT_SNOOZE_MINUTE, DEFAULT_SNOOZE_MINUTE);
				// set snooze minute to member to prevent from changing snooze minutes.
				mCurrentAlarm.setSnoozeInMinutes(DEFAULT_SNOOZE_MINUTE);
				m_alarmSnoozeSettingSwitch.setChecked(false);
			}
				
		}
		return strSnoozeTime;
	}
	
	/**
	 * Only the name is copied back from the views; the other settings are written to the model as
	 * soon as they change.
	 */
	private void updateSettingsFromView()
	{
		
		m_alarmClockSettingItem.setName(m_editTextNameAlarm.getText().toString());
		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Coming back to the screen ends any sound selection, so updateSound may again apply the
		// logic layer's last sound to a new alarm.
		m_isEditingSound = false;
		
		// Observer registration is paired with deleteObserver in onPause, so REFRESH_ALARM_LIST
		// events can close this screen only while it is in the foreground.
		m_alarmClockAppLogic.addObserver(this); //for refresh alarm list.

		AppServices.instance().deviceManager().enableNotifications();
		updateViewWithSettings();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The sound dialog is dismissed when the screen pauses; its dismiss callback clears the
		// listener and the field.
		if(mDialogSound != null) {
			mDialogSound.dismiss();
		}

		m_alarmClockAppLogic.deleteObserver(this);

		AppServices.instance().deviceManager().disableNotifications();
		// Resetting the shared counter means the next visible session starts in the default-snooze
		// state.
		snoozeUpdatedTimes = 0;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases the view tree under the root layout when the activity is destroyed.
		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   
	{
	    // Back stops any tone preview and asks for confirmation; returning true consumes the key,
	    // so the screen only closes through the dialog's onConfirmed.
	    if (keyCode == KeyEvent.KEYCODE_BACK)   
	    {

			m_alarmClockAppLogic.stopAlarmTone();
			showConfirmBackKeyDialog();
			
	    	return true;
	    }
	    return super.onKeyDown(keyCode,event);
	}

	public void showConfirmBackKeyDialog() {
		// The listener is built once and reused, but a new dialog fragment is created on every
		// call.
		if (mDialogBackKeyConfirmationListener == null) {
			mDialogBackKeyConfirmationListener = new DialogFragmentConfirmation.Listener() {
				@Override
				public void onConfirmed() {
					finish();
				}

				@Override
				public void onDialogDismissed() {
					// Clears the listener from the dismissed dialog and drops the reference.
					if (mDialogBackKeyConfirmation != null) {
						mDialogBackKeyConfirmation.setListener(null);
					}
					mDialogBackKeyConfirmation = null;
				}
			};
		}

		mDialogBackKeyConfirmation = DialogFragmentConfirmation.newInstance(R.string.confirm, R.string.backkeyconfirmation);
		mDialogBackKeyConfirmation.setListener(mDialogBackKeyConfirmationListener);
		mDialogBackKeyConfirmation.show(getSupportFragmentManager() , "DialogFragmentConfirmation");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    //Save the activity's state here
		updateSettingsFromView();
		savedInstanceState.putParcelable("com.fennolor.logic.alarmClock.parcel.CtAlarmClockSettingItem", m_alarmClockSettingItem);
		savedInstanceState.putBoolean(EDIT_MODE, m_isEditMode);
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
        @Override
        public void onRestoreInstanceState(Bundle inState) {
            // Sets the bundle's class loader to this class's loader; the setting item itself is
            // read in onCreate.
            inState.setClassLoader(this.getClass().getClassLoader());
        }
        	
	@Override
	public void onClick(View view) {
		//handle click event
		switch(view.getId()) { 
		case R.id.alarmNameSettingButton:
			showRenameDialog();
			break;
		case R.id.alarmRepeatSettingButton:
			showRepeatDialog();
			break;
		case R.id.alarmSoundSettingButton:
			// The flag is set before the dialog opens so any updateSound call while choosing keeps
			// the chosen sound.
			m_isEditingSound = true;
			showSoundDialog();
			break;
		case R.id.alarmSnoozeSettingRow:
			// Tapping the row while snooze is off does nothing; the switch must be turned on
			// first.
			if (m_alarmClockSettingItem.isSnoozeEnabled()) {
				showSnoozeDialog();
			}
			break;
		case R.id.alarmLocationSettingButton:
			showOutputSelectionDialog();
			break;
		//ADD alarm button
		case R.id.alarmSettingAddBtn:

			// update alarm settings
			if (m_isEditMode)
			{
				// In edit mode the existing alarm is updated; otherwise a new one is added. Both
				// use the same item that the dialogs and picker have been updating.
				m_alarmClockAppLogic.updateAlarm(m_alarmClockSettingItem, true);
				CtUtilityLogger.v(TAG, "Update Alarm at "+CtUtilityTime.getDateTimeString(m_alarmClockSettingItem.getTriggerTime()));
			}
			//create alarm
			else
			{
				m_alarmClockAppLogic.addAlarm(m_alarmClockSettingItem);
				CtUtilityLogger.v(TAG, "Create set Alarm at "+CtUtilityTime.getDateTimeString(m_alarmClockSettingItem.getTriggerTime()));

			}
			// Any tone preview is stopped, and the saved item's sound is passed to
			// updateDefaultAlarmSound before the screen closes.
			m_alarmClockAppLogic.stopAlarmTone();
			
			m_alarmClockAppLogic.updateDefaultAlarmSound(m_alarmClockSettingItem);
			m_isEditingSound = false;
			
			finish();
			
			break;
		}
	
	}

	private void showRenameDialog() {
		// Like every dialog here, the listener is created lazily and reused; its callback writes
		// the result to the alarm and redraws only the affected row.
		if (mDialogRenameListener == null) {
			mDialogRenameListener = new DialogFragmentRename.Listener() {
				@Override
				public void onNameChanged(String newName) {
					mCurrentAlarm.setName(newName);
					m_editTextNameAlarm.setText(newName);
				}

				@Override
				public void onDialogDismissed() {
					// The dismiss callback detaches the listener and clears the field so the next
					// show builds a new fragment.
					mDialogRename.setListener(null);
					mDialogRename = null;
				}
			};
		}

		// The dialog starts from the alarm's current name with the same 30-character limit as the
		// name field.
		mDialogRename = DialogFragmentRename.newInstance(mCurrentAlarm.name(),
				30, R.string.rename);
		mDialogRename.setListener(mDialogRenameListener);
		mDialogRename.show(getSupportFragmentManager() , "DialogFragmentRename");
	}

	private void showRepeatDialog() {
		if (mDialogRepeatListener == null) {
			mDialogRepeatListener = new DialogFragmentAlarmRepeat.Listener() {
				@Override
				public void onOk(byte repeat) {
					// The new mask is stored in the alarm, and updateRepeat recolours the day
					// labels from the setting item's mask.
					mCurrentAlarm.setRepeat(repeat);
					updateRepeat();
				}
				
				@Override
				public void onDialogDismissed() {
					mDialogRepeat.setListener(null);
					mDialogRepeat = null;
				}
			};
		}
		
		mDialogRepeat = DialogFragmentAlarmRepeat.newInstance(mCurrentAlarm.repeat());
		mDialogRepeat.setListener(mDialogRepeatListener);
		mDialogRepeat.show(getSupportFragmentManager() , "DialogRepeat");
	}
	
	private void showSnoozeDialog() {
		if (mDialogSnoozeListener == null) {
			mDialogSnoozeListener = new DialogFragmentAlarmSnooze.Listener() {
				@Override
				public void onOk(int snoozeInMinutes) {
					// Confirming a duration also turns snooze on, so the switch is checked after
					// updateSound redraws the row.
					mCurrentAlarm.setEnableSnooze(true);
					mCurrentAlarm.setSnoozeInMinutes(snoozeInMinutes);
					updateSnooze();
				}
				
				@Override
				public void onDialogDismissed() {
					mDialogSnooze.setListener(null);
					mDialogSnooze = null;
				}
			};
		}
		
		mDialogSnooze = DialogFragmentAlarmSnooze.newInstance(
				mCurrentAlarm.snoozeInMinutes());
		mDialogSnooze.setListener(mDialogSnoozeListener);
		mDialogSnooze.show(getSupportFragmentManager() , "DialogSnooze");
	}
	
	private void showSoundDialog() {
		if (mDialogSoundListener == null) {
			mDialogSoundListener = new DialogFragmentAlarmSound.Listener() {
				@Override
				public void onOk(Alarm.Sound selectedSound, int volume) {
					// Sound and volume from one dialog are applied together, then both rows are
					// redrawn.
					mCurrentAlarm.setSound(selectedSound);
					mCurrentAlarm.setVolume(volume);
					updateSound();
					updateVolume();
				}
				
				@Override
				public void onDialogDismissed() {
					mDialogSound.setListener(null);
					mDialogSound = null;
				}
			};
		}
		
		// The dialog opens with the alarm's current sound and volume so cancelling leaves them
		// unchanged.
		mDialogSound = DialogFragmentAlarmSound.newInstance(mCurrentAlarm.sound(),
				mCurrentAlarm.volume());
		mDialogSound.setListener(mDialogSoundListener);
		mDialogSound.show(getSupportFragmentManager() , "DialogSound");
	}
	
	private void showOutputSelectionDialog() {
		if (mDialogOutputSelectionListener == null) {
			mDialogOutputSelectionListener = new DialogFragmentAlarmOutputSelection.Listener() {
				@Override
				public void onOk(Alarm.Output selectedOutput) {
					// Only the location text is redrawn, using the three-way label choice in
					// updateLocation.
					mCurrentAlarm.setOutput(selectedOutput);
					updateLocation();
				}
				
				@Override
				public void onDialogDismissed() {
					mDialogOutputSelection.setListener(null);
					mDialogOutputSelection = null;
				}
			};
		}
		
		mDialogOutputSelection = DialogFragmentAlarmOutputSelection.newInstance(mCurrentAlarm.output());
		mDialogOutputSelection.setListener(mDialogOutputSelectionListener);
		mDialogOutputSelection.show(getSupportFragmentManager() , "DialogOutputSelection");
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications from other observables, or with data of another type, are ignored.
		if(m_alarmClockAppLogic.equals(observable) && CtAlarmClockAppLogicCallbackWrapper.class.isInstance(data))
		{
	    	final CtAlarmClockAppLogicCallbackWrapper callbackWrapper = (CtAlarmClockAppLogicCallbackWrapper)data;

			switch(callbackWrapper.getEvent()) {
	    		case REFRESH_ALARM_LIST: { 
	    			CtUtilityLogger.v(TAG, "REFRESH_ALARM_LIST callback");

	    			// A refreshed alarm list closes this screen without saving the pending edits.
	    			finish();
	    			break; 
	    		}
	    		case SHOW_EDIT_ALARM_VIEW: { 
	    			CtUtilityLogger.v(TAG, "SHOW_EDIT_ALARM_VIEW callback");
	    			break; 
	    		}
	    		default:
	    			break;
			}
		}
	}

	/**
	 * Handles three cases: a user drag while the bar's process flag is set applies the volume to
	 * the live tone and the item; a user drag while it is clear snaps the thumb back to the last
	 * accepted value; a programmatic change only records the new position.
	 */
	final OnThumbSeekBarChangeListener btSeekBarChangeListener = new OnThumbSeekBarChangeListener() {
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			ThumbSeekBar tSeekBar = (ThumbSeekBar)seekBar;
			// Both the process flag and currentProgress come from the thumb seek bar classes, and
			// currentProgress holds the last accepted position used for the snap-back.
			if(fromUser && process)
			{
				if (m_seekBarAlarmVolume.equals(seekBar)) {
					// The live tone volume and the stored setting both take the new 0 to 100
					// value, e.g. dragging to 60 sets both to 60.
					m_alarmClockAppLogic.setAlarmToneVolume(progress);
					m_alarmClockSettingItem.setVolumeSetting(progress);
					updateVolume();
				}
				tSeekBar.currentProgress = seekBar.getProgress();

			}
			else if(fromUser && !process){
				// user changes are ignored, restore the last accepted progress
				seekBar.setProgress(tSeekBar.currentProgress);
			}else{
				tSeekBar.currentProgress = seekBar.getProgress();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			super.onStartTrackingTouch(seekBar);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Ending a drag only refreshes the bar's drawable state; the volume was already
			// applied during the drag.
			seekBar.refreshDrawableState();
		}
	};
}
