/*
 * Runs the main device screen: it shows the connected device's name and image, a paged grid of
 * feature tiles built from the feature adapter's bitmask, a sliding master volume and mute drawer,
 * and a Retry button with a one-time guide overlay for when the device link cannot be opened.
 * Device, battery, volume and mute callbacks are posted as Messages to static Handlers that hold
 * the activity weakly, and the UI is updated from their handleMessage. onCreate builds the views,
 * handlers and listeners. onResume registers the listeners, starts a 3-second busy timeout and
 * posts a delayed DeviceReady event. handleDeviceReady opens the link, requests control and
 * initialises the volume widgets. onPause releases control, removes the listeners and resets the
 * feature list, so every resume starts the sequence again.
 */
package com.fennolor.central.mobile;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.AppServices;
import com.fennolor.central.BottomBarTab;
import com.fennolor.central.DeviceImageManager;
import com.fennolor.central.MainFeatureItem;
import com.fennolor.central.MainFeatureItemAdapter;
import com.fennolor.central.R;
import com.fennolor.central.SCDevice;
import com.fennolor.central.device.BatteryMonitor;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.MasterVolumeMute;
import com.fennolor.central.widget.MultiDirectionSlidingDrawer;
import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityMath;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.util.PackageManagerWrapper;

/**
 * Extends FragmentActivity so the ViewPager can use the support FragmentManager for its
 * FragmentMainPage pages.
 */
public class DeviceMainActivity extends FragmentActivity {

	private static final String TAG = "DeviceMainActivity";

	// Fragment Definitions

	private static final float MIN_SCREEN_SIZE_BIG_LAYOUT = 4.0f;
	/**
	 * Set by initFragmentLayoutParams to 6 on physical screens of at least
	 * MIN_SCREEN_SIZE_BIG_LAYOUT and to 4 otherwise; updateItemView divides the item count by it,
	 * so 9 items at 4 per page gives ceil(2.25) = 3 pages.
	 */
	private static int sMaxItemsPerFragment = 4;

	/**
	 * Taken from AppServices after AppServices.init in onCreate; holds the active and connected
	 * device, the link state and the control flags.
	 */
	private DeviceServices mDeviceServices;
	private DeviceServices.Listener mDeviceServicesListener = null;
	private BatteryMonitor.Listener mBatteryControlListener = null;

	private DeviceImageManager mDeviceImageManager;

	/**
	 * Shared singleton that supplies the item count, each item's bit and the combined mask from
	 * which the pages are built.
	 */
	private MainFeatureItemAdapter mMainFeatureItemAdapter = null;
	private MainFeatureItemAdapter.Listener mMainFeatureItemAdapterListener = null;
	/**
	 * Mask last applied by updateItemView; it starts at 0, so the first non-zero mask from the
	 * adapter always triggers a rebuild, and an unchanged mask skips the rebuild entirely.
	 */
	private int mItemMask = 0;

	private DeviceImageManager.DeviceImageManagerCallback m_deviceImageManagerCallback = null;

	/**
	 * Drawable shown by refreshDeviceImage; filled either by getImage's return value or later by
	 * the image-loaded callback.
	 */
	private Drawable m_deviceImageDrawable = null;

	// Main UI Items

	private BottomBarController mBottomBarController;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator = null;
	/**
	 * Pages in position order; MyAdapter.getItem fills it lazily and updateItemView empties it,
	 * and updateBatteryInfo pushes the battery icon to every entry.
	 */
	private ArrayList<FragmentMainPage> mPageFragments = new ArrayList<FragmentMainPage>();
	private FragmentStatePagerAdapter mAdapter;
	private FragmentMainPage.Listener mFragmentListener;
	private ViewPager.OnPageChangeListener mPagerListener;
	/**
	 * Number of pages that MyAdapter.getCount reports; it stays 0 until updateItemView runs, so
	 * the pager asks for no pages while mFragmentMask is still null.
	 */
	private int mFragmentsCount = 0;
	/**
	 * OR of the item bits shown on each page; its length always equals mFragmentsCount, and
	 * MyAdapter.getItem indexes it by page position.
	 */
	private int[] mFragmentMask;
	/**
	 * Page the user last selected; updateItemView resets it to 0, and updateBatteryInfo only
	 * proceeds while it is a valid index into mPageFragments.
	 */
	private int mCurrentFragmentIdx = 0;
	/**
	 * Physical screen size from initFragmentLayoutParams; it chooses the tile count per page and,
	 * in showSpeakerProfile, the big-layout selection screen.
	 */
	private double mScreenSize = 0;

	/**
	 * After this many user retries, handleRFCommConnectFailure shows the long "max retry" message
	 * instead of the short connection-failure message.
	 */
	private static final int MAX_CONNECTION_RETRY_COUNT = 3;
	/**
	 * Number of Retry taps since the last success; handleDeviceReady (once the link opens),
	 * handleDeviceConnected and handleDeviceDisconnected reset it to 0.
	 */
	private int mConnectionRetryCount = 0;
	/**
	 * Number of 3-second busy checks that found no active device; onResume and
	 * retryRFCommConnection reset it, and at 5 the wait is treated as a failure.
	 */
	private int mConnectionRetryCheckCount = 0;

	private View mDevicePanel = null;
	private TextView mDeviceName = null;
	private ImageView mDeviceImage = null;

	private ProgressBar mProgressBusy = null;
	/**
	 * True from onResume until onPause; onWindowFocusChanged and the retry thread use it to decide
	 * whether to run onResume again.
	 */
	private boolean mIsOnResume = false;

	/**
	 * Result of connectDevice in handleDeviceReady; it is cleared on pause, disconnect and
	 * failure, and it gates the feature grid, the volume drawer and the debounced feature updates.
	 */
	private boolean mIsRFCommOpen = false;
	/**
	 * Set from the launch extras, from the service flag in onResume or by a ControlRevoke event;
	 * while set, onResume shows Retry instead of posting DeviceReady.
	 */
	private boolean mIsControlRevoked = false;
	private Button mRetryButton = null;
	private Button mRetryButtonHelpGuide;
	private ImageView mAppGuideClose;
	private RelativeLayout mAppGuide;
	private TextView mAppGuideDescription;
	private ImageView mDeviceDim = null;
	private View.OnClickListener mClickListener;

	private MasterVolumeMute mMasterVolumeMute = null;
	private MasterVolumeMute.Listener mMasterVolumeMuteListener = null;

	private MultiDirectionSlidingDrawer mMDSDrawer;
	private ThumbSeekBar mSBXSeekbarSpeakerVolume;
	private ToggleButton mSpkButton;
	/**
	 * The static handlers are replaced in every onCreate, so queued messages reach the newest
	 * activity instance, and their weak references let a finished activity be collected.
	 */
	private static StaticMasterVolumeHandler sStaticMasterVolumeHandler;
	private static StaticMasterMuteInitHandler sStaticMasterMuteInitHandler;
	private static StaticBatteryMonitorHandler sStaticBatteryMonitorHandler;
	private View mBlockView;
	/**
	 * Volume lock state: mFinalProgress is the level the user last set, and mLockUpdate keeps the
	 * seek bar on that level until the device reports the same value back.
	 */
	private int mProgressLevel = 0;
	private int mFinalProgress = 0;
	private boolean mLockUpdate = false;
	/**
	 * Device address saved in onPause; onResume compares it with the active device and resets
	 * master volume and mute when the device has changed.
	 */
	private String mLastUsedDeviceAddress = null;

	/**
	 * MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR is also the what of the delayed DeviceReady message on
	 * sDeviceEventHandler, which dispatches on msg.obj; the shared code is what lets onPause
	 * remove that pending message.
	 */
	private static final int MSG_SHOW_PROGRESS_BAR = 0;
	private static final int MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR = 1;
	private static final int MSG_REFRESH_DEVICE_IMAGE = 2;
	private static final int MSG_UPDATE_FEATURE_EXPOSED = 5;
	private static final int MSG_NOTIFY_RETRY_SHOWN = 6;
	private static final int MSG_NOTIFY_RETRY_HIDEN = 7;

