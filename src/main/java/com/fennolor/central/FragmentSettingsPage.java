/*
 * Builds and runs the settings page. createLayout wires the app-wide controls (welcome message,
 * about box, help-guide reset, quick-control polling) and the per-device sections, which all start
 * hidden. Each onResume calls checkDeviceSpecificFeatures, which shows only the sections the
 * active device supports, registers listeners with the device services and asks the device for its
 * current values; onPause removes those listeners. Device replies reach the listeners, which post
 * messages to static handlers that hold the fragment weakly. The handlers update the switches,
 * radio buttons and boost bar with the UI listeners detached, so the shown value is not sent back
 * to the device, while user changes go out through the set helpers.
 */
package com.fennolor.central;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import org.jraf.android.backport.switchwidget.Switch;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.central.device.AutoConnect;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.JackSelectorControl;
import com.fennolor.central.device.JackSelectorControl.JACK_SELECTOR_CONFIGURATION;
import com.fennolor.central.device.LEDControl;
import com.fennolor.central.quickcontrol.QuickControl;
import com.fennolor.central.widget.MarqueeTextView;
import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.logic.bluetoothcontrol.CtBluetoothControlAppLogic;

import java.lang.ref.WeakReference;

public class FragmentSettingsPage extends BaseSizeDetectionFragment {
	private static final String TAG = "FragmentSettingsPage";

	/**
	 * Spinner choices in seconds, where spinner position i maps to entry i; the quick-control
	 * interval is stored in milliseconds, so 120 here pairs with a stored 120000.
	 */
	private static final int[] POLLING_DURATIONS_SECONDS = { 60, 120, 300, 600 };
	/**
	 * Only jack 0 is queried, set and shown; updateJackSelectorControlUI ignores replies for any
	 * other index.
	 */
	private static final int JACK_SELECTOR_CONTROL_INDEX = 0;
	/**
	 * Boost runs from 0 to 30 dB in steps of 10, so the seek bar has positions 0 to 3 and position
	 * p means p*10 dB.
	 */
	private static final int MIC_IN_BOOST_LEVEL_MIN = 0;
	private static final int MIC_IN_BOOST_LEVEL_MAX = 30;
	private static final int MIC_IN_BOOST_LEVEL_STEP = 10;

	private DeviceServices mServices;
	/**
	 * Set at the end of createLayout; onResume and onPause skip all service work until the views
	 * and listeners exist.
	 */
	private boolean mLayoutCreated = false;

	/**
	 * Static, so each createLayout replaces them with handlers that point at the newest fragment;
	 * every device listener callback posts through these.
	 */
	private static StaticAutoConnectHandler sStaticAutoConnectHandler;
	private static StaticLEDControlHandler sStaticLEDControlHandler;
	private static StaticJackSelectorControlHandler sStaticJackSelectorControlHandler;

	private LinearLayout mViewDeviceSpecificSection;
	private View mAutoConnectSection;
	private Switch mSwitchAutoConnect;
	private TextView mTvAutoConnectDesc;
	private AutoConnect.Listener mAutoConnectListener;
	private CompoundButton.OnCheckedChangeListener mAutoConnectOnCheckedChangeListener;
	private View mQuickControlSection;
	private Switch mSwitchQuickControl;
	private Spinner mQuickControlPollingInterval;
	private TextView mQuickControlPollingIntervalText;
	private View mLEDControlSection;
	private Switch mSwitchLEDControl;
	private CompoundButton.OnCheckedChangeListener mLEDControlOnCheckedChangeListener;
	private LEDControl.Listener mLEDControlListener;
	private View mJackSelectorControlSection;
	private RadioGroup mJackSelector_RadioGroup;
	private RadioButton mJackSelector_LineIn;
	private RadioButton mJackSelector_MicIn;
	private RadioGroup.OnCheckedChangeListener mJackSelector_OnCheckedChangeListener;
	private JackSelectorControl.Listener mJackSelectorControlListener;
	private TextView mMicInBoostLabel;
	private TextView mMicInBoostValue;
	private ThumbSeekBar mMicInBoostLevel;
	/**
	 * Last boost in dB received from the device or chosen by the user; -1 means none is known yet,
	 * which makes picking mic-in ask the device for its level.
	 */
	private int mCurrentMicInBoost = -1;
	private View mRestoreDefaultControlSection;

