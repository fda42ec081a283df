/*
 * Drives a speaker-settings screen: it binds the widgets of a given layout, shows only the
 * sections the device supports, sends user changes to the device's speaker configuration and
 * speaker test settings, and copies the device's replies back into the widgets. Device callbacks
 * come in through the two listener interfaces, are packed into Messages and handled by a static
 * handler, which calls the matching update*UI method. Widget listeners compare each change with
 * cached mXxxEnabled flags, so echoing a device value into a widget does not send it back. show()
 * registers the listeners and requests current values while a timed busy bar is shown; hide()
 * undoes this, so the two calls should come in pairs.
 */
package com.fennolor.central;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.SpkConfigurationSettings;
import com.fennolor.central.device.SpkConfigurationSettings.SPEAKER_CONFIGURATION;
import com.fennolor.central.device.SpkSetupSettings;
import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps no model of its own beyond cached flags: DeviceServices holds the settings, and each
 * boolean flag below records the last value the device reported through a callback, since only the
 * update*UI methods assign them.
 */
public class FragmentSpkSettingsController
		implements SpkSetupSettings.SpkTestListener, SpkConfigurationSettings.Listener {
	private static final String TAG = "FragmentSpkSettingsController";
	/**
	 * Message.what codes for device callbacks; StaticCallbackHandler maps each one to a single
	 * update*UI method, so the codes in this set must stay distinct from each other.
	 */
	private static final int BASS_MANAGEMENT_ENABLE_CALLBACK = 9;
	private static final int BASS_MANAGEMENT_CROSSOVER_FREQ_CALLBACK = 10;
	private static final int BASS_MANAGEMENT_SUBWOOFER_BOOST_ENABLE_CALLBACK = 11;
	private static final int SPEAKER_CONFIGURATION_CALLBACK = 1;
	private static final int SPEAKER_CONFIGURATION_CHANGED_CALLBACK = 2;
	private static final int DIRECT_MODE_CALLBACK = 3;
	private static final int SPDIF_IN_DIRECT_CALLBACK = 4;
	private static final int POWER_ADAPTER_HIGH_WATTAGE_STATUS_CALLBACK = 5;
	private static final int POWER_ADAPTER_HIGH_WATTAGE_AVAILABILITY_CALLBACK = 6;
	private static final int FULL_RANGE_FRONT_LEFT_RIGHT_CALLBACK = 7;
	private static final int FULL_RANGE_REAR_LEFT_RIGHT_CALLBACK = 8;
	private static final int HEADPHONE_HIGH_GAIN_CALLBACK = 12;
	private static final int SPEAKER_TEST_STARTED_CALLBACK = 31;
	private static final int SPEAKER_TEST_STOPPED_CALLBACK = 32;

	/**
	 * Codes for StaticAppHandler; they reuse numbers from the callback set, such as 1, but go to a
	 * different handler, so they never meet.
	 */
	private static final int MSG_SHOW_BUSY_PROGRESS_BAR = 0;
	private static final int MSG_HIDE_BUSY_PROGRESS_BAR = 1;

	/**
	 * Context of the inflated view, used to build the spinner adapter and to resolve every
	 * configuration label.
	 */
	private Context mContext;
	protected FragmentActivity mFragmentActivity;

	private ProgressBar mProgressBar;

	private TextView mSpkConfigurationName;
	private Spinner mSpkConfigurationSpinner;
	/**
	 * Holds the localized labels of the supported configurations, not enum values;
	 * initSpkConfigurationSpinnerItems rebuilds it.
	 */
	private ArrayAdapter<CharSequence> mSpkConfigurationSpinnerAdapter;
	/**
	 * False until the first selection event after the items are loaded or reloaded; that event
	 * comes from populating or selecting in code, not from the user, and is swallowed instead of
	 * being sent to the device.
	 */
	private boolean mIsSpeakerConfigurationSpinnerInit = false;
	/**
	 * Last configuration drawn by updateSpeakerConfigurationUI; null until the constructor's first
	 * draw. Used to skip redrawing an unchanged configuration, to gate the bass controls for
	 * STEREO_2_0 and to reselect the spinner entry after a reload.
	 */
	private SPEAKER_CONFIGURATION mCurrentSpeakerConfiguration;

	private LinearLayout mSpkImageLayout;
	private ImageView mSpkImageBackground;
	private ImageView mSpkImageFrontLeft;
	private ImageView mSpkImageFrontCenter;
	private ImageView mSpkImageFrontRight;
	private ImageView mSpkImageRearLeft;
	private ImageView mSpkImageRearRight;
	private ImageView mSpkImageSubwoofer;
	private ToggleButton mSpkTestButton;

	private LinearLayout mDirectModeLayout;
	private CheckBox mDirectModeEnable;
	private ImageButton mDirectModeInfo;
	/**
	 * Last device-reported value; a checkbox change sends a command only when it differs from
	 * this, which filters out the setChecked echo from updateDirectModeEnableUI.
	 */
	private boolean mDirectModeEnabled = false;

	private LinearLayout mSPDIFInDirectLayout;
	private CheckBox mSPDIFInDirectEnable;
	private ImageButton mSPDIFInDirectInfo;
	private boolean mSPDIFInDirectEnabled = false;

	private LinearLayout mPowerAdapterHighWattageLayout;
	private CheckBox mPowerAdapterHighWattageEnable;
	private ImageButton mPowerAdapterHighWattageInfo;
	/**
	 * Starts false, so unchecking the box after a cancelled confirmation dialog matches the cache
	 * and sends nothing.
	 */
	private boolean mPowerAdapterHighWattageEnabled = false;

	private LinearLayout mFullRangeSpeakersLayout;
	private CheckBox mFullRangeFrontLeftRightEnable;
	private CheckBox mFullRangeRearLeftRightEnable;
	/**
	 * Front and rear are cached separately; the rear box can only be used while the front one is
	 * checked.
	 */
	private boolean mFullRangeFrontLeftRightEnabled = false;
	private boolean mFullRangeRearLeftRightEnabled = false;

	private LinearLayout mBassManagementLayout;
	private CheckBox mBassManagementEnable;
	private TextView mBassManagementFreqLabel;
	private ThumbSeekBar mBassManagementFreq;
	private TextView mBassManagementFreqValue;
	private ImageButton mBassManagementInfo;
	private CheckBox mBassManagementSubwooferBoostEnable;
	/**
	 * Compared with the checkbox state in mCheckBoxListener; the subwoofer boost flag below works
	 * the same way.
	 */
	private boolean mBassManagementEnabled = false;
	private boolean mBassManagementSubwooferBoostEnabled = false;

	private LinearLayout mHeadphoneHighGainLayout;
	private RadioGroup mHeadphoneHighGainEnableGroup;

	/**
	 * Fetched once at construction from the app-wide services; every feature check, request and
	 * command on this screen goes through it.
	 */
	private DeviceServices mDeviceServices = AppServices.instance().deviceServices();


	/**
	 * True while a speaker test is believed to be running; set by the toggle and by the
	 * test-started callback, and read by hide() and by updateSpeakerConfigurationUI to stop the
	 * test.
	 */
	private boolean mIsTestingSpeaker = false;

	/**
	 * Static nested handlers hold the controller only through a WeakReference; each new controller
	 * replaces both fields with handlers pointing at itself.
	 */
	private static StaticAppHandler sStaticAppHandler = null;
	private static StaticCallbackHandler sStaticCallbackHandler = null;

	/**
	 * Dialog currently on screen, cleared when it is dismissed; the listener below is created on
	 * first use and reused for every later dialog.
	 */
	private DialogFragmentConfirmation mDialogPowerAdapterHighWattageConfirmation = null;
	private DialogFragmentConfirmation.Listener mDialogPowerAdapterHighWattageConfirmationListener = null;

	/**
	 * Receives info-button requests; when null, those clicks do nothing.
	 */
	private Listener mListener = null;

	/**
	 * Runs device callbacks on the handler's looper. Message.obj carries the payload (a boxed
	 * Boolean or Integer, a SPEAKER_CONFIGURATION or a SPEAKER_TYPE), and the casts below unbox
	 * it, so each code must always be sent with the payload type its branch expects.
	 */
	static class StaticCallbackHandler extends Handler {
		private WeakReference<FragmentSpkSettingsController> mTarget = null;

		StaticCallbackHandler(FragmentSpkSettingsController target) {
			mTarget = new WeakReference<>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			// The controller may already have been collected; the message is then dropped without
			// effect.
			FragmentSpkSettingsController target = mTarget.get();

			if (target != null) {
				if (msg.what == BASS_MANAGEMENT_ENABLE_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, BASS_MANAGEMENT_ENABLE_CALLBACK");
					target.updateBassManagementEnableUI((boolean) msg.obj);
				}
				else if (msg.what == BASS_MANAGEMENT_CROSSOVER_FREQ_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, BASS_MANAGEMENT_CROSSOVER_FREQ_CALLBACK");
					target.updateBassManagementCrossoverFreqUI((int) msg.obj);
				}
				else if (msg.what == BASS_MANAGEMENT_SUBWOOFER_BOOST_ENABLE_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, BASS_MANAGEMENT_SUBWOOFER_BOOST_ENABLE_CALLBACK");
					target.updateBassManagementSubwooferBoostEnableUI((boolean) msg.obj);
				}
				else if (msg.what == SPEAKER_CONFIGURATION_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_CONFIGURATION_CALLBACK");
					target.updateSpeakerConfigurationUI((SPEAKER_CONFIGURATION) msg.obj);
				}
				else if (msg.what == SPEAKER_CONFIGURATION_CHANGED_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_CONFIGURATION_CHANGED_CALLBACK");
					target.updateSpeakerConfigurationChangedUI();
				}
				else if (msg.what == DIRECT_MODE_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, DIRECT_MODE_CALLBACK");
					target.updateDirectModeEnableUI((boolean) msg.obj);
				}
				else if (msg.what == SPDIF_IN_DIRECT_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, SPDIF_IN_DIRECT_CALLBACK");
					target.updateSPDIFInDirectEnableUI((boolean) msg.obj);
				}
				else if (msg.what == POWER_ADAPTER_HIGH_WATTAGE_STATUS_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, POWER_ADAPTER_HIGH_WATTAGE_STATUS_CALLBACK");
					target.updatePowerAdapterHighWattageEnableUI((boolean) msg.obj);
				}
				else if (msg.what == POWER_ADAPTER_HIGH_WATTAGE_AVAILABILITY_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, POWER_ADAPTER_HIGH_WATTAGE_AVAILABILITY_CALLBACK");
					target.updatePowerAdapterHighWattageAvailableUI((boolean) msg.obj);
				}
				else if (msg.what == FULL_RANGE_FRONT_LEFT_RIGHT_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, FULL_RANGE_FRONT_LEFT_RIGHT_CALLBACK");
					target.updateFullRangeFrontLeftRightEnableUI((boolean) msg.obj);
				}
				else if (msg.what == FULL_RANGE_REAR_LEFT_RIGHT_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, FULL_RANGE_REAR_LEFT_RIGHT_CALLBACK");
					target.updateFullRangeRearLeftRightEnableUI((boolean) msg.obj);
				}
				else if (msg.what == HEADPHONE_HIGH_GAIN_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, HEADPHONE_HIGH_GAIN_CALLBACK");
					target.updateHeadphoneHighGainEnableUI((boolean) msg.obj);
				}
				else if (msg.what == SPEAKER_TEST_STARTED_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_TEST_STARTED_CALLBACK");
					target.updateSpeakerTestStartedUI((SpkSetupSettings.SPEAKER_TYPE) msg.obj);
				}
				else if (msg.what == SPEAKER_TEST_STOPPED_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_TEST_STOPPED_CALLBACK");
					target.updateSpeakerTestStoppedUI();
				}
			}
		}
	}

	/**
	 * Manages the busy progress bar's timeout; showBusyProgressBar posts the delayed hide message
	 * and hideBusyProgressBar cancels it.
	 */
	static class StaticAppHandler extends Handler {
		WeakReference<FragmentSpkSettingsController> mTarget = null;

		StaticAppHandler(FragmentSpkSettingsController target) {
			mTarget = new WeakReference<>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentSpkSettingsController target = mTarget.get();

			if (target != null) {
				switch (msg.what) {
					case MSG_SHOW_BUSY_PROGRESS_BAR:
						// A show request uses the same 3000 ms timeout as the requests made in
						// show().
						target.showBusyProgressBar(3000L);
						break;

					case MSG_HIDE_BUSY_PROGRESS_BAR:
						// If another hide is still queued, the bar stays up until that later
						// message runs.
						if (!hasMessages(MSG_HIDE_BUSY_PROGRESS_BAR)) {
							target.hideBusyProgressBar();
						}
						break;
				}
			}
		}
	}

	/**
	 * Implemented by the hosting screen to display a feature's explanatory text; it receives the
	 * key from SpkConfigurationSettings.Setting.lookupKey unchanged.
	 */
	interface Listener {
		void showInfo(int arrayResId);
	}

	/**
	 * Must run on the thread that should process callbacks: both handlers are built with the
	 * no-argument Handler constructor, which binds to the current thread's looper.
	 */
	public FragmentSpkSettingsController(View view, FragmentActivity activity) {
		// Handlers are created first because the final updateSpeakerConfigurationUI call can reach
		// hideBusyProgressBar, which uses sStaticAppHandler.
		sStaticAppHandler = new StaticAppHandler(this);
		sStaticCallbackHandler = new StaticCallbackHandler(this);

		mContext = view.getContext();
		mFragmentActivity = activity;

		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		mSpkConfigurationName = (TextView) view.findViewById(R.id.textView_Speaker_Configuration_Setting);
		mSpkConfigurationSpinner = (Spinner) view.findViewById(R.id.spinner_Speaker_Configuration_Setting);
		mSpkImageLayout = (LinearLayout) view.findViewById(R.id.layout_SpeakerImage);
		mSpkImageBackground = (ImageView) view.findViewById(R.id.imageViewSpeaker);
		mSpkImageFrontLeft = (ImageView) view.findViewById(R.id.imageViewSpeakerFrontLeft);
		mSpkImageFrontCenter = (ImageView) view.findViewById(R.id.imageViewSpeakerFrontCenter);
		mSpkImageFrontRight = (ImageView) view.findViewById(R.id.imageViewSpeakerFrontRight);
		mSpkImageRearLeft = (ImageView) view.findViewById(R.id.imageViewSpeakerRearLeft);
		mSpkImageRearRight = (ImageView) view.findViewById(R.id.imageViewSpeakerRearRight);
		mSpkImageSubwoofer = (ImageView) view.findViewById(R.id.imageViewSpeakerSubwoofer);
		mSpkTestButton = (ToggleButton) view.findViewById(R.id.toggleButtonTest);

		mDirectModeLayout = (LinearLayout) view.findViewById(R.id.linearLayout_DirectMode);
		mDirectModeEnable = (CheckBox) view.findViewById(R.id.directModeEnable);
		mDirectModeInfo = (ImageButton) view.findViewById(R.id.directModeInfo);

		mSPDIFInDirectLayout = (LinearLayout) view.findViewById(R.id.linearLayout_SPDIFInDirect);
		mSPDIFInDirectEnable = (CheckBox) view.findViewById(R.id.spdifInDirectEnable);
		mSPDIFInDirectInfo = (ImageButton) view.findViewById(R.id.spdifInDirectInfo);

		mPowerAdapterHighWattageLayout = (LinearLayout)
				view.findViewById(R.id.linearLayout_PowerAdapterHighWattage);
		mPowerAdapterHighWattageEnable = (CheckBox)
				view.findViewById(R.id.powerAdapterHighWattageEnable);
		mPowerAdapterHighWattageInfo = (ImageButton)
				view.findViewById(R.id.powerAdapterHighWattageInfo);

		mFullRangeSpeakersLayout = (LinearLayout) view.findViewById(R.id.linearLayout_FullRangeSpeakers);
		mFullRangeFrontLeftRightEnable = (CheckBox) view.findViewById(R.id.fullRangeFrontLeftRightEnable);
		mFullRangeRearLeftRightEnable = (CheckBox) view.findViewById(R.id.fullRangeRearLeftRightEnable);

		mBassManagementLayout = (LinearLayout) view.findViewById(R.id.linearLayout_BassManagement);
		mBassManagementEnable = (CheckBox) view.findViewById(R.id.bassManagementEnable);
		mBassManagementFreqLabel = (TextView) view.findViewById(R.id.bassManagementCrossoverLabel);
		mBassManagementFreq = (ThumbSeekBar) view.findViewById(R.id.bassManagementCrossover);
		mBassManagementFreqValue = (TextView) view.findViewById(R.id.bassManagementCrossoverValue);
		mBassManagementInfo = (ImageButton) view.findViewById(R.id.bassManagementInfo);
		mBassManagementSubwooferBoostEnable = (CheckBox) view.findViewById(R.id.bassManagementSubwooferBoostEnable);

		mHeadphoneHighGainLayout = (LinearLayout) view.findViewById(R.id.linearLayout_HeadphoneHighGain);
		mHeadphoneHighGainEnableGroup = (RadioGroup) view.findViewById(R.id.radioGroup_Headphone_High_Gain);
		// The spinner must be filled before the initial draw at the end, because
		// updateSpeakerConfigurationUI searches its adapter for the current label.
		initSpkConfigurationSpinner(mContext);

		// Listeners are attached only for features the device supports, so widgets of unsupported
		// features stay inert even though they exist in the layout.
		if (mDeviceServices.spkConfigurationSettings().supportDirectMode()) {
			mDirectModeEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mDirectModeInfo.setOnClickListener(mOnClickListener);
		}

		if (mDeviceServices.spkConfigurationSettings().supportSPDIFInDirect()) {
			mSPDIFInDirectEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mSPDIFInDirectInfo.setOnClickListener(mOnClickListener);
		}

		if (mDeviceServices.spkConfigurationSettings().supportPowerAdapterHighWattage()) {
			// Starts disabled; updatePowerAdapterHighWattageAvailableUI enables it once the device
			// reports the feature available.
			mPowerAdapterHighWattageEnable.setEnabled(false);
			mPowerAdapterHighWattageEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mPowerAdapterHighWattageInfo.setOnClickListener(mOnClickListener);
		}

		// Speaker icons and the test toggle respond only when white-noise control is supported;
		// otherwise tapping them does nothing.
		if (mDeviceServices.spkSetupSettings().supportWhiteNoiseControl()) {
			mSpkImageFrontLeft.setOnClickListener(mSpkImage_OnClickListener);
			mSpkImageFrontCenter.setOnClickListener(mSpkImage_OnClickListener);
			mSpkImageFrontRight.setOnClickListener(mSpkImage_OnClickListener);
			mSpkImageRearLeft.setOnClickListener(mSpkImage_OnClickListener);
			mSpkImageRearRight.setOnClickListener(mSpkImage_OnClickListener);
			mSpkImageSubwoofer.setOnClickListener(mSpkImage_OnClickListener);
			mSpkTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener);
		}

		// Hidden whatever the device supports, so the click listener attached below has no visible
		// effect while the button stays GONE.
		mBassManagementInfo.setVisibility(View.GONE);
		if(mDeviceServices.spkConfigurationSettings().supportBassManagement()) {
			mFullRangeFrontLeftRightEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mFullRangeRearLeftRightEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mBassManagementEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mBassManagementInfo.setOnClickListener(mOnClickListener);
			// Slider positions 0..990 map, through the +10 offset in mSliderListener and
			// updateBassManagementCrossoverFreqUI, to 10..1000 Hz; for example, position 70 means
			// 80 Hz.
			mBassManagementFreq.setMax(990);
			mBassManagementFreq.setOnSeekBarChangeListener(mSliderListener);
			mBassManagementSubwooferBoostEnable.setOnCheckedChangeListener(mCheckBoxListener);
		}

		if (mDeviceServices.spkConfigurationSettings().supportHeadphoneHighGain()) {
			mHeadphoneHighGainEnableGroup.setOnCheckedChangeListener(mRadioGroupListener);
		}

		// Every section starts hidden; updateSpeakerConfigurationUI reveals the ones that fit the
		// configuration and the device's support.
		mSpkImageLayout.setVisibility(View.GONE);
		mDirectModeLayout.setVisibility(View.GONE);
		mSPDIFInDirectLayout.setVisibility(View.GONE);
		mPowerAdapterHighWattageLayout.setVisibility(View.GONE);
		mFullRangeSpeakersLayout.setVisibility(View.GONE);
		mHeadphoneHighGainLayout.setVisibility(View.GONE);
		mBassManagementLayout.setVisibility(View.GONE);

		mProgressBar.setVisibility(View.GONE);

		// Draws whatever configuration the settings object reports now; show() then calls
		// getSpeakerConfiguration.
		updateSpeakerConfigurationUI(mDeviceServices.spkConfigurationSettings().currentSpeakerConfiguration());
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}
	/**
	 * Afterwards, info clicks are ignored because showSpkConfigurationSettingsInfo checks for a
	 * null listener.
	 */
	public void removeListener() {
        if (mListener != null) {
			mListener = null;
        }
	}

	/**
	 * Tapping the configuration name opens the spinner's dropdown through performClick, so the
	 * label acts as the spinner's visible face.
	 */
	private void initSpkConfigurationSpinner(Context context) {
		mSpkConfigurationName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSpkConfigurationSpinner.performClick();
			}
		});
		mSpkConfigurationName.setEnabled(true);

		mSpkConfigurationSpinnerAdapter = new ArrayAdapter<CharSequence>(
				context, android.R.layout.simple_spinner_item);
		initSpkConfigurationSpinnerItems();
		mSpkConfigurationSpinnerAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		mSpkConfigurationSpinner.setAdapter(mSpkConfigurationSpinnerAdapter);
		// Attached after the adapter is set; the selection event this produces is the one
		// mIsSpeakerConfigurationSpinnerInit swallows.
		mSpkConfigurationSpinner.setOnItemSelectedListener(mSpeakerConfigurationSpinnerItemSelectedListener);
	}

	/**
	 * Rebuilds the list in enum declaration order, keeping only configurations the device
	 * supports, so a spinner position need not equal an enum ordinal; if only two are supported,
	 * they sit at positions 0 and 1. This is why lookups compare display strings instead of
	 * positions.
	 */
	private void initSpkConfigurationSpinnerItems() {
		// Reset before repopulating so the selection event the reload causes is not sent to the
		// device.
		mIsSpeakerConfigurationSpinnerInit = false;

		mSpkConfigurationSpinnerAdapter.clear();
		for (SPEAKER_CONFIGURATION spkConfig : SPEAKER_CONFIGURATION.values()) {
			if (mDeviceServices.spkConfigurationSettings().isSpeakerConfigurationSupported(spkConfig)) {
				mSpkConfigurationSpinnerAdapter.add(spkConfiguration2String(spkConfig));
			}
		}
		mSpkConfigurationSpinnerAdapter.notifyDataSetChanged();
	}

	/**
	 * Confirming sends the enable command; the dismissal handler unchecks the box. The box becomes
	 * checked again only when the device reports the feature enabled through
	 * updatePowerAdapterHighWattageEnableUI.
	 */
	public void showConfirmPowerAdapterHighWattageDialog() {
		if (mDialogPowerAdapterHighWattageConfirmationListener == null) {
			mDialogPowerAdapterHighWattageConfirmationListener = new DialogFragmentConfirmation.Listener() {
				@Override
				public void onConfirmed() {
					CtUtilityLogger.i(TAG, "Enabling Power Adapter High Wattage");
					mDeviceServices.spkConfigurationSettings().setPowerAdapterHighWattage(true);
				}

				@Override
				public void onDialogDismissed() {
					// The dialog's link to the shared listener is cut so the dismissed dialog no
					// longer calls back into this controller.
					if (mDialogPowerAdapterHighWattageConfirmation != null) {
						mDialogPowerAdapterHighWattageConfirmation.setListener(null);
					}
					mDialogPowerAdapterHighWattageConfirmation = null;
					// Unchecking fires mCheckBoxListener with false; while the cached flag is
					// still false, that sends nothing, so cancelling leaves the device untouched.
					mPowerAdapterHighWattageEnable.setChecked(false);
				}
			};
		}

		// A new dialog fragment is built on each call and shown under the given tag through the
		// activity's fragment manager.
		mDialogPowerAdapterHighWattageConfirmation =
				DialogFragmentConfirmation.newInstance(
						R.string.warning, R.string.speaker_configuration_power_adapter_high_wattage_warning);

		mDialogPowerAdapterHighWattageConfirmation.setListener(mDialogPowerAdapterHighWattageConfirmationListener);
		mDialogPowerAdapterHighWattageConfirmation.show(mFragmentActivity.getSupportFragmentManager(),
				"DialogFragmentConfirmation");
	}

	/**
	 * A negative id means the clicked view matched no info button, since mOnClickListener starts
	 * from -1.
	 */
	private void showSpkConfigurationSettingsInfo(int resId) {
		if (resId < 0) {
			return;
		}
		if (mListener != null) {
			mListener.showInfo(resId);
		}
	}

	/**
	 * Each request below re-arms the busy bar, so the bar disappears 3000 ms after the last
	 * request, or earlier when updateSpeakerConfigurationUI draws a changed configuration.
	 */
	public void show() {
		// Registered before the requests, so their answers can reach this controller.
		mDeviceServices.spkSetupSettings().addSpkTestListener(this);
		mDeviceServices.spkConfigurationSettings().addListener(this);

		// With speaker configuration unsupported, nothing is requested and the screen stays as the
		// constructor drew it.
		if (mDeviceServices.spkConfigurationSettings().supportSpeakerConfiguration()) {
			if (mDeviceServices.spkConfigurationSettings().supportBassManagement()) {
				showBusyProgressBar(3000L);
				mDeviceServices.spkConfigurationSettings().getBassManagementSettings();
			}
			// One feature-control request covers direct mode, S/PDIF-in direct, high wattage and
			// headphone gain, so it is made if any of them is supported.
			if (mDeviceServices.spkConfigurationSettings().supportDirectMode() ||
					mDeviceServices.spkConfigurationSettings().supportSPDIFInDirect() ||
					mDeviceServices.spkConfigurationSettings().supportPowerAdapterHighWattage() ||
					mDeviceServices.spkConfigurationSettings().supportHeadphoneHighGain()) {
				showBusyProgressBar(3000L);
				mDeviceServices.spkConfigurationSettings().getFeatureControlSettings();
			}
			// The configuration is always requested last, after any bass and feature-control
			// requests.
			showBusyProgressBar(3000L);
			mDeviceServices.spkConfigurationSettings().getSpeakerConfiguration();
		}
	}

	/**
	 * Reverses show(): callbacks stop, queued UI messages are dropped (including a pending bar
	 * hide), and a test this screen started or saw start is stopped.
	 */
	public void hide() {
		mDeviceServices.spkSetupSettings().removeSpkTestListener(this);
		mDeviceServices.spkConfigurationSettings().removeListener(this);
		sStaticAppHandler.removeCallbacksAndMessages(null);
		sStaticCallbackHandler.removeCallbacksAndMessages(null);

		if (mIsTestingSpeaker) {
			mDeviceServices.spkSetupSettings().stopSpeakerTest();
			mIsTestingSpeaker = false;
		}
	}

	/**
	 * The previous hide is removed first, so repeated calls extend the timeout instead of
	 * stacking; calls at 0 ms and 1000 ms with a delay of 3000 hide the bar at 4000 ms.
	 */
	private void showBusyProgressBar(long delay) {
		sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
		mProgressBar.setVisibility(View.VISIBLE);
		sStaticAppHandler.sendEmptyMessageDelayed(MSG_HIDE_BUSY_PROGRESS_BAR, delay);
	}

	/**
	 * Also cancels the pending timed hide so a stale message cannot act later.
	 */
	private void hideBusyProgressBar() {
		sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
		mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Turns a user's spinner pick into a configuration command, after skipping the first event
	 * following a reload.
	 */
	private OnItemSelectedListener mSpeakerConfigurationSpinnerItemSelectedListener =
			new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					CtUtilityLogger.i(TAG, "onItemSelected:" + position);

					if (!mIsSpeakerConfigurationSpinnerInit) {
						mIsSpeakerConfigurationSpinnerInit = true;
						return;
					}

					// Compares with the device's current configuration rather than
					// mCurrentSpeakerConfiguration, so reselecting the active entry sends nothing.
					SPEAKER_CONFIGURATION currentSpkConfiguration = mDeviceServices.spkConfigurationSettings()
							.currentSpeakerConfiguration();
					CtUtilityLogger.i(TAG, "currentSpkConfiguration:" + currentSpkConfiguration.name());

					// The spinner holds display strings, so the pick is mapped back through
					// string2SpkConfiguration.
					SPEAKER_CONFIGURATION selectedSpkConfiguration = string2SpkConfiguration(
							parent.getItemAtPosition(position).toString());

					if (!currentSpkConfiguration.equals(selectedSpkConfiguration)) {
						CtUtilityLogger.i(TAG, "setSpeakerConfiguration:" + selectedSpkConfiguration.name());
						mDeviceServices.spkConfigurationSettings().setSpeakerConfiguration(selectedSpkConfiguration);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};

	/**
	 * One listener for every checkbox, dispatched on view id. Each branch compares isChecked with
	 * the cached device value, so setChecked calls made by the update*UI methods, which update the
	 * cache first, pass through without resending.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			CtUtilityLogger.i(TAG, "mCheckBoxListener, onCheckedChanged(), checked: " + isChecked);

			switch (buttonView.getId()) {
				case R.id.bassManagementEnable:
					if (isChecked != mBassManagementEnabled) {
						CtUtilityLogger.i(TAG, "UPDATE BASS MANAGEMENT ENABLED COMMAND SENT: " + isChecked);
						mDeviceServices.spkConfigurationSettings().setBassManagementEnable(isChecked);
					}
					break;

				case R.id.bassManagementSubwooferBoostEnable:
					if (isChecked != mBassManagementSubwooferBoostEnabled) {
						CtUtilityLogger.i(TAG, "UPDATE BASS MANAGEMENT SUBWOOFER GAIN " +
								"ENABLED COMMAND SENT: " + isChecked);
						mDeviceServices.spkConfigurationSettings().setBassManagementSubwooferBoostEnable(isChecked);
					}
					break;

				case R.id.directModeEnable:
					if (isChecked != mDirectModeEnabled) {
						CtUtilityLogger.i(TAG, "UPDATE DIRECT MODE ENABLED COMMAND SENT: " + isChecked);
						mDeviceServices.spkConfigurationSettings().setDirectMode(isChecked);
					}
					break;

				case R.id.spdifInDirectEnable:
					if (isChecked != mSPDIFInDirectEnabled) {
						CtUtilityLogger.i(TAG, "UPDATE SPDIF-IN DIRECT ENABLED COMMAND SENT: " + isChecked);
						mDeviceServices.spkConfigurationSettings().setSPDIFInDirect(isChecked);
					}
					break;

				case R.id.powerAdapterHighWattageEnable:
					if (isChecked != mPowerAdapterHighWattageEnabled) {
						if (isChecked) {
							// Ask for user's confirmation before enabling Power Adapter High Wattage
							showConfirmPowerAdapterHighWattageDialog();
						} else {
							// Disabling needs no confirmation
							CtUtilityLogger.i(TAG, "Disabling  Power Adapter High Wattage");
							mDeviceServices.spkConfigurationSettings().setPowerAdapterHighWattage(false);
						}
					}
					break;

				case R.id.fullRangeFrontLeftRightEnable:
					if (isChecked != mFullRangeFrontLeftRightEnabled) {
						CtUtilityLogger.i(TAG, "UPDATE FULL RANGE FRONT LEFT RIGHT ENABLED COMMAND SENT: " +
								isChecked);

						// Turning front off also turns rear off, because the rear box can only be
						// used while front is checked (see updateFullRangeFrontLeftRightEnableUI).
						mDeviceServices.spkConfigurationSettings().setFullRangeFrontLeftRight(isChecked);

						// If Full Range Rear Left Right is already enabled, we also disable it.
						if (mFullRangeRearLeftRightEnabled && !isChecked) {
							mDeviceServices.spkConfigurationSettings().setFullRangeRearLeftRight(isChecked);
						}
					}
					break;

				case R.id.fullRangeRearLeftRightEnable:
					if (isChecked != mFullRangeRearLeftRightEnabled) {
						CtUtilityLogger.i(TAG, "UPDATE FULL RANGE REAR LEFT RIGHT ENABLED COMMAND SENT: " +
								isChecked);

						mDeviceServices.spkConfigurationSettings().setFullRangeRearLeftRight(isChecked);
					}
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Sends on every check change without consulting a cache; updateHeadphoneHighGainEnableUI
	 * detaches this listener while it sets the radio, which keeps device echoes from being sent
	 * back.
	 */
	private RadioGroup.OnCheckedChangeListener mRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
				case R.id.radio_HeadphoneNormalGain:
					mDeviceServices.spkConfigurationSettings().setHeadphoneHighGain(false);
					break;
				case R.id.radio_HeadphoneHighGain:
					mDeviceServices.spkConfigurationSettings().setHeadphoneHighGain(true);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Slider positions carry a 10 Hz offset. With process set, user drags send each new frequency
	 * and update the label; with it clear, user drags snap back to the stored position; changes
	 * made in code only record the position and update the label.
	 */
	private OnThumbSeekBarChangeListener mSliderListener = new OnThumbSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// The cast holds because this listener is attached only to the ThumbSeekBar crossover
			// slider in the constructor.
			ThumbSeekBar thumbSeekBar = (ThumbSeekBar)seekBar;

			// Slider position 0 corresponds to a crossover frequency of 10 Hz
			progress += 10;
			if (fromUser && process) {
				if (seekBar.getId() == R.id.bassManagementCrossover) {
					// Sends the offset value in Hz, so dragging to position 70 sends 80.
					mDeviceServices.spkConfigurationSettings().setBassManagementCrossoverFreq(progress);
				}

				// currentProgress stores the raw position, not the frequency, so the revert branch
				// can restore it directly.
				thumbSeekBar.currentProgress = seekBar.getProgress();
				updateTextOnChange(seekBar, progress);
			} else if (fromUser && !process) {
				// When control is disabled and touched, revert the changes.
				seekBar.setProgress(thumbSeekBar.currentProgress);
			} else {
				// Changes made in code, such as the setProgress in
				// updateBassManagementCrossoverFreqUI, land here and send nothing to the device.
				thumbSeekBar.currentProgress = seekBar.getProgress();
				updateTextOnChange(seekBar, progress);
			}
		}

		// Fills the hertz_mask string with the already offset value, so position 70 shows the mask
		// filled with 80.
		private void updateTextOnChange(SeekBar seekBar, int progress) {
			if (seekBar.getId() == R.id.bassManagementCrossover) {
				mBassManagementFreqValue.setText(String.format(mBassManagementFreqValue.getResources().
						getString(R.string.hertz_mask), progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Defers to OnThumbSeekBarChangeListener's own start-of-touch handling.
			super.onStartTrackingTouch(seekBar);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			seekBar.refreshDrawableState();
		}
	};

	/**
	 * Maps each info button to its sub-feature key and passes it to
	 * showSpkConfigurationSettingsInfo; any other view keeps -1 and is ignored there.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int subFeatureId = -1;

			switch (v.getId()) {
				case R.id.bassManagementInfo:
					subFeatureId = SpkConfigurationSettings.Setting.lookupKey(
							SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_BASS_MANAGEMENT);
					break;

				case R.id.directModeInfo:
					subFeatureId = SpkConfigurationSettings.Setting.lookupKey(
							SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_DIRECT_MODE);
					break;

				case R.id.spdifInDirectInfo:
					subFeatureId = SpkConfigurationSettings.Setting.lookupKey(
							SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT);
					break;

				case R.id.powerAdapterHighWattageInfo:
					subFeatureId = SpkConfigurationSettings.Setting.lookupKey(
							SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_POWER_ADAPTER_HIGH_WATTAGE);
					break;

				default:
					break;
			}
			showSpkConfigurationSettingsInfo(subFeatureId);
		}
	};

	/**
	 * Starts a test on the tapped speaker; a view not listed returns without contacting the
	 * device. The highlight and toggle change only when the device reports the test as started.
	 */
	private OnClickListener mSpkImage_OnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SpkSetupSettings.SPEAKER_TYPE speakerType;
			switch (v.getId()) {
				case R.id.imageViewSpeakerFrontLeft:
					speakerType = SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT;
					break;
				case R.id.imageViewSpeakerFrontCenter:
					speakerType = SpkSetupSettings.SPEAKER_TYPE.CENTER;
					break;
				case R.id.imageViewSpeakerFrontRight:
					speakerType = SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT;
					break;
				case R.id.imageViewSpeakerRearLeft:
					speakerType = SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT;
					break;
				case R.id.imageViewSpeakerRearRight:
					speakerType = SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT;
					break;
				case R.id.imageViewSpeakerSubwoofer:
					speakerType = SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER;
					break;
				default:
					return;
			}
			mDeviceServices.spkSetupSettings().startSpeakerTest(speakerType);
		}
	};

	/**
	 * The toggle starts a test without a speaker type and stops it; the flag is set here right
	 * away, before the device confirms.
	 */
	private OnCheckedChangeListener mSpkTestButton_OnCheckedChangeListener = new  OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mIsTestingSpeaker = true;
				mDeviceServices.spkSetupSettings().startSpeakerTest();
			}
			else {
				mIsTestingSpeaker = false;
				mDeviceServices.spkSetupSettings().stopSpeakerTest();
			}
		}
	};

	/**
	 * Acts only on a change, so repeated identical reports leave the widgets alone. The dependent
	 * controls need both the reported value and a non-stereo configuration: true under
	 * MULTI_CHANNEL_5_1 enables them, true under STEREO_2_0 does not.
	 */
	private void updateBassManagementEnableUI(boolean currentEnable) {
		if (mBassManagementEnabled != currentEnable) {
			CtUtilityLogger.i(TAG, "UPDATE BASS MANAGEMENT ENABLED RESPONSE: " +
					currentEnable);

			mBassManagementEnabled = currentEnable;
			// The cache was set just before, so the mCheckBoxListener call this triggers sees no
			// difference and sends nothing.
			mBassManagementEnable.setChecked(currentEnable);
			// Stereo 2.0 keeps every bass management control disabled.
			boolean controlsEnabled = currentEnable
					&& mCurrentSpeakerConfiguration != SPEAKER_CONFIGURATION.STEREO_2_0;
			mBassManagementFreqLabel.setEnabled(controlsEnabled);
			mBassManagementFreq.setEnabled(controlsEnabled);
			mBassManagementFreqValue.setEnabled(controlsEnabled);
			mBassManagementSubwooferBoostEnable.setEnabled(controlsEnabled);
		}
	}

	/**
	 * Converts Hz to a slider position by subtracting 10, so 80 Hz becomes position 70. Skipped
	 * when the slider is already there, which also avoids rewriting the label when the device
	 * reports back the value just dragged to.
	 */
	private void updateBassManagementCrossoverFreqUI(int currentFreq) {
		if (mBassManagementFreq.getProgress() != currentFreq - 10) {
			mBassManagementFreq.setProgress(currentFreq - 10);
			mBassManagementFreqValue.setText(String.format(
					mBassManagementFreqValue.getResources().getString(R.string.hertz_mask), currentFreq));
		}
	}

	/**
	 * The cache is updated before setChecked so the checkbox listener does not resend the reported
	 * value.
	 */
	private void updateBassManagementSubwooferBoostEnableUI(boolean currentEnable) {
		if (mBassManagementSubwooferBoostEnabled != currentEnable) {
			CtUtilityLogger.i(TAG, "UPDATE BASS MANAGEMENT SUBWOOFER BOOST ENABLED RESPONSE: " +
					currentEnable);

			mBassManagementSubwooferBoostEnabled = currentEnable;
			mBassManagementSubwooferBoostEnable.setChecked(currentEnable);
		}
	}

	/**
	 * Redraws the screen for a configuration: it hides every section, selects the matching spinner
	 * entry, picks the background and speaker icons, then reveals the feature sections that apply.
	 * A value equal to the last drawn one returns before anything, including hiding the busy bar.
	 */
	private void updateSpeakerConfigurationUI(SPEAKER_CONFIGURATION spkConfig) {
		if (spkConfig.equals(mCurrentSpeakerConfiguration)) {
			return;
		}

		mCurrentSpeakerConfiguration = spkConfig;

		mSpkImageLayout.setVisibility(View.GONE);
		mDirectModeLayout.setVisibility(View.GONE);
		mSPDIFInDirectLayout.setVisibility(View.GONE);
		mPowerAdapterHighWattageLayout.setVisibility(View.GONE);
		mFullRangeSpeakersLayout.setVisibility(View.GONE);
		mHeadphoneHighGainLayout.setVisibility(View.GONE);
		mBassManagementLayout.setVisibility(View.GONE);

		// UNKNOWN leaves every section hidden and the busy bar untouched; because it is already
		// recorded as current, a repeated UNKNOWN is skipped too.
		if (spkConfig.equals(SPEAKER_CONFIGURATION.UNKNOWN)) {
			return;
		}

		String spkConfigStr = spkConfiguration2String(spkConfig);

		SpinnerAdapter adapter = mSpkConfigurationSpinner.getAdapter();
		int spkConfigIndex;
		// Linear search by display string, since positions follow only the supported set. The
		// selection event this can raise goes to the spinner listener, which sends nothing when
		// the entry matches the device's current configuration.
		for (spkConfigIndex = 0; spkConfigIndex < adapter.getCount(); spkConfigIndex++) {
			if (adapter.getItem(spkConfigIndex).equals(spkConfigStr)) {
				mSpkConfigurationSpinner.setSelection(spkConfigIndex, false);
				mSpkConfigurationName.setText(spkConfigStr);
				break;
			}
		}

		// Exit if the speaker configuration is not in the spinner
		if (spkConfigIndex >= adapter.getCount()) {
			// The bar is hidden even on this exit, so a reported configuration missing from the
			// spinner still ends the wait.
			hideBusyProgressBar();
			return;
		}

		// Chooses the background and which of the six speaker icons show; headphones show none and
		// also hide the test button.
		switch (spkConfig) {
			case HEADPHONES:
				mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg_hp);
				mSpkImageFrontLeft.setVisibility(View.GONE);
				mSpkImageFrontCenter.setVisibility(View.GONE);
				mSpkImageFrontRight.setVisibility(View.GONE);
				mSpkImageRearLeft.setVisibility(View.GONE);
				mSpkImageRearRight.setVisibility(View.GONE);
				mSpkImageSubwoofer.setVisibility(View.GONE);
				mSpkTestButton.setVisibility(View.GONE);
				break;

			case STEREO_2_0:
				mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
				mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				mSpkImageFrontCenter.setVisibility(View.GONE);
				mSpkImageFrontRight.setVisibility(View.VISIBLE);
				mSpkImageRearLeft.setVisibility(View.GONE);
				mSpkImageRearRight.setVisibility(View.GONE);
				mSpkImageSubwoofer.setVisibility(View.GONE);
				mSpkTestButton.setVisibility(View.VISIBLE);
				break;

			case MULTI_CHANNEL_2_1:
				mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
				mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				mSpkImageFrontCenter.setVisibility(View.GONE);
				mSpkImageFrontRight.setVisibility(View.VISIBLE);
				mSpkImageRearLeft.setVisibility(View.GONE);
				mSpkImageRearRight.setVisibility(View.GONE);
				mSpkImageSubwoofer.setVisibility(View.VISIBLE);
				mSpkTestButton.setVisibility(View.VISIBLE);
				break;

			case MULTI_CHANNEL_3_0:
				mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
				mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				mSpkImageFrontCenter.setVisibility(View.VISIBLE);
				mSpkImageFrontRight.setVisibility(View.VISIBLE);
				mSpkImageRearLeft.setVisibility(View.GONE);
				mSpkImageRearRight.setVisibility(View.GONE);
				mSpkImageSubwoofer.setVisibility(View.GONE);
				mSpkTestButton.setVisibility(View.VISIBLE);
				break;

			case MULTI_CHANNEL_3_1:
				mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
				mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				mSpkImageFrontCenter.setVisibility(View.VISIBLE);
				mSpkImageFrontRight.setVisibility(View.VISIBLE);
				mSpkImageRearLeft.setVisibility(View.GONE);
				mSpkImageRearRight.setVisibility(View.GONE);
				mSpkImageSubwoofer.setVisibility(View.VISIBLE);
				mSpkTestButton.setVisibility(View.VISIBLE);
				break;

			case MULTI_CHANNEL_4_0:
				mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
				mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				mSpkImageFrontCenter.setVisibility(View.GONE);
				mSpkImageFrontRight.setVisibility(View.VISIBLE);
				mSpkImageRearLeft.setVisibility(View.VISIBLE);
				mSpkImageRearRight.setVisibility(View.VISIBLE);
				mSpkImageSubwoofer.setVisibility(View.GONE);
				mSpkTestButton.setVisibility(View.VISIBLE);
				break;

			case MULTI_CHANNEL_4_1:
				mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
				mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				mSpkImageFrontCenter.setVisibility(View.GONE);
				mSpkImageFrontRight.setVisibility(View.VISIBLE);
				mSpkImageRearLeft.setVisibility(View.VISIBLE);
				mSpkImageRearRight.setVisibility(View.VISIBLE);
				mSpkImageSubwoofer.setVisibility(View.VISIBLE);
				mSpkTestButton.setVisibility(View.VISIBLE);
				break;

			case MULTI_CHANNEL_5_0:
				mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
				mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				mSpkImageFrontCenter.setVisibility(View.VISIBLE);
				mSpkImageFrontRight.setVisibility(View.VISIBLE);
				mSpkImageRearLeft.setVisibility(View.VISIBLE);
				mSpkImageRearRight.setVisibility(View.VISIBLE);
				mSpkImageSubwoofer.setVisibility(View.GONE);
				mSpkTestButton.setVisibility(View.VISIBLE);
				break;

			case MULTI_CHANNEL_5_1:
				mSpkImageBackground.setImageResource(R.drawable.i_spkr_bg);
				mSpkImageFrontLeft.setVisibility(View.VISIBLE);
				mSpkImageFrontCenter.setVisibility(View.VISIBLE);
				mSpkImageFrontRight.setVisibility(View.VISIBLE);
				mSpkImageRearLeft.setVisibility(View.VISIBLE);
				mSpkImageRearRight.setVisibility(View.VISIBLE);
				mSpkImageSubwoofer.setVisibility(View.VISIBLE);
				mSpkTestButton.setVisibility(View.VISIBLE);
				break;

			default:
				// Else it is unknown to us; exit.
				hideBusyProgressBar();
				return;
		}
		// Reached only for the nine listed configurations; the general feature sections below
		// depend on device support alone.
		mSpkImageLayout.setVisibility(View.VISIBLE);

		if (mDeviceServices.spkConfigurationSettings().supportDirectMode()) {
			mDirectModeLayout.setVisibility(View.VISIBLE);
		}

		if (mDeviceServices.spkConfigurationSettings().supportSPDIFInDirect()) {
			mSPDIFInDirectLayout.setVisibility(View.VISIBLE);
		}

		if (mDeviceServices.spkConfigurationSettings().supportPowerAdapterHighWattage()) {
			mPowerAdapterHighWattageLayout.setVisibility(View.VISIBLE);
		}

		// The bass sections depend on the configuration: headphones may get the gain radio, stereo
		// shows bass management with every control disabled, and the multi-channel cases get
		// full-range speakers and usable bass controls.
		switch (spkConfig) {
			case HEADPHONES:
				if (mDeviceServices.spkConfigurationSettings().supportHeadphoneHighGain()) {
					mHeadphoneHighGainLayout.setVisibility(View.VISIBLE);
				}
				break;

			case STEREO_2_0:
				if (mDeviceServices.spkConfigurationSettings().supportBassManagement()) {
					mBassManagementLayout.setVisibility(View.VISIBLE);

					mBassManagementEnable.setEnabled(false);
					mBassManagementFreqLabel.setEnabled(false);
					mBassManagementFreq.setEnabled(false);
					mBassManagementFreqValue.setEnabled(false);
					mBassManagementSubwooferBoostEnable.setEnabled(false);
				}
				break;

			case MULTI_CHANNEL_2_1:
			case MULTI_CHANNEL_3_0:
			case MULTI_CHANNEL_3_1:
			case MULTI_CHANNEL_4_0:
			case MULTI_CHANNEL_4_1:
			case MULTI_CHANNEL_5_0:
			case MULTI_CHANNEL_5_1:
				if (mDeviceServices.spkConfigurationSettings().supportBassManagement()) {
					mFullRangeSpeakersLayout.setVisibility(View.VISIBLE);
					mBassManagementLayout.setVisibility(View.VISIBLE);

					mFullRangeFrontLeftRightEnable.setEnabled(true);
					// Rear full range can be changed only while front full range is checked, the
					// same rule updateFullRangeFrontLeftRightEnableUI keeps.
					mFullRangeRearLeftRightEnable.setEnabled(mFullRangeFrontLeftRightEnable.isChecked());

					// Relies on enum declaration order: configurations declared before
					// MULTI_CHANNEL_4_0 hide the rear checkbox, and MULTI_CHANNEL_4_0 and later
					// ones show it.
					if (mCurrentSpeakerConfiguration.ordinal() < SPEAKER_CONFIGURATION.MULTI_CHANNEL_4_0.ordinal()) {
						mFullRangeRearLeftRightEnable.setVisibility(View.GONE);
					} else {
						mFullRangeRearLeftRightEnable.setVisibility(View.VISIBLE);
					}

					mBassManagementEnable.setEnabled(true);
					// The dependent controls follow the checkbox state here rather than
					// mBassManagementEnabled; the two agree once updateBassManagementEnableUI has
					// run.
					mBassManagementFreqLabel.setEnabled(mBassManagementEnable.isChecked());
					mBassManagementFreq.setEnabled(mBassManagementEnable.isChecked());
					mBassManagementFreqValue.setEnabled(mBassManagementEnable.isChecked());
					mBassManagementSubwooferBoostEnable.setEnabled(mBassManagementEnable.isChecked());
				}
				break;

			default:
				break;
		}

		// A configuration change stops a running test; mIsTestingSpeaker itself is cleared only by
		// the stop callback, the toggle or hide().
		if (mIsTestingSpeaker)
			mDeviceServices.spkSetupSettings().stopSpeakerTest();

		hideBusyProgressBar();
	}

	/**
	 * Maps a configuration to its localized label; UNKNOWN and any unlisted value give null.
	 */
	private String spkConfiguration2String(SPEAKER_CONFIGURATION spkConfig) {
		switch (spkConfig) {
			case HEADPHONES:
				return mContext.getResources().getString(R.string.speaker_configuration_headphones);

			case STEREO_2_0:
				return mContext.getResources().getString(R.string.speaker_configuration_stereo_2_0);

			case MULTI_CHANNEL_2_1:
				return mContext.getResources().getString(R.string.speaker_configuration_multi_channel_2_1);

			case MULTI_CHANNEL_3_0:
				return mContext.getResources().getString(R.string.speaker_configuration_multi_channel_3_0);

			case MULTI_CHANNEL_3_1:
				return mContext.getResources().getString(R.string.speaker_configuration_multi_channel_3_1);

			case MULTI_CHANNEL_4_0:
				return mContext.getResources().getString(R.string.speaker_configuration_multi_channel_4_0);

			case MULTI_CHANNEL_4_1:
				return mContext.getResources().getString(R.string.speaker_configuration_multi_channel_4_1);

			case MULTI_CHANNEL_5_0:
				return mContext.getResources().getString(R.string.speaker_configuration_multi_channel_5_0);

			case MULTI_CHANNEL_5_1:
				return mContext.getResources().getString(R.string.speaker_configuration_multi_channel_5_1);

			default:
				return null;
		}
	}

	/**
	 * Inverse of spkConfiguration2String, comparing against each localized label in turn;
	 * unmatched text gives UNKNOWN. Both methods must cover the same nine values, or a spinner
	 * pick will not map back to its configuration.
	 */
	private SPEAKER_CONFIGURATION string2SpkConfiguration(String spkConfigStr) {
		if (spkConfigStr.equals(mContext.getResources().getString(R.string.speaker_configuration_headphones))) {
			return SPEAKER_CONFIGURATION.HEADPHONES;
		}
		else if (spkConfigStr.equals(mContext.getResources().getString(R.string.speaker_configuration_stereo_2_0))) {
			return SPEAKER_CONFIGURATION.STEREO_2_0;
		}
		else if (spkConfigStr.equals(mContext.getResources().getString(R.string.speaker_configuration_multi_channel_2_1))) {
			return SPEAKER_CONFIGURATION.MULTI_CHANNEL_2_1;
		}
		else if (spkConfigStr.equals(mContext.getResources().getString(R.string.speaker_configuration_multi_channel_3_0))) {
			return SPEAKER_CONFIGURATION.MULTI_CHANNEL_3_0;
		}
		else if (spkConfigStr.equals(mContext.getResources().getString(R.string.speaker_configuration_multi_channel_3_1))) {
			return SPEAKER_CONFIGURATION.MULTI_CHANNEL_3_1;
		}
		else if (spkConfigStr.equals(mContext.getResources().getString(R.string.speaker_configuration_multi_channel_4_0))) {
			return SPEAKER_CONFIGURATION.MULTI_CHANNEL_4_0;
		}
		else if (spkConfigStr.equals(mContext.getResources().getString(R.string.speaker_configuration_multi_channel_4_1))) {
			return SPEAKER_CONFIGURATION.MULTI_CHANNEL_4_1;
		}
		else if (spkConfigStr.equals(mContext.getResources().getString(R.string.speaker_configuration_multi_channel_5_0))) {
			return SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_0;
		}
		else if (spkConfigStr.equals(mContext.getResources().getString(R.string.speaker_configuration_multi_channel_5_1))) {
			return SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1;
		}
		else {
			return SPEAKER_CONFIGURATION.UNKNOWN;
		}
	}

	/**
	 * When the set of supported configurations changes, the spinner items are reloaded, the
	 * current configuration is selected again and the next selection event is ignored.
	 */
	private void updateSpeakerConfigurationChangedUI() {
		initSpkConfigurationSpinnerItems();
		if (mCurrentSpeakerConfiguration != null) {
			// getPosition returns -1 when the drawn configuration is no longer in the supported
			// list; the selection is then left where the adapter put it.
			int position = mSpkConfigurationSpinnerAdapter.getPosition(spkConfiguration2String(mCurrentSpeakerConfiguration));
			if (position >= 0)
				mSpkConfigurationSpinner.setSelection(position, false);
		}
	}

	/**
	 * Logs every report but changes the checkbox only when the value differs; the cache is set
	 * first so mCheckBoxListener sees equal values and sends nothing.
	 */
	private void updateDirectModeEnableUI(boolean currentEnabled) {
		CtUtilityLogger.i(TAG, "UPDATE DIRECT MODE ENABLE RESPONSE: " + currentEnabled);

		if (mDirectModeEnabled != currentEnabled) {
			mDirectModeEnabled = currentEnabled;
			mDirectModeEnable.setChecked(currentEnabled);
		}
	}

	/**
	 * Same cache-then-check pattern as direct mode, so the reported value is not sent back.
	 */
	private void updateSPDIFInDirectEnableUI(boolean currentEnabled) {
		CtUtilityLogger.i(TAG, "UPDATE SPDIF-IN DIRECT ENABLE RESPONSE: " + currentEnabled);

		if (mSPDIFInDirectEnabled != currentEnabled) {
			mSPDIFInDirectEnabled = currentEnabled;
			mSPDIFInDirectEnable.setChecked(currentEnabled);
		}
	}

	/**
	 * When the device reports true after a confirmation, this checks the box again after
	 * onDialogDismissed unchecked it; because the cache is set first, that check sends nothing.
	 */
	private void updatePowerAdapterHighWattageEnableUI(boolean currentEnabled) {
		CtUtilityLogger.i(TAG, "UPDATE POWER ADAPTER HIGH WATTAGE ENABLE RESPONSE: " + currentEnabled);

		if (mPowerAdapterHighWattageEnabled != currentEnabled) {
			mPowerAdapterHighWattageEnabled = currentEnabled;
			mPowerAdapterHighWattageEnable.setChecked(currentEnabled);
		}
	}

	/**
	 * Availability only decides whether the box can be used; its checked state is left to
	 * updatePowerAdapterHighWattageEnableUI.
	 */
	private void updatePowerAdapterHighWattageAvailableUI(boolean isAvailable) {
		CtUtilityLogger.i(TAG, "UPDATE POWER ADAPTER HIGH WATTAGE AVAILABLE RESPONSE: " + isAvailable);

		if (mPowerAdapterHighWattageEnable.isEnabled() != isAvailable) {
			mPowerAdapterHighWattageEnable.setEnabled(isAvailable);
		}
	}

	/**
	 * The rear box is usable exactly while front is checked, so a report of front off also greys
	 * out the rear box.
	 */
	private void updateFullRangeFrontLeftRightEnableUI(boolean currentEnabled) {
		CtUtilityLogger.i(TAG, "UPDATE FULL RANGE FRONT LEFT RIGHT ENABLE RESPONSE: " + currentEnabled);

		if (mFullRangeFrontLeftRightEnabled != currentEnabled) {
			mFullRangeFrontLeftRightEnabled = currentEnabled;
			mFullRangeFrontLeftRightEnable.setChecked(currentEnabled);
			mFullRangeRearLeftRightEnable.setEnabled(mFullRangeFrontLeftRightEnable.isChecked());
		}
	}

	/**
	 * Only the checked state changes; whether the rear box can be used stays with the front report
	 * and the configuration redraw.
	 */
	private void updateFullRangeRearLeftRightEnableUI(boolean currentEnabled) {
		CtUtilityLogger.i(TAG, "UPDATE FULL RANGE REAR LEFT RIGHT ENABLE RESPONSE: " + currentEnabled);

		if (mFullRangeRearLeftRightEnabled != currentEnabled) {
			mFullRangeRearLeftRightEnabled = currentEnabled;
			mFullRangeRearLeftRightEnable.setChecked(currentEnabled);
		}
	}

	/**
	 * Keeps no cache and always re-checks the matching radio button, even when the value has not
	 * changed.
	 */
	private void updateHeadphoneHighGainEnableUI(boolean currentEnabled) {
		CtUtilityLogger.i(TAG, "UPDATE HEADPHONE HIGH GAIN ENABLE RESPONSE: " + currentEnabled);

		// Detach the listener so the update is not sent back to the device
		mHeadphoneHighGainEnableGroup.setOnCheckedChangeListener(null);

		if (currentEnabled) {
			mHeadphoneHighGainEnableGroup.check(R.id.radio_HeadphoneHighGain);
		} else {
			mHeadphoneHighGainEnableGroup.check(R.id.radio_HeadphoneNormalGain);
		}

		mHeadphoneHighGainEnableGroup.setOnCheckedChangeListener(mRadioGroupListener);
	}

	/**
	 * Clears every highlight, then selects the icon of the speaker under test, so at most one is
	 * selected. An unlisted type returns after clearing and leaves the toggle and flag unchanged.
	 */
	private void updateSpeakerTestStartedUI(SpkSetupSettings.SPEAKER_TYPE speakerType) {
		mSpkImageFrontLeft.setSelected(false);
		mSpkImageFrontCenter.setSelected(false);
		mSpkImageFrontRight.setSelected(false);
		mSpkImageRearLeft.setSelected(false);
		mSpkImageRearRight.setSelected(false);
		mSpkImageSubwoofer.setSelected(false);

		switch (speakerType) {
			case FRONT_LEFT:
				mSpkImageFrontLeft.setSelected(true);
				break;
			case CENTER:
				mSpkImageFrontCenter.setSelected(true);
				break;
			case FRONT_RIGHT:
				mSpkImageFrontRight.setSelected(true);
				break;
			case REAR_LEFT:
				mSpkImageRearLeft.setSelected(true);
				break;
			case REAR_RIGHT:
				mSpkImageRearRight.setSelected(true);
				break;
			case SUBWOOFER:
				mSpkImageSubwoofer.setSelected(true);
				break;
			default:
				return;
		}

		// Detach the listener so updating the button does not restart the test
		mSpkTestButton.setOnCheckedChangeListener(null);
		mSpkTestButton.setChecked(true);
		mSpkTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener);

		// Set here as well, so a test started by tapping an icon is also stopped by hide() or by a
		// configuration change.
		mIsTestingSpeaker = true;
	}

	/**
	 * Clears every speaker highlight and unchecks the toggle without letting its listener send a
	 * stop command.
	 */
	private void updateSpeakerTestStoppedUI() {
		mSpkImageFrontLeft.setSelected(false);
		mSpkImageFrontCenter.setSelected(false);
		mSpkImageFrontRight.setSelected(false);
		mSpkImageRearLeft.setSelected(false);
		mSpkImageRearRight.setSelected(false);
		mSpkImageSubwoofer.setSelected(false);

		// Detach the listener so updating the button does not stop the test again
		mSpkTestButton.setOnCheckedChangeListener(null);
		mSpkTestButton.setChecked(false);
		mSpkTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener);

		mIsTestingSpeaker = false;
	}

	/**
	 * From here on, device callbacks only pack their arguments into a Message for
	 * StaticCallbackHandler; the widget work runs later on that handler's looper, in arrival
	 * order.
	 */
	@Override
	public void updateSpeakerConfiguration(SPEAKER_CONFIGURATION spkConfig) {
		Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_CONFIGURATION_CALLBACK, spkConfig);
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updateSpeakerConfigurationChanged() {
		// Carries no payload; the handler's update method reads the supported set again itself.
		sStaticCallbackHandler.sendEmptyMessage(SPEAKER_CONFIGURATION_CHANGED_CALLBACK);
	}

	@Override
	public void updateBassManagementEnable(boolean currentEnabled) {
		// The boolean is boxed into Message.obj and unboxed by the matching cast in
		// StaticCallbackHandler.
		Message msg = Message.obtain(sStaticCallbackHandler, BASS_MANAGEMENT_ENABLE_CALLBACK, currentEnabled);
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updateBassManagementCrossoverFreq(int currentFreq) {
		// The frequency travels in Hz; the conversion to a slider position happens in
		// updateBassManagementCrossoverFreqUI.
		Message msg = Message.obtain(sStaticCallbackHandler, BASS_MANAGEMENT_CROSSOVER_FREQ_CALLBACK, currentFreq);
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updateBassManagementSubwooferBoostEnable(boolean currentEnabled) {
		// Boxed boolean payload, handled by updateBassManagementSubwooferBoostEnableUI.
		Message msg = Message.obtain(sStaticCallbackHandler, BASS_MANAGEMENT_SUBWOOFER_BOOST_ENABLE_CALLBACK, currentEnabled);
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updateDirectModeEnable(boolean currentEnabled) {
		Message msg = Message.obtain(sStaticCallbackHandler, DIRECT_MODE_CALLBACK, currentEnabled);
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updateSPDIFInDirectEnable(boolean currentEnabled) {
		Message msg = Message.obtain(sStaticCallbackHandler, SPDIF_IN_DIRECT_CALLBACK, currentEnabled);
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updatePowerAdapterHighWattageEnable(boolean currentEnabled) {
		// Reports whether the feature is on, unlike the availability callback below, which only
		// decides whether the box can be used.
		Message msg = Message.obtain(sStaticCallbackHandler, POWER_ADAPTER_HIGH_WATTAGE_STATUS_CALLBACK, currentEnabled);
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updatePowerAdapterHighWattageAvailable(boolean isAvailable) {
		Message msg = Message.obtain(sStaticCallbackHandler, POWER_ADAPTER_HIGH_WATTAGE_AVAILABILITY_CALLBACK, isAvailable);
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updateFullRangeFrontLeftRightEnable(boolean currentEnabled) {
		Message msg = Message.obtain(sStaticCallbackHandler, FULL_RANGE_FRONT_LEFT_RIGHT_CALLBACK, currentEnabled);
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updateFullRangeRearLeftRightEnable(boolean currentEnabled) {
		Message msg = Message.obtain(sStaticCallbackHandler, FULL_RANGE_REAR_LEFT_RIGHT_CALLBACK, currentEnabled);
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updateHeadphoneHighGainEnable(boolean currentEnabled) {
		Message msg = Message.obtain(sStaticCallbackHandler, HEADPHONE_HIGH_GAIN_CALLBACK, currentEnabled);
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updateSpeakerTestStarted(SpkSetupSettings.SPEAKER_TYPE speakerType) {
		// The speaker type rides in Message.obj so the handler can highlight the matching icon.
		Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_TEST_STARTED_CALLBACK, speakerType);
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updateSpeakerTestStopped() {
		// Carries no payload; every highlight is cleared whichever speaker was playing.
		sStaticCallbackHandler.sendEmptyMessage(SPEAKER_TEST_STOPPED_CALLBACK);
	}

	/**
	 * Multi-speaker test starts change nothing on this screen; the icons, toggle and flag keep
	 * their state.
	 */
	@Override
	public void updateMultiSpeakerTestStarted(ArrayList<SpkSetupSettings.SPEAKER_TYPE> speakerTypes) {
		// Parameter not used.
	}
}