	/**
	 * 500 ms delay for the retry notifications and the delayed DeviceReady, the busy timeout for
	 * MSG_SHOW_PROGRESS_BAR, and half of the 1000 ms feature-rebuild delay.
	 */
	private static final int RETRY_UI_MSG_DELAY = 500;

	private static StaticHandler sAppHandler;
	private static StaticDeviceEventHandler sDeviceEventHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CtUtilityLogger.i(TAG, "onCreate");

		this.setContentView(R.layout.device_main_view_mobile);

		// Collects every listed permission this package does not hold and asks for them in a
		// single request with code 10; the ACCESS_COARSE_LOCATION check appears twice in the list.
		List<String> permissions = new ArrayList<String>();
		PackageManagerWrapper pm = new PackageManagerWrapper(this);

		if (!pm.hasPermission("android.permission.BLUETOOTH"))
			permissions.add("android.permission.BLUETOOTH");

		if (!pm.hasPermission("android.permission.BLUETOOTH_ADMIN"))
			permissions.add("android.permission.BLUETOOTH_ADMIN");

		if (!pm.hasPermission("android.permission.READ_EXTERNAL_STORAGE"))
			permissions.add("android.permission.READ_EXTERNAL_STORAGE");

		if (!pm.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
			permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");

		if (!pm.hasPermission("android.permission.ACCESS_NETWORK_STATE"))
			permissions.add("android.permission.ACCESS_NETWORK_STATE");

		if (!pm.hasPermission("android.permission.ACCESS_WIFI_STATE"))
			permissions.add("android.permission.ACCESS_WIFI_STATE");

		if (!pm.hasPermission("android.permission.INTERNET"))
			permissions.add("android.permission.INTERNET");

		if (!pm.hasPermission("android.permission.MODIFY_AUDIO_SETTINGS"))
			permissions.add("android.permission.MODIFY_AUDIO_SETTINGS");

		if (!pm.hasPermission("android.permission.READ_PHONE_STATE"))
			permissions.add("android.permission.READ_PHONE_STATE");

		if (!pm.hasPermission("android.permission.RECEIVE_BOOT_COMPLETED"))
			permissions.add("android.permission.RECEIVE_BOOT_COMPLETED");

		if (!pm.hasPermission("android.permission.ACCESS_COARSE_LOCATION"))
			permissions.add("android.permission.ACCESS_COARSE_LOCATION");

		if (!pm.hasPermission("android.permission.WAKE_LOCK"))
			permissions.add("android.permission.WAKE_LOCK");

		if (!pm.hasPermission("android.permission.VIBRATE"))
			permissions.add("android.permission.VIBRATE");

		if (!pm.hasPermission("android.permission.GET_TASKS"))
			permissions.add("android.permission.GET_TASKS");

		if (!pm.hasPermission("android.permission.ACCESS_COARSE_LOCATION"))
			permissions.add("android.permission.ACCESS_COARSE_LOCATION");

		if (!permissions.isEmpty()) {
			// Converts the Object[] returned by toArray into the String[] that requestPermissions
			// needs.
			String[] permissionArray = Arrays.copyOf(permissions.toArray(),
					permissions.size(), String[].class);
			ActivityCompat.requestPermissions(this, permissionArray, 10);
		}

		// Asks the user through the system screen for this package's write-settings access
		// whenever it is not granted; releases before API 23 grant it at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
			Intent intent = new Intent(
					Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + this.getPackageName()));
			this.startActivityForResult(intent, 200);
		}

		// Stays false until onResume sets it, so a focus change before then also runs onResume
		// through onWindowFocusChanged.
		mIsOnResume = false;

		// Bottom bar

		mBottomBarController = new BottomBarController(this);
		// Selects the devices tab in the shared bottom bar; back-key handling is later delegated
		// to this controller.
		mBottomBarController.initView(BottomBarTab.devices);

		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

		// Device Panel

		mDevicePanel = findViewById(R.id.devicePanel);
		mDeviceName = (TextView) mDevicePanel.findViewById(R.id.deviceName);
		mDeviceImage = (ImageView) mDevicePanel.findViewById(R.id.deviceImage);

		mProgressBusy = (ProgressBar) findViewById(R.id.progress_busy);

		mRetryButton = (Button) findViewById(R.id.connect_to_rfcomm);
		mDeviceDim = (ImageView) findViewById(R.id.deviceScreenDim);
		mRetryButtonHelpGuide = (Button) findViewById(R.id.btn_retry_rfcomm);
		mAppGuideClose = (ImageView) findViewById(R.id.guide_cross);
		mAppGuide = (RelativeLayout) findViewById(R.id.app_guide);
		mAppGuideDescription = (TextView) findViewById(R.id.guide_description);

		// Fragment Layout
		initFragmentLayoutParams();

		// AppServices is initialised before deviceServices() is read below and before any handler
		// posts to it.
		AppServices.instance().init(getApplicationContext());

		// The handlers are created before onResume registers the listeners that post to them.
		sAppHandler = new StaticHandler(DeviceMainActivity.this);
		sDeviceEventHandler = new StaticDeviceEventHandler(DeviceMainActivity.this);
		sStaticMasterMuteInitHandler = new StaticMasterMuteInitHandler(
				DeviceMainActivity.this);

		sStaticBatteryMonitorHandler = new StaticBatteryMonitorHandler(
				DeviceMainActivity.this);

		sStaticMasterVolumeHandler = new StaticMasterVolumeHandler(
				DeviceMainActivity.this);

		mDeviceServices = AppServices.instance().deviceServices();

		mDeviceImageManager = DeviceImageManager
				.instance(DeviceMainActivity.this);

		// Create Adapter
		mAdapter = new MyAdapter(getSupportFragmentManager());

		// Initialize Fragment Callbacks
		mFragmentListener = new FragmentMainPage.Listener() {
			// Dispatches a tapped tile by its single-bit mask; for speaker and microphone, more
			// than one profile opens the profile chooser and a single profile (for example
			// getNumSpkProfiles() == 1) opens the settings page directly, while an unknown mask
			// does nothing.
			@Override
			public void onItemSelected(int fragmentIdx, int position,
					int itemMask) {
				CtUtilityLogger.i(TAG, "onItemSelected - " + itemMask);

				// Each feature item is a single bit.
				switch (itemMask) {
				// Mixer
				case MainFeatureItem.ITEM_MASK_MIXER:
					showMixer();
					break;

				// Speaker
				case MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE:

					if (mDeviceServices.profileSettings().getNumSpkProfiles() > 1) {
						showSpeakerProfile();
					} else {
						showSpeakerSettings();
					}
					break;

				case MainFeatureItem.ITEM_MASK_SPEAKER_SETUP:
					showSpeakerSetup();
					break;

				case MainFeatureItem.ITEM_MASK_SPEAKER_CONFIGURATION:
					showSpeakerConfiguration();
					break;

				case MainFeatureItem.ITEM_MASK_SCOUT_MODE:
					showScoutMode();
					break;

				// Battery
				case MainFeatureItem.ITEM_MASK_BATTERY:
					showBattery();
					break;

				// User Profiles
				case MainFeatureItem.ITEM_MASK_USER_PROFILE:
					showUserProfile();
					break;

				// Remote
				case MainFeatureItem.ITEM_MASK_REMOTE:
					showRemote();
					break;

				// Microphone
				case MainFeatureItem.ITEM_MASK_MIC_PROFILE:
					if (mDeviceServices.profileSettings().getNumMicProfiles() > 1) {
						showMicrophoneProfile();
					} else {
						showMicrophoneSettings();
					}
					break;

				// Settings
				case MainFeatureItem.ITEM_MASK_SETTING:
					showSettings();
					break;

				// Bluetooth
				case MainFeatureItem.ITEM_MASK_BLUETOOTH:
					showBluetooth();
					break;

				case MainFeatureItem.ITEM_MASK_CINEMATIC:
					showCinematic();
					break;

				default:
					break;
				}
			}
		};

		// Only records the selected page index; the scroll callbacks just log, and the listener is
		// attached through the indicator after setViewPager.
		mPagerListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mCurrentFragmentIdx = position;
				CtUtilityLogger.v(TAG,
						"onPageSelected:" + position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				CtUtilityLogger.v(TAG, "onPageScrolled:"
						+ position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				CtUtilityLogger.v(TAG,
						"onPageScrollStateChanged:" + state);
			}
		};

		// Instant Callback

		mDeviceServicesListener = new DeviceServices.Listener() {
			// Device events may be raised outside this activity's handler, so each one is posted
			// with the event as msg.obj and a default what of 0; StaticDeviceEventHandler switches
			// on the object.
			@Override
			public void eventCallback(DeviceEvent deviceEvent) {
				CtUtilityLogger.i(TAG, "eventCallback - "
						+ deviceEvent);

				// posted into event handler
				Message msg = sDeviceEventHandler.obtainMessage();
				msg.obj = deviceEvent;
				sDeviceEventHandler.sendMessage(msg);

			}
		};

		// The three battery values are bundled into one BatteryInfo, because a Message carries a
		// single object.
		mBatteryControlListener = new BatteryMonitor.Listener() {
			@Override
			public void updateBatteryInfo(int lvl, boolean isLowBattery,
					boolean isCharging) {
				Message msg = sStaticBatteryMonitorHandler.obtainMessage();
				msg.obj = new BatteryInfo(lvl, isLowBattery, isCharging);
				sStaticBatteryMonitorHandler.sendMessage(msg);
			}
		};

		mMainFeatureItemAdapter = MainFeatureItemAdapter.instance();
		mMainFeatureItemAdapter.init();

		// Each mask change shows the busy bar for 500 ms and queues a rebuild after 1000 ms; the
		// handler skips a rebuild while another is still queued, so a burst of updates causes a
		// single rebuild after the last one arrives.
		mMainFeatureItemAdapterListener = new MainFeatureItemAdapter.Listener() {
			@Override
			public void itemMaskUpdate(int newItemsMask) {
				if (mIsRFCommOpen && !mIsControlRevoked) {
					sAppHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_BAR);
					sAppHandler.sendEmptyMessageDelayed(MSG_UPDATE_FEATURE_EXPOSED,
							RETRY_UI_MSG_DELAY * 2);
				}

				// query battery status whenever the battery item is present
				if ((newItemsMask & MainFeatureItem.ITEM_MASK_BATTERY) == MainFeatureItem.ITEM_MASK_BATTERY) {
					// The battery status is queried whenever the new mask contains the battery
					// bit, even while the link is closed or control is revoked.
					mDeviceServices.batteryMonitor().getBatteryStatus();
				}
			}
		};

		// Both guide buttons close the overlay and store the "Hide App Guide Reset" preference, so
		// the guide is never shown again; only the guide's Retry button also starts a retry.
		mClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.btn_retry_rfcomm:
					closeAppGuideDisplay(true);
					break;
				case R.id.guide_cross:
					closeAppGuideDisplay(false);
					break;
				default:
					break;
				}
			}
		};

		// Device Image Loaded Callback

		m_deviceImageManagerCallback = new DeviceImageManager.DeviceImageManagerCallback() {
			// Stores the loaded image and shows it 500 ms later through sAppHandler, so the
			// ImageView is set from the handler's message loop.
			@Override
			public void onImageLoaded(Drawable drawableImage, String imageKey) {
				m_deviceImageDrawable = drawableImage;
				sAppHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_IMAGE,
						500);
			}
		};

		mMasterVolumeMute = new MasterVolumeMute(mDeviceServices);

		// The volume level travels as Message.what and the mute flag as 1 or 0, so neither message
		// allocates an object.
		mMasterVolumeMuteListener = new MasterVolumeMute.Listener() {
			@Override
			public void progressBarLevelUpdate(int lvl) {
				sStaticMasterVolumeHandler.sendEmptyMessage(lvl);
			}

			@Override
			public void masterMuteUpdate(boolean mute) {
				int m = (mute == true) ? 1 : 0;
				sStaticMasterMuteInitHandler.sendEmptyMessage(m);
			}
		};

		// Set Listeners

		mPager.setAdapter(mAdapter);

		// The indicator draws one dot per page, which MyAdapter.getCount supplies.
		mIndicator.setViewPager(mPager);

		mIndicator.setOnPageChangeListener(mPagerListener);

		// Wires the sliding drawer, the blocking overlay and the seek bar before any device state
		// is shown.
		initVolumeViews();

		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				retryRFCommConnection();
			}
		});
		mRetryButtonHelpGuide.setOnClickListener(mClickListener);
		mAppGuideClose.setOnClickListener(mClickListener);

		// Runs last, so a CONTROL_REVOKED launch state is already set on both the activity and the
		// service when onResume first reads them.
		checkControlRevokedState();
	}

	/**
	 * Called on the battery handler's message; it rescales lvl from the monitor's min..max range
	 * into the 0..9 icon steps and updates every page, and it does nothing while there are no
	 * pages.
	 */
	public void updateBatteryInfo(int lvl, boolean isLowBattery,
			boolean isCharging) {
		if (mCurrentFragmentIdx >= 0
				&& mCurrentFragmentIdx < mPageFragments.size()) {
			int newlvl = CtUtilityMath.getValueInRange(lvl,
					mDeviceServices.batteryMonitor().batteryMinLevel(),
					mDeviceServices.batteryMonitor().batteryMaxLevel(), 0, 9);

			for (FragmentMainPage page : mPageFragments)
				page.updateBatteryIcon(newlvl, isCharging);

		}
	}

	/**
	 * Without extras it clears the service's revoked flag; a STATE extra equal to CONTROL_REVOKED,
	 * ignoring case, sets both flags; any other value changes nothing.
	 */
	private void checkControlRevokedState() {
		// Get extra
		Bundle extras = getIntent().getExtras();

		if (extras == null) {
			mDeviceServices.setControlRevoked(false);
			return;
		}

		String state = extras.getString("STATE");

		if (state != null) {
			if (state.equalsIgnoreCase("CONTROL_REVOKED")) {
				mIsControlRevoked = true;
				mDeviceServices.setControlRevoked(true);
				CtUtilityLogger.i(TAG, "Setting CONTROL REVOKED: "
						+ mIsControlRevoked);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		CtUtilityLogger.v(TAG, "onResume()");
		super.onResume();

		/* Check for Control revoked */
		if (mDeviceServices.isControlRevoked()) {
			// The service flag is copied into the local flag and cleared, so a single revoke is
			// handled once per resume.
			mIsControlRevoked = true;
			mDeviceServices.setControlRevoked(false);
		}

		mIsOnResume = true;

		// Starts a fresh 3-second timeout chain; checkAndHideBusyProgressBar decides on each
		// expiry whether to keep waiting.
		mConnectionRetryCheckCount = 0;
		hideRetryButton();
		showBusyProgressBar(3000L);

		// These three listeners are added here and removed in onPause, so callbacks only arrive
		// while the screen is resumed.
		mMainFeatureItemAdapter.addListener(mMainFeatureItemAdapterListener);
		mDeviceServices.addListener(mDeviceServicesListener);
		mMasterVolumeMute.addListener(mMasterVolumeMuteListener);

		mDeviceServices.retryQueryDeviceFeatures();

		// With an active device, a revoked state shows Retry at once, while the normal path posts
		// DeviceReady after 500 ms; without one, updateUI shows the default panel and menu.
		if (mDeviceServices.getActiveDevice() != null) {
			CtUtilityLogger.d(TAG, "active device present");

			/*
			 * check for previous device address of used device, if between them
			 * is different then reset master mute and master volume
			 */
			if ((mLastUsedDeviceAddress != null)
					&& !(mLastUsedDeviceAddress.equals(mDeviceServices
							.getActiveDevice().deviceAddress()))) {
				// Runs only when a previous device address exists and differs from the active one,
				// so a first resume keeps the current volume and mute values.
				resetMasterVolumeMute();
			}

			if (mIsControlRevoked) {
				updateUI();
				updateVolumeWidgetUI();
				handleControlPermissionRevoke();
			} else {
				/*
				 * post the device ready event with a delay
				 */
				Message msg = Message
						.obtain(
								sDeviceEventHandler,
								MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR,
								DeviceEvent.eDeviceEvent_DeviceReady);
				// This message is removed in onPause, so leaving within 500 ms never runs
				// handleDeviceReady against the reset feature list.
				sDeviceEventHandler.sendMessageDelayed(msg, RETRY_UI_MSG_DELAY);
			}
		} else {
			CtUtilityLogger.d(TAG, "active device absent");
			updateUI();
		}
	}

	/**
	 * Removing any pending check first keeps at most one timeout armed, so calling it again
	 * restarts the timeout from now.
	 */
	private void showBusyProgressBar(long timeout) {
		sAppHandler.removeMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR);
		mProgressBusy.setVisibility(View.VISIBLE);
		sAppHandler.sendEmptyMessageDelayed(
				MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR, timeout);
	}

	/**
	 * Also cancels the pending check, so a hidden bar never later triggers the failure path.
	 */
	private void hideBusyProgressBar() {
		sAppHandler.removeMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR);
		mProgressBusy.setVisibility(View.GONE);
	}

	/**
	 * On each expiry: no active device while the current device is supported counts one more
	 * check, and the bar is re-armed until the fifth; an active device or an unsupported device
	 * hides the bar.
	 */
	private void checkAndHideBusyProgressBar() {
		CtUtilityLogger.d(TAG, "checkAndHideBusyProgressBar()");

		if ((mDeviceServices.getActiveDevice() == null)
				&& (mDeviceServices.isCurrentDeviceSupported())) {
			CtUtilityLogger.d(TAG, "Incrementing mConnectionRetryCheckCount - "
					+ mConnectionRetryCheckCount);

			mConnectionRetryCheckCount++;

			// Example: the checks at 3, 6, 9 and 12 s raise the count to 4 and re-arm; the one at
			// 15 s reaches 5 and calls handleRFCommConnectFailure.
			if (mConnectionRetryCheckCount >= 5) {
				handleRFCommConnectFailure();
			} else {
				showBusyProgressBar(3000L);
			}
		} else {
			hideBusyProgressBar();
		}
	}

	/**
	 * Shows Retry over a dimmed screen; 500 ms later MSG_NOTIFY_RETRY_SHOWN may open the app
	 * guide.
	 */
	private void showRetryButton() {
		CtUtilityLogger.d(TAG, "showRetryButton()");

		mRetryButton.setEnabled(true);
		mRetryButton.setVisibility(View.VISIBLE);
		mDeviceDim.setVisibility(View.VISIBLE);
		sAppHandler.sendEmptyMessageDelayed(MSG_NOTIFY_RETRY_SHOWN,
				RETRY_UI_MSG_DELAY);
	}

	/**
	 * MSG_NOTIFY_RETRY_HIDEN later hides the guide; because the handler acts only when neither
	 * notification is still queued, only the last of a quick show and hide pair takes effect.
	 */
	private void hideRetryButton() {
		CtUtilityLogger.d(TAG, "hideRetryButton()");

		mRetryButton.setVisibility(View.GONE);
		mDeviceDim.setVisibility(View.INVISIBLE);
		sAppHandler.sendEmptyMessageDelayed(MSG_NOTIFY_RETRY_HIDEN,
				RETRY_UI_MSG_DELAY);
	}

	@Override
	protected void onPause() {
		super.onPause();

		mIsOnResume = false;
		// onResume's delayed DeviceReady and a pending page rebuild would run on the reset feature list
		sDeviceEventHandler.removeMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR);
		sAppHandler.removeMessages(MSG_UPDATE_FEATURE_EXPOSED);

		// The address is saved before control is released, so onResume can detect a device change.
		if (mDeviceServices.getActiveDevice() != null) {
			mLastUsedDeviceAddress = mDeviceServices.getActiveDevice()
					.deviceAddress();

			mDeviceServices.releaseControl();
			mDeviceServices.unRegisterClientForDeviceCallback(this);
			mIsRFCommOpen = false;
		}

		mMasterVolumeMute.removeListener(mMasterVolumeMuteListener);
		mMainFeatureItemAdapter
				.removeListener(mMainFeatureItemAdapterListener);

		mDeviceServices.batteryMonitor().removeListener(mBatteryControlListener);

		mDeviceServices.removeListener(mDeviceServicesListener);

		// The list is reset after the adapter listener has been removed, so the reset does not
		// schedule a page rebuild on this activity.
		mMainFeatureItemAdapter.resetFeatureList();
	}

	@Override
	protected void onDestroy() {
		CtUtilityLogger.v(TAG, "onDestroy()");

		super.onDestroy();

		// Removed here as well as in onPause; uninit then shuts down the shared feature adapter.
		mMasterVolumeMute.removeListener(mMasterVolumeMuteListener);
		mMainFeatureItemAdapter.uninit();
		// The process is killed at once when no device is active, so the cleanup lines below run
		// only while a device is still active. A configuration change recreates the activity instead.
		if (!isChangingConfigurations())
			exitProcessIfNotRequired();

		// Remove cross bind services in case the activity is finishing
		if (this.isFinishing())
			AppServices.instance().cleanupListeners();

		// Release and unbind various items
		if (mPager != null) {
			mPager.removeAllViews();
		}

		// Releases the references held by the view tree under the root layout once the activity is
		// gone.
		CtUtilityView.unbindReferences(this.findViewById(R.id.layout_root));
	}

	/**
	 * Ends the whole process when there is no active device; with an active device it only logs.
	 */
	void exitProcessIfNotRequired() {
		if (mDeviceServices.getActiveDevice() != null) {
			CtUtilityLogger.v(TAG,
					"Kill Switch - Not killing process - has active device");
		} else {
			CtUtilityLogger
					.v(TAG,
							"Kill Switch - Killing process - rfcomm not connected");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * The device panel follows the connected device, while the feature grid needs both an active
	 * device and an open link; otherwise the default menu replaces it and the volume state is
	 * reset.
	 */
	void updateUI() {
		SCDevice device = mDeviceServices.getConnectedDevice();

		if (device != null) {
			String deviceName = device.displayName();
			String broadcastName = device.deviceBroadcastName();
			DeviceImageManager.ImageType imageType = DeviceImageManager.ImageType.Mobile;

			CtUtilityLogger.i(TAG, "updateDeviceImage()");

			// getImage may return a drawable at once; refreshDeviceImage ignores null, and the
			// callback can deliver the image later.
			m_deviceImageDrawable = mDeviceImageManager.getImage(broadcastName,
					imageType, m_deviceImageManagerCallback);

			// Update device name text view
			mDeviceName.setText(deviceName);

			refreshDeviceImage();
		} else {
			showNoDevicePanel();
		}

		// Force checking all active items if connected

		if ((mDeviceServices.getActiveDevice() != null) && mIsRFCommOpen) {
			// Asks the adapter to check every feature before the grid is rebuilt from its current
			// mask.
			mMainFeatureItemAdapter.initFeatureListCheck();

			updateItemView();
		} else {
			showDefaultFeatureMenu();
		}
	}

	/**
	 * Synchronized because it rebuilds shared page state; it does nothing while the adapter's mask
	 * equals mItemMask.
	 */
	private synchronized void updateItemView() {
		int currItemMask = mMainFeatureItemAdapter.getAllItemMask();

		if (mItemMask != currItemMask) {
			mItemMask = currItemMask;

			int numItems = mMainFeatureItemAdapter.getNumItems();
			// Example: 6 items at 4 per page give ceil(1.5) = 2 pages; 0 items give 0 pages and an
			// empty mask array.
			int maxNumFragments = (int) Math
					.ceil((double) numItems / sMaxItemsPerFragment);

			CtUtilityLogger.i(TAG, "updateItemView() - numFragments:"
					+ maxNumFragments + " numItems:" + numItems);

			// A new page count allocates a new mask array; the same count reuses the array, zeroed
			// first so old bits are not ORed into the new masks.
			if (mFragmentsCount != maxNumFragments) {
				mFragmentsCount = maxNumFragments;
				mFragmentMask = new int[mFragmentsCount];
			} else {
				for (int currentFragmentIdx = 0; currentFragmentIdx < mFragmentsCount; currentFragmentIdx++) {
					mFragmentMask[currentFragmentIdx] = 0;
				}
			}

			int currentFragmentIdx = 0;

			// Items are grouped in order: the page index advances after every
			// sMaxItemsPerFragment-th item, so with 4 per page items 0 to 3 go to page 0 and items
			// 4 and 5 to page 1.
			for (int itemIndex = 0; itemIndex < numItems; itemIndex++) {
				mFragmentMask[currentFragmentIdx] |= mMainFeatureItemAdapter
						.getItemMask(itemIndex);

				if ((itemIndex + 1) % sMaxItemsPerFragment == 0)
					currentFragmentIdx++;
			}

			// The old pages are detached from the tap listener before they are dropped, so a stale
			// page cannot open a screen.
			while (mPageFragments.size() > 0) {
				mPageFragments.remove(0).setListener(null);
			}

			CtUtilityLogger.d(TAG, "Reset mCurrentFragmentIdx");

			mCurrentFragmentIdx = 0;

			// A new adapter makes the pager request every page again, and getItem recreates them
			// from the new masks.
			mAdapter = new MyAdapter(getSupportFragmentManager());
			mPager.setAdapter(mAdapter);
			// Keeps all pages alive (count minus one off-screen pages), so every page can receive
			// battery icon updates; 0 pages give a limit of 0.
			mPager.setOffscreenPageLimit(maxNumFragments > 0 ? maxNumFragments - 1
					: 0);
			mAdapter.notifyDataSetChanged();
			mIndicator.invalidate();
		}
	}

	/**
	 * A null drawable leaves the image currently shown.
	 */
	void refreshDeviceImage() {
		if (m_deviceImageDrawable != null) {
			mDeviceImage.setImageDrawable(m_deviceImageDrawable);
		}
	}

	/**
	 * Forces a reload when any page has not yet created its main view; because getItemPosition
	 * returns POSITION_NONE, the reload rebuilds every page.
	 */
	void reloadMainFragmentCheck() {
		for (int i = 0; i < mPageFragments.size(); i++) {
			if (mPageFragments.get(i).isMainViewCreated() == false) {
				CtUtilityLogger.d(TAG,
						"reloadMainFragmentCheck() - force reload");
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	// Navigate to Screen Activity

	private void showSpeakerProfile() {
		// Exactly three profiles always open Selection2; otherwise a screen of at least 4.0 opens
		// Selection3 and a smaller one opens Selection. Example: 4 profiles on a 5.0 screen opens
		// Selection3.
		Intent intent = (mDeviceServices.profileSettings().getNumSpkProfiles() == 3) ? new Intent(
				DeviceMainActivity.this, SpkProfileSelection2Activity.class)
				: (mScreenSize >= MIN_SCREEN_SIZE_BIG_LAYOUT) ? new Intent(
						DeviceMainActivity.this,
						SpkProfileSelection3Activity.class) : new Intent(
						DeviceMainActivity.this,
						SpkProfileSelectionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void showSpeakerSettings() {
		Intent intent = new Intent(DeviceMainActivity.this,
				SpkSettingsPageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void showNoDevicePanel() {
		// Replaces the device panel with the phone image and the mobile-device label, and stops
		// the busy bar because no device is expected.
		CtUtilityLogger.v(TAG, "showNoDevicePanel()");
		hideBusyProgressBar();
		m_deviceImageDrawable = getResources().getDrawable(
				R.drawable.device_image_phone);
		mDeviceName
				.setText(getResources().getString(R.string.mobile_device));
		refreshDeviceImage();
	}

	private void showDefaultFeatureMenu() {
		// Empties the feature list, rebuilds the pages from it and resets master volume and mute;
		// updateVolumeWidgetUI then hides the drawer because the link is closed.
		mMainFeatureItemAdapter.resetFeatureList();
		updateItemView();
		resetMasterVolumeMute();
		updateVolumeWidgetUI();
	}

	private void showMicrophoneProfile() {
		Intent intent = new Intent(DeviceMainActivity.this,
				MicProfileSelectionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void showMicrophoneSettings() {
		Intent intent = new Intent(DeviceMainActivity.this,
				MicSettingsPageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void showScoutMode() {
		Intent intent = new Intent(DeviceMainActivity.this,
				ScoutModeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void showSpeakerConfiguration() {
		Intent intent = new Intent(DeviceMainActivity.this,
				SpkConfigurationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void showSpeakerSetup() {
		Intent intent = new Intent(DeviceMainActivity.this,
				SpkCalibrationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void showCinematic() {
		Intent intent = new Intent(DeviceMainActivity.this,
				CinematicActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void showBattery() {
		Intent intent = new Intent(DeviceMainActivity.this,
				BatteryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void showRemote() {
		Intent intent = new Intent(DeviceMainActivity.this,
				RemoteActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void showUserProfile() {
		Intent intent = new Intent(DeviceMainActivity.this,
				UserProfileActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void showBluetooth() {
		// When isHongmi() is true, the system Bluetooth settings screen opens and a missing
		// handler is only logged; otherwise the in-app Bluetooth screen opens.
		if (CtUtilitySystemCheck.isHongmi()) {
			try {
				Intent intent = new Intent(
						Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				CtUtilityLogger.e(TAG, e.getMessage());
			} catch (Exception ex) {
				CtUtilityLogger.e(TAG, ex.getMessage());
			}
		} else {
			Intent intent = new Intent(DeviceMainActivity.this,
					BluetoothActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(intent);
		}
	}

	private void showSettings() {
		Intent intent = new Intent(DeviceMainActivity.this,
				SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void showMixer() {
		Intent intent = new Intent(DeviceMainActivity.this, MixerActivity.class);
		// Unlike the other screens, the mixer opens with no transition animation instead of
		// NO_USER_ACTION.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	// Event Handler

	private void handleControlPermissionRevoke() {
		// Falls back to the generic device string when there is no connected device or its name is
		// empty, then shows Retry and the default menu and clears the service flag, so the revoke
		// is reported once.
		CtUtilityLogger.d(TAG, "handleControlPermissionRevoke()");

		SCDevice device = mDeviceServices.getConnectedDevice();
		String deviceName = (device == null ? "" : device.displayName());
		if (null == deviceName || deviceName.isEmpty()) {
			deviceName = getResources().getString(R.string.device);
		}
		String msg = getResources().getString(
				R.string.msg_control_permission_revoke);
		msg = msg.replace("{DEVICE_NAME}", deviceName);

		CtUtilityToast.MessageBoxLongDuration(getApplicationContext(), msg);

		/**
		 * Set the CONTROL Revoked flag to true
		 */
		mIsControlRevoked = true;

		// show Retry Button
		hideBusyProgressBar();
		showRetryButton();
		showDefaultFeatureMenu();

		AppServices.instance().deviceServices().setControlRevoked(false);
	}

	/**
	 * A connect event alone does not open the link; the grid and the volume drawer stay in their
	 * default state until DeviceReady sets mIsRFCommOpen.
	 */
	private void handleDeviceConnected() {
		CtUtilityLogger.v(TAG, "handleDeviceConnected()");

		mConnectionRetryCount = 0;
		updateUI();
		updateVolumeWidgetUI();
	}

	/**
	 * Clears the link flag before updateUI, so the grid falls back to the default menu.
	 */
	private void handleDeviceDisconnected() {
		CtUtilityLogger.d(TAG, "handleDeviceDisconnected()");
		mConnectionRetryCount = 0;
		mIsRFCommOpen = false;
		showNoDevicePanel();
		updateUI();
	}

	/**
	 * The activity registers for device callbacks before connecting, and onPause unregisters it;
	 * connectDevice's result decides whether control is requested and the volume state
	 * initialised.
	 */
	private void handleDeviceReady() {
		CtUtilityLogger.v(TAG, "handleDeviceReady()");
		mDeviceServices.registerClientForDeviceCallback(this);
		mIsRFCommOpen = mDeviceServices.connectDevice();

		/*
		 * start listening for battery events only if the device supports
		 * battery control
		 */
		if (mDeviceServices.batteryMonitor().supportBatteryControl()) {
			// The battery listener is added only when the device supports battery control, and
			// onPause removes it.
			mDeviceServices.batteryMonitor().addListener(mBatteryControlListener);
		}

		// A failed open leaves the busy chain running, so the 3-second checks eventually reach the
		// failure path.
		if (mIsRFCommOpen) {
			// reset to default value
			mConnectionRetryCount = 0;
			mDeviceServices.requestControl();
			initDeviceStatus();
		}

		updateUI();
		updateVolumeWidgetUI();
	}

	private void handleRFCommConnectFailure() {
		CtUtilityLogger.d(TAG, "handleRFCommConnectFailure()");

		// Does nothing while the service reports it is in control, so a late failure event cannot
		// hide a working session.
		if (mDeviceServices.isInControl())
			return;

		mIsRFCommOpen = false;

		hideBusyProgressBar();

		// show Retry Button
		showRetryButton();
		showDefaultFeatureMenu();

		String msg = "";
		SCDevice device = mDeviceServices.getConnectedDevice();
		String deviceName = (device == null ? "" : device.displayName());
		if (null == deviceName || deviceName.isEmpty()) {
			deviceName = getResources().getString(R.string.device);
		}
		// Example: after 3 Retry taps without success the long "max retry" message replaces
		// {DEVICE_NAME}; with fewer taps the short message fills the name in through
		// String.format.
		if (mConnectionRetryCount >= MAX_CONNECTION_RETRY_COUNT) {
			msg = getResources().getString(
					R.string.msg_max_connection_retry_failure);
			msg = msg.replace("{DEVICE_NAME}", deviceName);
			CtUtilityToast.MessageBoxLongDuration(getApplicationContext(), msg);
		} else {
			msg = String.format(
					getResources().getString(
							R.string.msg_rfcomm_connection_failure), deviceName);
			CtUtilityToast.MessageBox(getApplicationContext(), msg);
		}
	}

	// Activity Events

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle "Back" button press.
		boolean handled = false;

		// Back first closes a visible app guide, then lets the bottom bar handle it; if neither
		// handles it, super runs and leads to onBackPressed, which closes an open drawer.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mAppGuide != null && mAppGuide.getVisibility() == View.VISIBLE) {
				closeAppGuideDisplay(false);
				handled = true;
			} else {
				handled = mBottomBarController.handleBackKeyPressed();
			}
		}

		if (handled == true)
			return true;

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The block view covers the screen behind the drawer: it turns opaque and clickable while the
	 * drawer is open or being dragged, and a tap on it clicks the handle to close the drawer.
	 */
	private void initVolumeViews() {
		mBlockView = findViewById(R.id.blockView);
		mMDSDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.drawer);
		mSBXSeekbarSpeakerVolume = (ThumbSeekBar) findViewById(R.id.seekBarSpkVolume_mp);
		mSBXSeekbarSpeakerVolume.setVolumeThumb(true);
		mSpkButton = (ToggleButton) findViewById(R.id.buttonSpk_mp);

		mSBXSeekbarSpeakerVolume
				.setOnThumbSeekBarChangeListener(btSeekBarChangeListener);
		final Drawable opaqueBackground = getResources().getDrawable(
				R.drawable.drawer_open_back);
		final Drawable transparentBackground = getResources().getDrawable(
				R.drawable.drawer_closed_back);
		mBlockView.setClickable(false);
		mBlockView.setVisibility(View.INVISIBLE);
		mBlockView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mMDSDrawer.getHandle().performClick();
				mBlockView.setClickable(false);
				mBlockView.setVisibility(View.INVISIBLE);
			}
		});
		mMDSDrawer
				.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
					@Override
					public void onDrawerOpened() {
						mBlockView.setClickable(true);
						setBackgroundDrawable(mBlockView, opaqueBackground);
						if (mBlockView.getVisibility() != View.VISIBLE) {
							mBlockView.setVisibility(View.VISIBLE);
						}
					}
				});
		mMDSDrawer
				.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
					@Override
					public void onDrawerClosed() {
						setBackgroundDrawable(mBlockView, transparentBackground);
						mBlockView.setClickable(false);
					}
				});
		mMDSDrawer
				.setOnDrawerScrollListener(new MultiDirectionSlidingDrawer.OnDrawerScrollListener() {
					@Override
					public void onScrollStarted() {
						// setAlpha exists only from API 11, so older releases drag the drawer at
						// full opacity.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							mMDSDrawer.setAlpha(0.7f);
						}
						mBlockView.setClickable(true);
						setBackgroundDrawable(mBlockView, opaqueBackground);
						mBlockView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onScrollEnded() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							mMDSDrawer.setAlpha(1.0f);
						}
						// The overlay is cleared at the end of a drag only when the drawer ends
						// closed; an open drawer keeps it.
						if (!mMDSDrawer.isOpened()) {
							setBackgroundDrawable(mBlockView,
									transparentBackground);
							mBlockView.setClickable(false);
						}
					}
				});
		reinitVolumeViews();
	}

	/**
	 * An open drawer is closed through its handle and the back press is consumed.
	 */
	@Override
	public void onBackPressed() {
		if (mMDSDrawer != null && mMDSDrawer.isOpened()) {
			mMDSDrawer.getHandle().performClick();
		} else
			super.onBackPressed();
	}

	private void reinitVolumeViews() {
		// While the drawer is open, touches above the handle's top edge are consumed by the
		// drawer.
		mMDSDrawer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				View handle = mMDSDrawer.getHandle();
				if (mMDSDrawer.isOpened()) {
					if (motionEvent.getY() < handle.getTop()) {
						return true;
					}
				}
				return false;
			}
		});
		mSpkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.buttonSpk_mp) {
					// Mute toggles only when master mute exists and the device is not Evo; the
					// button state flips at once, and the device's reply later sets it through
					// updateMasterMuteState.
					if(mMasterVolumeMute.hasMasterMute() && (!mMasterVolumeMute.isEvo()))
					{
						boolean isSelectedOld = mSpkButton.isSelected();
						mSpkButton.setSelected(!isSelectedOld);
						mMasterVolumeMute.setMute(!isSelectedOld);
					}

				}
			}
		});
	}

	/**
	 * Called with each level the device reports; it also shows the drawer if it is still
	 * invisible.
	 */
	private void updateVolumeUI(int progressLevel) {

		mProgressLevel = progressLevel;

		// The lock set by a user change is released once the device reports the level the user
		// set; older levels reported before that leave the thumb where the user put it.
		if (mFinalProgress == mProgressLevel)
			mLockUpdate = false;

		// Example: the user sets 12, so the lock holds; reports of 10 and 11 keep the bar at 12; a
		// report of 12 releases the lock, and later reports move the bar again.
		if (mLockUpdate == false)
			mSBXSeekbarSpeakerVolume.setProgress(progressLevel);
		else
			mSBXSeekbarSpeakerVolume.setProgress(mFinalProgress);

		if (mMDSDrawer.getVisibility() == View.INVISIBLE) {
			mMDSDrawer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the seek bar at the stored volume when master volume exists; otherwise it hides the
	 * seek bar but keeps its space.
	 */
	private void updateMasterSpeakerSupported() {
		if (mMasterVolumeMute.hasMasterVolume()) {
			mSBXSeekbarSpeakerVolume
					.setProgress(mMasterVolumeMute.getVolumeProgress());
			mSBXSeekbarSpeakerVolume.setVisibility(View.VISIBLE);
		} else {
			mSBXSeekbarSpeakerVolume.setVisibility(View.INVISIBLE);
		}
	}

	private void updateMasterMuteState(boolean mute) {
		CtUtilityLogger.v(TAG, "updateMasterMuteState() - " + mute
				+ " mSpkButton is visible= " + (mSpkButton.getVisibility() == View.VISIBLE));
		mSpkButton.setSelected(mute);
	}

	/**
	 * The button is shown for Evo devices too, but taps change nothing there because the click
	 * handler excludes Evo.
	 */
	private void updateMasterMuteSupported() {
		if (mMasterVolumeMute.hasMasterMute()
				||( mMasterVolumeMute.isEvo())) {
			updateMasterMuteState(mMasterVolumeMute.getMute());
			mSpkButton.setVisibility(View.VISIBLE);
		} else {
			CtUtilityLogger.d(TAG, "Hiding mute button");
			mSpkButton.setVisibility(View.GONE);
		}
	}

	private void initDeviceStatus() {
		CtUtilityLogger.v(TAG, "initDeviceStatus()");
		// Initialises MasterVolumeMute once, and only when there is an active device; later calls
		// just refresh the widgets.
		if (!mMasterVolumeMute.isInited()
				&& (mDeviceServices.getActiveDevice() != null)) {
			mMasterVolumeMute.init();
		}

		updateMasterSpeakerSupported();
		updateMasterMuteSupported();
		mDeviceServices.profileSettings().getActiveSpkProfile();
	}

	/**
	 * With master volume and an open link, the seek bar range is set and its listeners re-attached
	 * while the widgets are hidden, then everything is shown and refresh requests current values;
	 * otherwise the drawer and the overlay are hidden.
	 */
	private void updateVolumeWidgetUI() {
		CtUtilityLogger.i(TAG, "hasVolume: " + mMasterVolumeMute.hasMasterVolume());

		if (mMasterVolumeMute.hasMasterVolume() && mIsRFCommOpen) {
			mSBXSeekbarSpeakerVolume.setVisibility(View.INVISIBLE);
			mSpkButton.setVisibility(View.INVISIBLE);
			mSBXSeekbarSpeakerVolume.setMax(mMasterVolumeMute.getSeekBarRange());
			reinitVolumeViews();
			mSBXSeekbarSpeakerVolume.setVisibility(View.VISIBLE);
			mSpkButton.setVisibility(View.VISIBLE);
			mMDSDrawer.setVisibility(View.VISIBLE);
			mMasterVolumeMute.refresh();
		} else {
			mMDSDrawer.setVisibility(View.INVISIBLE);

			if (mBlockView.getVisibility() == View.VISIBLE) {
				mBlockView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void resetMasterVolumeMute() {
		mMasterVolumeMute.reset();
	}

	/**
	 * Keeps thumbbar.currentProgress as the last accepted position: a user change while process is
	 * true sends the level (when it differs from mFinalProgress) and locks, a user change while
	 * process is false snaps back, and programmatic changes are recorded.
	 */
	final OnThumbSeekBarChangeListener btSeekBarChangeListener = new OnThumbSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			ThumbSeekBar thumbbar = (ThumbSeekBar) seekBar;

			CtUtilityLogger.i(TAG, "onProgressChanged progress:"
					+ progress + " fromUser:" + fromUser + " process:"
					+ process);

			if (fromUser && process == true) {
				if ((mMasterVolumeMute.hasMasterVolume())
						&& (seekBar.getProgress() != mFinalProgress)) {
					mLockUpdate = true;
					// Stores the value returned by setVolumeProgress as the level the lock waits
					// for.
					mFinalProgress = mMasterVolumeMute
							.setVolumeProgress(seekBar.getProgress());
					thumbbar.currentProgress = seekBar.getProgress();
				} else if ((mMasterVolumeMute.hasMasterVolume())
						&& (seekBar.getProgress() == mFinalProgress)) {
					thumbbar.currentProgress = seekBar.getProgress();
				}
			} else if (fromUser == true && process == false) {
				seekBar.setProgress(thumbbar.currentProgress);
			} else if (fromUser == false) {
				thumbbar.currentProgress = seekBar.getProgress();
			}

		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			super.onStartTrackingTouch(seekBar);
		}

		// The release position is always sent and locked, even when it equals the last sent level.
		public void onStopTrackingTouch(SeekBar seekBar) {
			mFinalProgress = seekBar.getProgress();
			mLockUpdate = true;
			mMasterVolumeMute.setVolumeProgress(seekBar.getProgress());
			seekBar.refreshDrawableState();
		}
	};

	/**
	 * Views gained setBackground at API 16; older releases use the deprecated setter.
	 */
	@SuppressWarnings("deprecation")
	private void setBackgroundDrawable(View v, Drawable background) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawableSDK16(v, background);
		} else {
			setBackgroundDrawableDeprecated(v, background);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBackgroundDrawableSDK16(View v, Drawable background) {
		v.setBackground(background);
	}

	@SuppressWarnings("deprecation")
	private void setBackgroundDrawableDeprecated(View v, Drawable background) {
		v.setBackgroundDrawable(background);
	}

	// Saving States

	@Override
	protected void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Values in the restored bundle are read with this app's class loader before the framework
		// restores the views.
		savedInstanceState.setClassLoader(getClass().getClassLoader());
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Resets the check count and the revoked flag and restarts the busy chain; the work runs on a
	 * separate thread, which the 1-second sleep would otherwise block on the UI thread.
	 */
	private void retryRFCommConnection() {
		mConnectionRetryCount++;
		mConnectionRetryCheckCount = 0;
		mIsControlRevoked = false;
		hideRetryButton();
		showBusyProgressBar(3000L);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("RetryTaskThread");

				// With a connected but inactive supported device, the device is initialised again
				// and the result arrives as device events; in every other case onResume is rerun
				// after 1 second.
				if ((mDeviceServices.getActiveDevice() == null)
						&& (mDeviceServices.getConnectedDevice() != null)) {
					if (mDeviceServices.isCurrentDeviceSupported()) {
						CtUtilityLogger.d(TAG, "Retry - No Active Device.");
						mDeviceServices.retryInitCurrentDevice();
					}
				} else {
					CtUtilityLogger
							.d(TAG,
									"Retry - Has Active Device or No Connected Device.");
					try {
						final long sleepTime = 1 * 1000;
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Left within the wait: the next onResume runs the sequence itself.
							if (mIsOnResume)
								onResume();
						}
					});
				}
			}
		});
		thread.start();
	}

	private void handleRetryAppGuideDisplay(boolean shouldShow) {

		// Shows the guide only while the "Hide App Guide Reset" preference is unset; closing the
		// guide once sets it.
		if (shouldShow
				&& !CtUtilitySharedPreference.getPreference(
						getApplicationContext(),
						"SBCentralPreference",
						"Hide App Guide Reset", false)) {
			int[] retryButtonLocation = new int[2];
			int[] retryHelpButtonLocation = new int[2];

			SCDevice device = mDeviceServices.getConnectedDevice();
			String deviceName = (device == null ? "" : device.displayName());
			if (null == deviceName || deviceName.isEmpty())
				deviceName = getResources().getString(R.string.device);

			String appGuideDescription = getResources().getString(
					R.string.msg_guide_retry);
			appGuideDescription = appGuideDescription.replace(
					"(device name)", deviceName);

			mAppGuideDescription.setText(appGuideDescription);
			mRetryButton.getLocationOnScreen(retryButtonLocation);
			mRetryButtonHelpGuide.getLocationOnScreen(retryHelpButtonLocation);

			// align the guide's retry button with the real retry button
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRetryButtonHelpGuide
					.getLayoutParams();
			// Moves the guide's button by the screen-position difference. Example: the real Retry
			// at y=900 and the guide button at y=850 add 50 to topMargin.
			params.topMargin += retryButtonLocation[1]
					- retryHelpButtonLocation[1];
			mRetryButtonHelpGuide.setLayoutParams(params);

			mRetryButtonHelpGuide
					.getLocationOnScreen(retryHelpButtonLocation);
			mAppGuide.setVisibility(View.VISIBLE);
		} else {
			mAppGuide.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The overlay is hidden before any retry, so the retry's own hide message finds it closed.
	 */
	private void closeAppGuideDisplay(boolean fromRetryButtoninAppGuide) {
		mAppGuide.setVisibility(View.INVISIBLE);
		if(fromRetryButtoninAppGuide)
			retryRFCommConnection();
		CtUtilitySharedPreference.setPreference(getApplicationContext(),
				"SBCentralPreference",
				"Hide App Guide Reset", true);
	}

	private void initFragmentLayoutParams() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mScreenSize = CtUtilitySystemCheck.getPhysicalScreenSize(metrics);

		CtUtilityLogger.d(TAG, "screenSize:" + metrics);
		// A 4.0 or larger screen gets 6 tiles per page and the big FragmentMainPage layout;
		// smaller screens get 4.
		if (mScreenSize >= MIN_SCREEN_SIZE_BIG_LAYOUT) {
			sMaxItemsPerFragment = 6;
		} else {
			sMaxItemsPerFragment = 4;
		}

		FragmentMainPage.setLayoutType(sMaxItemsPerFragment == 6);

	}

	/* Forced Exit on User Leave */

	@Override
	protected void onUserLeaveHint() {
		// Clears the shared AppServices listeners whenever the user leaves the screen on their
		// own, in the same way onDestroy does when finishing.
		super.onUserLeaveHint();

		CtUtilityLogger.i(TAG, "OnUserLeaveHint()");

		AppServices.instance().cleanupListeners();
	}

	/**
	 * Regaining focus while mIsOnResume is false reruns the whole onResume sequence, including
	 * adding the listeners again.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus && !mIsOnResume) {
			onResume();
		}
	}

	/**
	 * Serves pages from the activity's shared state rather than holding its own, so every rebuild
	 * in updateItemView creates a new adapter over the same fields.
	 */
	class MyAdapter extends FragmentStatePagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		// Returns total number of pages.
		@Override
		public int getCount() {

			// The dot indicator is hidden only for exactly one page; it is visible for zero pages
			// and for two or more.
			if (mFragmentsCount == 1) {
				mIndicator.setVisibility(View.INVISIBLE);
			} else {
				mIndicator.setVisibility(View.VISIBLE);
			}

			return mFragmentsCount;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE for every page while the list is filled makes notifyDataSetChanged
			// recreate all pages; an empty list keeps the positions unchanged.
			if (mPageFragments.isEmpty())
				return POSITION_UNCHANGED;
			else
				return POSITION_NONE;
		}

		// Returns the fragment to display for that page.
		@Override
		public Fragment getItem(int position) {
			// Creates pages in order up to the requested position, each with its index, the tap
			// listener and its mask; position must be below mFragmentsCount, the length of
			// mFragmentMask.
			while (mPageFragments.size() <= position) {
				FragmentMainPage fragment = FragmentMainPage.newInstance(
						mPageFragments.size());
				fragment.setListener(mFragmentListener);
				fragment.setFragmentItemMask(mFragmentMask[mPageFragments
						.size()]);
				mPageFragments.add(fragment);
			}
			return mPageFragments.get(position);
		}
	}

	// Static Handler
	static class StaticHandler extends Handler {
		/**
		 * Weak reference, so a message still queued does not keep a destroyed activity alive.
		 */
		WeakReference<DeviceMainActivity> mTarget = null;

		StaticHandler(DeviceMainActivity target) {
			mTarget = new WeakReference<DeviceMainActivity>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceMainActivity target = mTarget.get();

			// Messages for a finishing or collected activity are dropped.
			if ((target == null) || target.isFinishing())
				return;

			switch (msg.what) {
			case MSG_SHOW_PROGRESS_BAR:
				target.showBusyProgressBar(RETRY_UI_MSG_DELAY);
				break;

			case MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR: {
				// Acts only if no newer check is queued, so only the latest armed timeout runs the
				// check.
				if (!hasMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR)) {
					target.checkAndHideBusyProgressBar();
				}
				break;
			}

			case MSG_REFRESH_DEVICE_IMAGE: {
				target.refreshDeviceImage();
			}
				break;

			case MSG_UPDATE_FEATURE_EXPOSED: {
				// Debounce: each queued rebuild except the last finds a newer one pending and
				// skips.
				if (!hasMessages(MSG_UPDATE_FEATURE_EXPOSED)) {
					target.updateItemView();
				}
			}
				break;

			case MSG_NOTIFY_RETRY_SHOWN: {
				// Shows or hides the guide only when no notification of either kind is still
				// queued, so the last Retry show or hide wins.
				if ((!hasMessages(MSG_NOTIFY_RETRY_SHOWN))
						&& (!hasMessages(MSG_NOTIFY_RETRY_HIDEN))) {
					target.handleRetryAppGuideDisplay(true);
				}
			}
				break;

			case MSG_NOTIFY_RETRY_HIDEN: {
				if ((!hasMessages(MSG_NOTIFY_RETRY_SHOWN))
						&& (!hasMessages(MSG_NOTIFY_RETRY_HIDEN))) {
					target.handleRetryAppGuideDisplay(false);
				}
			}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Runs device events on the UI side; unlike StaticHandler it still handles them while the
	 * activity is finishing.
	 */
	static class StaticDeviceEventHandler extends Handler {
		private WeakReference<DeviceMainActivity> mTarget = null;

		StaticDeviceEventHandler(DeviceMainActivity target) {
			mTarget = new WeakReference<DeviceMainActivity>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceMainActivity target = mTarget.get();

			if (target == null)
				return;

			// Every message on this handler must carry a DeviceEvent in obj; the delayed
			// DeviceReady from onResume does, and its what value is ignored.
			switch ((DeviceEvent) msg.obj) {
			case eDeviceEvent_DeviceReady:
				target.hideRetryButton();
				target.showBusyProgressBar(3000L);
				target.handleDeviceReady();
				break;

			case eDeviceEvent_Connected:
				target.hideRetryButton();
				target.showBusyProgressBar(3000L);
				target.handleDeviceConnected();
				break;

			case eDeviceEvent_Disconnected:
				// A disconnect hides Retry without starting the busy bar, because no link is
				// expected.
				target.hideRetryButton();
				target.handleDeviceDisconnected();
				break;

			case eDeviceEvent_RFCommConnectFailure:
				target.handleRFCommConnectFailure();
				break;

			// A control-state error takes the same path as a failed link open.
			case eDeviceEvent_ControlStateError:
				target.handleRFCommConnectFailure();
				break;

			case eDeviceEvent_ControlRevoke:
				target.handleControlPermissionRevoke();
				break;

			default:
				break;
			}
		}
	}

	static class StaticMasterVolumeHandler
	extends Handler {

		private WeakReference<DeviceMainActivity> mTarget = null;

		StaticMasterVolumeHandler(DeviceMainActivity target) {
			mTarget = new WeakReference<DeviceMainActivity>(target);
		}
		@Override
		public void handleMessage(Message msg)
		{
			// The level arrives in what, as sent by progressBarLevelUpdate.
			int volumeProgress = msg.what;
			DeviceMainActivity target = mTarget.get();

			if (target == null)
				return;

			target.updateVolumeUI(volumeProgress);
		}
	}

	static class StaticMasterMuteInitHandler
	extends Handler {
		private WeakReference<DeviceMainActivity> mTarget = null;

		StaticMasterMuteInitHandler(DeviceMainActivity target) {
			mTarget = new WeakReference<DeviceMainActivity>(target);
		}

		@Override
		public void handleMessage(Message msg)
		{
			boolean mute;

			// Any non-zero what means muted, matching the 1 or 0 sent by masterMuteUpdate.
			mute = (msg.what != 0) ? true : false;

			DeviceMainActivity target = mTarget.get();

			if (target == null)
				return;

			target.updateMasterMuteState(mute);
		}
	}

	static class StaticBatteryMonitorHandler
	extends Handler {
		private WeakReference<DeviceMainActivity> mTarget = null;

		StaticBatteryMonitorHandler(DeviceMainActivity target) {
			mTarget = new WeakReference<DeviceMainActivity>(target);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Messages without a BatteryInfo object are ignored.
			if(msg.obj instanceof BatteryInfo){
				DeviceMainActivity target = mTarget.get();

				if (target == null)
					return;
				BatteryInfo bInfo = (BatteryInfo) msg.obj;

				target.updateBatteryInfo(bInfo.getBatteryLevel(),bInfo.isBatteryIsLowBattery(),bInfo.isBatteryIsCharging());

			}
		}
	}

	/**
	 * Inner rather than static, so each instance carries a reference to the activity that created
	 * it.
	 */
	public class BatteryInfo {
		int m_batteryLevel;
		boolean m_batteryIsLowBattery;
		boolean m_batteryIsCharging;

		public int getBatteryLevel() {
			return m_batteryLevel;
		}

		public boolean isBatteryIsLowBattery() {
			return m_batteryIsLowBattery;
		}

		public boolean isBatteryIsCharging() {
			return m_batteryIsCharging;
		}

		public BatteryInfo(int m_batteryLevel, boolean m_batteryIsLowBattery,
				boolean m_batteryIsCharging) {
			this.m_batteryLevel = m_batteryLevel;
			this.m_batteryIsLowBattery = m_batteryIsLowBattery;
			this.m_batteryIsCharging = m_batteryIsCharging;
		}
	}

}