	private DialogFragmentConfirmation mDialogConfirmation = null;
	private DialogFragmentConfirmation.Listener mDialogConfirmationListener = null;

	public static FragmentSettingsPage newInstance(int pageNumber) {
		FragmentSettingsPage fragment = new FragmentSettingsPage();
		initNewInstance(fragment, pageNumber, R.layout.fragment_settings);
		return fragment;
	}

	private OnThumbSeekBarChangeListener mSeekbarListener = new OnThumbSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			// MIN is 0, so index equals progress; progress 2 gives index 2 and boost 20 dB.
			int index = progress + MIC_IN_BOOST_LEVEL_MIN;
			int boost = index * MIC_IN_BOOST_LEVEL_STEP;
			
			ThumbSeekBar thumbSeekBar = (ThumbSeekBar) seekBar;

			// A user drag to a new level while process is set sends MIC_IN with that boost and
			// records the position. A user drag while process is unset snaps the bar back to the
			// recorded position. Any other case, such as setProgress from updateMicInBoostUI or a
			// drag that stays on the same level, only records the position and refreshes the text.
			if (fromUser && boost != mCurrentMicInBoost && process) {

				// Save new boost level to device
				mCurrentMicInBoost = boost;
				setJackSelectorConfiguration(
						JACK_SELECTOR_CONFIGURATION.MIC_IN,
						mCurrentMicInBoost);
				// currentProgress is the position the bar is snapped back to in the next branch.
				thumbSeekBar.currentProgress = seekBar.getProgress();
				// Update boost value
				updateTextOnChange(boost);

			} else if (fromUser && !process) {
								
				seekBar.setProgress(thumbSeekBar.currentProgress);
				
			} else {
				thumbSeekBar.currentProgress = seekBar.getProgress();
				// Update mic-in boost text
				updateTextOnChange(boost);
			}
		}
		
		// Fills the db_mask resource pattern with the boost in dB, e.g. 20.
		private void updateTextOnChange(int boost) {
			mMicInBoostValue.setText(String.format(mMicInBoostValue
					.getResources().getString(R.string.db_mask),
					boost));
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
	 * Finds and wires each view once. Device sections start GONE and are shown by
	 * checkDeviceSpecificFeatures; the device listeners are built here but registered only there.
	 */
	@Override
	protected void createLayout(View view) {

		CtUtilityLogger.v(TAG, "createLayout()");

		// Handler() binds to the Looper of the thread running createLayout, so device replies
		// posted from any thread are applied on that thread.
		sStaticAutoConnectHandler = new StaticAutoConnectHandler(this);
		sStaticLEDControlHandler = new StaticLEDControlHandler(this);
		sStaticJackSelectorControlHandler = new StaticJackSelectorControlHandler(
				this);

		final Switch switchWelcomeMessage = (Switch) view
				.findViewById(R.id.switch_welcome_message);
		// Starts from the stored app-logic state; toggling writes straight back to it with no
		// device involved.
		switchWelcomeMessage.setChecked(CtBluetoothControlAppLogic.instance()
				.getWelcomeMessageState());
		switchWelcomeMessage
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						CtBluetoothControlAppLogic.instance()
								.setWelcomeMessageState(isChecked);
					}
				});
		MarqueeTextView welcome = (MarqueeTextView) view
				.findViewById(R.id.label_welcome_message);
		welcome.setEnabled(true);

		MarqueeTextView aboutButton = (MarqueeTextView) view
				.findViewById(R.id.item_about);
		aboutButton.setText(String.format(getResources().getString(
				R.string.format_about),
				getResources().getString(R.string.app_name)));
		aboutButton.setSelected(true);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AboutBox.showAboutBox(view.getContext());
			}
		});
		Button btnResetHelpGuide = (Button) view
				.findViewById(R.id.btn_reset_help_guide);
		btnResetHelpGuide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the "Hide App Guide Reset" flag in the SBCentralPreference store by
				// writing false.
				CtUtilitySharedPreference
						.setPreference(getActivity()
								.getApplicationContext(),
								"SBCentralPreference",
								"Hide App Guide Reset",
								false);
			}
		});

		// Device services
		AppServices services = AppServices.instance();
		// init must run before deviceServices(); mServices then stays set and is the null check in
		// checkDeviceSpecificFeatures.
		services.init(getActivity().getApplicationContext());
		mServices = services.deviceServices();

		mViewDeviceSpecificSection = (LinearLayout) view
				.findViewById(R.id.settings_device_specific_section);
		mViewDeviceSpecificSection.setVisibility(View.GONE);


		// Auto connect
		mAutoConnectSection = view.findViewById(R.id.section_auto_connect);
		mAutoConnectSection.setVisibility(View.GONE);
		mSwitchAutoConnect = (Switch) view.findViewById(R.id.switch_auto_connect);
		mAutoConnectOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setAutoConnect(isChecked);
			}
		};
		// Kept in a field so updateAutoConnect can detach it and attach it again.
		mSwitchAutoConnect.setOnCheckedChangeListener(mAutoConnectOnCheckedChangeListener);
		mAutoConnectListener = new AutoConnect.Listener() {
			@Override
			public void updateAutoConnect(boolean autoConnect) {
				// The device value crosses to the handler as the message what, 1 for on and 0 for
				// off; the handler reads any nonzero value as on.
				int what = autoConnect ? 1 : 0;
				sStaticAutoConnectHandler.sendEmptyMessage(what);
			}
		};
		mTvAutoConnectDesc = (TextView) view.findViewById(R.id.desc_auto_connect);

		// Quick control
		mQuickControlSection = view.findViewById(R.id.section_quick_control);
		mQuickControlSection.setVisibility(View.GONE);
		mSwitchQuickControl = (Switch) view
				.findViewById(R.id.switch_quick_control);
		mQuickControlPollingInterval = (Spinner) view
				.findViewById(R.id.quickControlInterval);
		mQuickControlPollingIntervalText = (TextView) view
				.findViewById(R.id.quickControlIntervalText);
		// Disabled until initPollingIntervals fills the spinner; tapping the text opens the
		// spinner drop-down.
		mQuickControlPollingIntervalText.setEnabled(false);
		mQuickControlPollingIntervalText
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mQuickControlPollingInterval.performClick();
					}
				});
		mSwitchQuickControl
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Goes to the app-wide quickControl rather than the device services, so
						// there is no device reply to wait for.
						AppServices.instance().quickControl()
								.setEnable(isChecked);
					}
				});
		initPollingIntervals(view.getContext());


		// LED control
		mLEDControlSection = view.findViewById(R.id.section_led_control);
		mLEDControlSection.setVisibility(View.GONE);
		mSwitchLEDControl = (Switch) view.findViewById(R.id.switch_led_control);
		mLEDControlOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setLEDControlOnOff(isChecked);
			}
		};
		mSwitchLEDControl.setOnCheckedChangeListener(mLEDControlOnCheckedChangeListener);
		mLEDControlListener = new LEDControl.Listener() {
			@Override
			public void updateLEDControlOnOff(boolean onOff) {
				int what = onOff ? 1 : 0;
				sStaticLEDControlHandler.sendEmptyMessage(what);
			}
		};


		// Jack controller
		mJackSelectorControlSection = view
				.findViewById(R.id.section_jack_selector_control);
		mJackSelector_RadioGroup = (RadioGroup) view
				.findViewById(R.id.radioGroup_jack_selector);
		mJackSelector_LineIn = (RadioButton) view
				.findViewById(R.id.radio_jack_selector_line_in);
		mJackSelector_MicIn = (RadioButton) view
				.findViewById(R.id.radio_jack_selector_mic_in);
		mMicInBoostLabel = (TextView) view.findViewById(R.id.micInBoostLabel);
		mMicInBoostValue = (TextView) view.findViewById(R.id.micInBoostValue);
		mMicInBoostLevel = (ThumbSeekBar) view
				.findViewById(R.id.micInBoostLevel);
		
		// 30 / 10 = 3, so the bar has positions 0 to 3.
		mMicInBoostLevel.setMax(MIC_IN_BOOST_LEVEL_MAX / MIC_IN_BOOST_LEVEL_STEP);
		
		mMicInBoostLevel.setOnSeekBarChangeListener(mSeekbarListener);
		// Shows 0 dB before any device value arrives; setProgress here reaches the listener with
		// fromUser false, so it only updates the text.
		updateMicInBoostUI(MIC_IN_BOOST_LEVEL_MIN);

		mJackSelector_OnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				JACK_SELECTOR_CONFIGURATION configuration;
				// Unknown ids return without sending anything; a cleared group reports -1 and
				// lands here too.
				switch (checkedId) {
				case R.id.radio_jack_selector_line_in:
					configuration = JACK_SELECTOR_CONFIGURATION.LINE_IN;
					mMicInBoostLabel.setEnabled(false);
					mMicInBoostValue.setEnabled(false);
					mMicInBoostLevel.setEnabled(false);
					break;
				case R.id.radio_jack_selector_mic_in:
					configuration = JACK_SELECTOR_CONFIGURATION.MIC_IN;
					mMicInBoostLabel.setEnabled(true);
					mMicInBoostValue.setEnabled(true);
					mMicInBoostLevel.setEnabled(true);
					break;
				default:
					return;
				}
				setJackSelectorConfiguration(configuration);
				// Asks the device for its boost only on a switch to mic-in with no boost known
				// yet; otherwise the shown boost stays.
				if (configuration
						.equals(JACK_SELECTOR_CONFIGURATION.MIC_IN)
						&& mCurrentMicInBoost < 0) {
					// Get mic-in boost level
					getJackSelectorConfiguration();
				}
			}
		};
		mJackSelectorControlListener = new JackSelectorControl.Listener() {
			@Override
			public void updateJackSelectorConfiguration(int jackSelectorIndex,
					JACK_SELECTOR_CONFIGURATION configuration, int micInBoost) {
				// The reply is packed into a JackSelectorInfo and posted; the handler drops any
				// message whose obj is not one.
				Message message = sStaticJackSelectorControlHandler
						.obtainMessage();
				message.obj = new JackSelectorInfo(jackSelectorIndex,
						configuration, micInBoost);
				sStaticJackSelectorControlHandler.sendMessage(message);
			}
		};
		mJackSelector_LineIn.setEnabled(true);
		mJackSelector_MicIn.setEnabled(true);
		mJackSelector_RadioGroup
				.setOnCheckedChangeListener(mJackSelector_OnCheckedChangeListener);
		// Hidden until checkDeviceSpecificFeatures finds that jack 0 supports both line-in and
		// mic-in.
		mJackSelectorControlSection.setVisibility(View.GONE);

		// Restore default
		mRestoreDefaultControlSection = view
				.findViewById(R.id.section_restore_default);
		Button btnResetToDefault = (Button) view
				.findViewById(R.id.btn_restore_default);
		btnResetToDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRestoreDefaultConfirmationDialog();
			}
		});
		mRestoreDefaultControlSection.setVisibility(View.GONE);

		// From here on onResume and onPause may use mServices and the section views.
		mLayoutCreated = true;
	}

	/**
	 * Applies a device-reported state. The listener is removed during setChecked so this change
	 * does not call setAutoConnect and send the value back.
	 */
	public void updateAutoConnect(boolean onOff) {
		mSwitchAutoConnect.setOnCheckedChangeListener(null);
		mSwitchAutoConnect.setChecked(onOff);
		mSwitchAutoConnect.setOnCheckedChangeListener(mAutoConnectOnCheckedChangeListener);
	}

	/**
	 * Same detach pattern as updateAutoConnect, for the LED switch.
	 */
	public void updateLEDControlOnOff(boolean onOff) {
		mSwitchLEDControl.setOnCheckedChangeListener(null);
		mSwitchLEDControl.setChecked(onOff);
		mSwitchLEDControl.setOnCheckedChangeListener(mLEDControlOnCheckedChangeListener);
	}

	/**
	 * Runs on the handler's thread with a device reply; other jack indexes are ignored.
	 */
	public void updateJackSelectorControlUI(int jackSelectorIndex,
			JACK_SELECTOR_CONFIGURATION configuration, int micInBoost) {
		if (jackSelectorIndex != JACK_SELECTOR_CONTROL_INDEX) {
			return;
		}
		// setChecked on a radio button fires the group listener, which would send the
		// configuration back to the device, so it is detached first.
		mJackSelector_RadioGroup.setOnCheckedChangeListener(null);
		switch (configuration) {
		case LINE_IN:
			mJackSelector_LineIn.setChecked(true);
			mMicInBoostLabel.setEnabled(false);
			mMicInBoostValue.setEnabled(false);
			mMicInBoostLevel.setEnabled(false);
			break;
		case MIC_IN:
			mJackSelector_MicIn.setChecked(true);
			mMicInBoostLabel.setEnabled(true);
			mMicInBoostValue.setEnabled(true);
			mMicInBoostLevel.setEnabled(true);
			// Recording the device boost before updateMicInBoostUI means later drags compare
			// against it; the setProgress inside arrives with fromUser false.
			mCurrentMicInBoost = micInBoost;
			updateMicInBoostUI(micInBoost);
			break;
		default:
			break;
		}
		mJackSelector_RadioGroup.setOnCheckedChangeListener(mJackSelector_OnCheckedChangeListener);
	}

	/**
	 * Fills the spinner with one plural label per duration, selects the stored interval and writes
	 * later choices back to quickControl in milliseconds.
	 */
	private void initPollingIntervals(Context context) {

		Spinner pollingIntervalSpinner = mQuickControlPollingInterval;
		TextView pollingIntervalText = mQuickControlPollingIntervalText;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item);
		for (int seconds : POLLING_DURATIONS_SECONDS) {
			// 300 s gives 5, which picks the plural form and fills the number in the label.
			int minutes = seconds / 60;
			String item = context.getResources().getQuantityString(
					R.plurals.quick_control_polling_rates, minutes,
					minutes);
			adapter.add(item);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pollingIntervalSpinner.setAdapter(adapter);

		int position = 0;
		int pollingInterval = AppServices.instance().quickControl()
				.getPollingInterval();

		// The stored value is in ms, so 300000 becomes 300 and selects position 2; a value not in
		// the table leaves position 0, the 60 s entry.
		pollingInterval /= 1000;
		for (int i = 0; i < POLLING_DURATIONS_SECONDS.length; i++) {
			if (pollingInterval == POLLING_DURATIONS_SECONDS[i]) {
				position = i;
				break;
			}
		}
		pollingIntervalText.setEnabled(true);
		// The text beside the spinner is set only in onItemSelected, not here.
		pollingIntervalSpinner.setSelection(position);
		pollingIntervalSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						CtUtilityLogger.v(TAG,
								"(onItemSelectedListener).onItemSelected() - pos: "
										+ pos);

						int interval = 0;
						// A position past the table yields 0; position 3 yields 600 * 1000 =
						// 600000 ms.
						if (pos < POLLING_DURATIONS_SECONDS.length) {
							interval = POLLING_DURATIONS_SECONDS[pos];
							interval *= 1000;
						}
						AppServices.instance().quickControl()
								.setPollingInterval(interval);

						mQuickControlPollingIntervalText
								.setText((String) parent.getAdapter()
										.getItem(pos));
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
						Log.v(TAG, "onNothingSelected()");
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Before createLayout has run, mServices and the section views are unset, so nothing is
		// done.
		if (mLayoutCreated) {
			CtUtilityLogger.v(TAG, "onResume(): mServices.isControlRevoked()"
					+ mServices.isControlRevoked() + " mServices.hasRfcommFailed()"
					+ mServices.hasRfcommFailed());
			CtUtilityLogger.v(TAG, "onResume(A)");
			// Registers again the listeners removed in onPause and asks the device again for its
			// current values.
			checkDeviceSpecificFeatures();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.v(TAG, "onPause()");
		if (mLayoutCreated) {
			// Stops device replies from reaching this fragment while it is paused; onResume adds
			// them back.
			mServices.autoConnect().removeListener(mAutoConnectListener);
			mServices.ledControl().removeListener(mLEDControlListener);
			mServices.jackSelectorControl().removeListener(mJackSelectorControlListener);
		}
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.v(TAG, "redrawMainItemLayout()");
		// shorterSizeLen is only logged; the method's only effect is making the root view visible.
		int shorterSizeLen = (mFragmentWidth > mFragmentHeight) ? mFragmentHeight
				: mFragmentWidth;
		CtUtilityLogger.i(TAG, "shorterSizeLen:" + shorterSizeLen);
		View view = getView();
		view.setVisibility(View.VISIBLE);
	}
	
	public void showRestoreDefaultConfirmationDialog() {
		// Built once and reused for every dialog this fragment opens.
		if (mDialogConfirmationListener == null) {
			mDialogConfirmationListener = new DialogFragmentConfirmation.Listener() {
				@Override
				public void onConfirmed() {
					// Asks the device services to restore defaults; this page does not refresh its
					// controls here.
					mServices.restoreDefault();
				}
				@Override
				public void onDialogDismissed() {
					// Detaches and drops the dialog, so the next call shows a fresh one.
					if (mDialogConfirmation != null) {
						mDialogConfirmation.setListener(null);
					}
					mDialogConfirmation = null;
				}
			};
		}
		// Each call makes a new dialog and shows it under a fixed tag.
		mDialogConfirmation = DialogFragmentConfirmation.newInstance(
				R.string.restore_default,
				R.string.restore_default_confirmation);
		mDialogConfirmation.setListener(mDialogConfirmationListener);
		mDialogConfirmation.show(getActivity().getSupportFragmentManager(),
				"DialogFragmentConfirmation");
	}

	/**
	 * Works out each section's flag from the active device, then shows or hides each section and
	 * adds or removes its device listener to match.
	 */
	public void checkDeviceSpecificFeatures() {

		if (mServices == null) {
			return;
		}

		boolean hasAutoConnectSection = false;
		boolean hasQuickControlSection = false;
		boolean hasLEDControlSection = false;
		boolean hasJackSelectorControlSection = false;
		boolean hasRestoreDefaultSection = false;

		// With no active device every flag stays false, so the device section and all its
		// sub-sections are hidden and their listeners removed.
		SCDevice device = mServices.getActiveDevice();

		if (device != null) {

			// Auto connect
			hasAutoConnectSection = mServices.autoConnect().isSupported();

			// Quick control
			hasQuickControlSection = QuickControl.isSupported();

			// LED control
			boolean isSupportLedControl = mServices.ledControl().isSupported()
					&& mServices.ledControl().supportOnOff();
			// The LED section needs both general LED support and on/off support.
			if (isSupportLedControl) {
				hasLEDControlSection = true;
			}

			// Jack selector: hidden unless the jack supports both line-in
			// and mic-in
			boolean isSupportJackSelector = mServices.jackSelectorControl()
					.isSupported()
					&& mServices.jackSelectorControl().supportLineIn(
							JACK_SELECTOR_CONTROL_INDEX)
					&& mServices.jackSelectorControl().supportMicIn(
							JACK_SELECTOR_CONTROL_INDEX);
			// Both modes must be supported, since the radio group offers exactly these two.
			if (isSupportJackSelector) {
				hasJackSelectorControlSection = true;
			}

			// Restore default
			boolean isSupportRestoreDefault = mServices.supportRestoreDefault();
			if (isSupportRestoreDefault) {
				hasRestoreDefaultSection = true;
			}
		}

		// The device specific section is shown if at least one feature is
		// supported
		if (!hasAutoConnectSection && !hasQuickControlSection
				&& !hasLEDControlSection && !hasJackSelectorControlSection
				&& !hasRestoreDefaultSection) {
			CtUtilityLogger
					.d(TAG,
							"checkDeviceSpecificFeatures() - no device specific feature");
			mViewDeviceSpecificSection.setVisibility(View.GONE);
		} else {
			CtUtilityLogger
					.d(TAG,
							"checkDeviceSpecificFeatures() - at least 1 device specific feature");
			mViewDeviceSpecificSection.setVisibility(View.VISIBLE);
		}

		if (hasAutoConnectSection) {
			CtUtilityLogger.d(TAG,
					"checkDeviceSpecificFeatures() - show auto connect");
			mAutoConnectSection.setVisibility(View.VISIBLE);
			String description = mTvAutoConnectDesc.getContext().getString(
					R.string.auto_connect_description);
			// device is non-null here, because hasAutoConnectSection can only become true inside
			// the device != null block; each {NAME} in the text becomes the device's display name.
			mTvAutoConnectDesc.setText(description.replace("{NAME}",
					device.displayName()));
			// The listener is added before the request, so the reply to getAutoConnect has
			// somewhere to go.
			mServices.autoConnect().addListener(mAutoConnectListener);
			getAutoConnect();
		} else {
			mServices.autoConnect().removeListener(mAutoConnectListener);
			mAutoConnectSection.setVisibility(View.GONE);
		}

		if (hasQuickControlSection) {
			CtUtilityLogger.d(TAG,
					"checkDeviceSpecificFeatures() - show quick control");
			mQuickControlSection.setVisibility(View.VISIBLE);
			// The quick-control listener stays attached, so this setChecked also calls setEnable
			// with the value just read.
			mSwitchQuickControl.setChecked(AppServices.instance().quickControl().isEnabled());
		} else {
			mQuickControlSection.setVisibility(View.GONE);
		}

		if (hasLEDControlSection) {
			CtUtilityLogger.d(TAG,
					"checkDeviceSpecificFeatures() - show led control");
			mLEDControlSection.setVisibility(View.VISIBLE);
			// Added before getLEDControlOnOff so its reply is delivered to mLEDControlListener.
			mServices.ledControl().addListener(mLEDControlListener);
			getLEDControlOnOff();
		} else {
			mServices.ledControl().removeListener(mLEDControlListener);
			mLEDControlSection.setVisibility(View.GONE);
		}

		if (hasJackSelectorControlSection) {
			CtUtilityLogger
					.d(TAG,
							"checkDeviceSpecificFeatures() - show jack selector control");
			mJackSelectorControlSection.setVisibility(View.VISIBLE);
			// Added before the request; the reply comes back through mJackSelectorControlListener
			// and its handler.
			mServices.jackSelectorControl().addListener(mJackSelectorControlListener);
			getJackSelectorConfiguration();
		} else {
			mServices.jackSelectorControl().removeListener(mJackSelectorControlListener);
			mJackSelectorControlSection.setVisibility(View.GONE);
		}

		if (hasRestoreDefaultSection) {
			CtUtilityLogger
					.d(TAG,
							"checkDeviceSpecificFeatures() - show restore default");
			mRestoreDefaultControlSection.setVisibility(View.VISIBLE);
		} else {
			mRestoreDefaultControlSection.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns nothing; the device's value arrives later through mAutoConnectListener.
	 */
	private void getAutoConnect() {
		mServices.autoConnect().getAutoConnect();
	}

	private void setAutoConnect(boolean onOff) {
		mServices.autoConnect().setAutoConnect(onOff);
	}

	/**
	 * Returns nothing; the answer arrives through mLEDControlListener.
	 */
	private void getLEDControlOnOff() {
		mServices.ledControl().getLEDControlOnOff();
	}

	private void setLEDControlOnOff(boolean onOff) {
		mServices.ledControl().setLEDControlOnOff(onOff);
	}

	/**
	 * Asks only about jack 0; the answer arrives through mJackSelectorControlListener.
	 */
	private void getJackSelectorConfiguration() {
		mServices.jackSelectorControl()
				.getJackSelectorConfiguration(JACK_SELECTOR_CONTROL_INDEX);
	}

	/**
	 * Used by the radio group; this overload sends no boost level.
	 */
	private void setJackSelectorConfiguration(
			JACK_SELECTOR_CONFIGURATION configuration) {
		mServices.jackSelectorControl().setJackSelectorConfiguration(
				JACK_SELECTOR_CONTROL_INDEX, configuration);
	}

	/**
	 * Used by the seek bar, which always sends MIC_IN together with the chosen boost.
	 */
	private void setJackSelectorConfiguration(
			JACK_SELECTOR_CONFIGURATION configuration, int micInBoost) {
		mServices.jackSelectorControl().setJackSelectorConfiguration(
				JACK_SELECTOR_CONTROL_INDEX, configuration, micInBoost);
	}

	/**
	 * Integer division maps dB to a position: 20 gives 2, and 25 gives 2 while the text shows 25
	 * dB.
	 */
	private void updateMicInBoostUI(int micInBoost) {
		mMicInBoostLevel.setProgress(micInBoost / MIC_IN_BOOST_LEVEL_STEP);
		mMicInBoostValue.setText(String.format(mMicInBoostValue.getResources()
				.getString(R.string.db_mask), micInBoost));
	}

	/**
	 * Carries one jack reply from the listener callback to the handler, which unpacks it into
	 * updateJackSelectorControlUI.
	 */
	public class JackSelectorInfo {
		int mJackSelectorIndex;
		JACK_SELECTOR_CONFIGURATION mJackSelectorConfiguration;
		int mMicInBoost;

		public int getJackSelectorIndex() {
			return mJackSelectorIndex;
		}

		public JACK_SELECTOR_CONFIGURATION getJackSelectorConfiguration() {
			return mJackSelectorConfiguration;
		}

		public int getMicInBoost() {
			return mMicInBoost;
		}

		public JackSelectorInfo(int mJackSelectorIndex,
				JACK_SELECTOR_CONFIGURATION mJackSelectorConfiguration,
				int mMicInBoost) {
			super();
			this.mJackSelectorIndex = mJackSelectorIndex;
			this.mJackSelectorConfiguration = mJackSelectorConfiguration;
			this.mMicInBoost = mMicInBoost;
		}
	}

	/**
	 * Holds the fragment weakly, so a pending message does not keep it alive; if the fragment is
	 * gone, the message is dropped.
	 */
	static class StaticAutoConnectHandler extends Handler {
		private WeakReference<FragmentSettingsPage> mTarget = null;

		StaticAutoConnectHandler(FragmentSettingsPage target) {
			mTarget = new WeakReference<FragmentSettingsPage>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			// Any nonzero what means on, matching the 1 or 0 sent by mAutoConnectListener.
			boolean onOff = msg.what != 0;
			FragmentSettingsPage instance = mTarget.get();
			if (instance != null) {
				instance.updateAutoConnect(onOff);
			}
		}
	}

	/**
	 * Same weak-reference pattern as StaticAutoConnectHandler, for LED on/off replies.
	 */
	static class StaticLEDControlHandler extends Handler {
		private WeakReference<FragmentSettingsPage> mTarget = null;

		StaticLEDControlHandler(FragmentSettingsPage target) {
			mTarget = new WeakReference<FragmentSettingsPage>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			// Any nonzero what means on, matching the 1 or 0 sent by mLEDControlListener.
			boolean onOff = msg.what != 0;
			FragmentSettingsPage instance = mTarget.get();
			if (instance != null) {
				instance.updateLEDControlOnOff(onOff);
			}
		}
	}

	/**
	 * Same weak-reference pattern, carrying jack replies in msg.obj instead of in what.
	 */
	static class StaticJackSelectorControlHandler extends Handler {

		private WeakReference<FragmentSettingsPage> mTarget = null;

		StaticJackSelectorControlHandler(FragmentSettingsPage target) {
			mTarget = new WeakReference<FragmentSettingsPage>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentSettingsPage instance = mTarget.get();
			if (instance != null) {
				// Messages whose obj is not a JackSelectorInfo are ignored.
				if (msg.obj instanceof JackSelectorInfo) {
					JackSelectorInfo info = (JackSelectorInfo) msg.obj;
					instance.updateJackSelectorControlUI(
							info.getJackSelectorIndex(),
							info.getJackSelectorConfiguration(),
							info.getMicInBoost());
				}
			}
		}
	}
}
