/*
 * Runs the tablet device screen. A left pager holds one menu fragment, and a right pager shows a
 * page picked from the current feature mask. Device events from DeviceServices are wrapped in
 * messages for a static handler, which runs the ready, connect, disconnect, failure and revoke
 * handlers in order. A second static handler queues right-page loads, busy-bar timers and
 * postponed resumes, and when several messages of one kind are queued only the last one acts. Menu
 * and profile-page listeners set the edit flags and post a load, which stores the mask and
 * rebuilds the right adapter so that getItem builds the matching fragment. While no active device
 * exists, the busy bar is re-armed every 3000 ms; on the fifth check the connection is treated as
 * failed and a retry button is offered, with an optional one-time guide overlay.
 */
package com.fennolor.central.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.BaseSizeDetectionFragment;
import com.fennolor.central.BottomBarTab;
import com.fennolor.central.FragmentBatteryPage;
import com.fennolor.central.FragmentBluetoothPage;
import com.fennolor.central.FragmentCinematicPage;
import com.fennolor.central.FragmentDeviceImage;
import com.fennolor.central.FragmentMixerPage;
import com.fennolor.central.FragmentRemoteBackPanelPage;
import com.fennolor.central.FragmentRemoteFrontPanelPage;
import com.fennolor.central.FragmentScoutModePage;
import com.fennolor.central.FragmentSettingsPage;
import com.fennolor.central.FragmentSpkCalibrationPage;
import com.fennolor.central.FragmentUserProfilePage;
import com.fennolor.central.MainFeatureItem;
import com.fennolor.central.R;
import com.fennolor.central.SCDevice;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Registered as the page-change listener of both the selection pager and its indicator, but the
 * callbacks below only log the selected position.
 */
public class DeviceMainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = "DeviceMainActivity";

    /**
     * Both handlers are replaced on every onCreate and hold the activity only through a
     * WeakReference, so a message that arrives after the activity is collected does nothing.
     */
    private static StaticHandler sAppHandler;
    private static StaticDeviceEventHandler sDeviceEventHandler;
    /**
     * Message codes for sAppHandler. StaticHandler skips any message whose code still has a later
     * copy in the queue, so a burst of posts runs the action only once, for the newest message.
     */
    private static final int MSG_LOAD_RIGHT_FRAGMENT = 0;
    private static final int MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR = 1;
    private static final int MSG_HIDE_BUSY_PROGRESS_BAR = 2;
    private static final int MSG_HANDLE_RESUME = 3;
    private static final int MSG_LOAD_ACTIVITY = 4;

    /**
     * Never used as a raw key: onResume passes it through CtUtilityIntent.getAppSpecificIntent
     * first, both to read the extra and to remove it.
     */
    private static final String EXTRA_START_PAGE = "com.fennolor.central.EXTRA_START_PAGE";
    /**
     * Once mConnectionRetryCount reaches this value, a connect failure shows the long "max retry"
     * message instead of the short failure message. For example, a failure after the third user
     * retry has count 3, and 3 >= 3 picks the long message.
     */
    private static final int MAX_CONNECTION_RETRY_COUNT = 3;

    private static final String BUNDLE_SELECTION = "bundleSelection";

    private DeviceServices.Listener mDeviceServicesListener = null;
    private DeviceServices mDeviceServices;
    /**
     * Feature mask that RightSelectionAdapter switches on. Any value that matches none of its
     * cases, such as the starting value, gives the FragmentDeviceImage page.
     */
    private int mSelectionMask = 0;
    /**
     * -1 means no start page is pending. onResume sets it from the launching intent, and
     * handleDeviceReady uses it once, only after RFComm opens, then sets it back to -1.
     */
    private int mStartPageMask = -1;
    /**
     * Created lazily by LeftMenuAdapter.getItem. Until that happens, onResume returns early and
     * the UI helpers below only log.
     */
    private FragmentLeftMenu mFragmentLeftMenu = null;

    private ViewPager mPagerMenu, mPagerSelection;
    private CirclePageIndicator mIndicator;

    private FragmentStatePagerAdapter mAdapterMenu;
    private FragmentStatePagerAdapter mAdapterSelection;
    private BottomBarController mBottomBarController;

    /**
     * The most recent fragment returned by RightSelectionAdapter.getItem. Each getItem call
     * overwrites it.
     */
    private BaseSizeDetectionFragment mRightFragment;

    /**
     * Set true only when onResume gets past the null-menu check, and set false in onCreate and
     * onPause. finishUpdate and onWindowFocusChanged use a false value to run onResume again.
     */
    private boolean mIsOnResume = false;
    /**
     * Holds the result of connectDevice from handleDeviceReady. It is cleared on pause, on
     * disconnect and on connect failure, and each change is copied into the left menu.
     */
    private boolean mIsRFCommOpen = false;
    /**
     * While true, onResume shows the revoked state directly instead of posting a DeviceReady
     * event. retryRFCommConnection clears it.
     */
    private boolean mIsControlRevoked = false;
    private Button mRetryButton;

    private RelativeLayout mAppGuide;
    private ImageView mAppGuideClose;
    private TextView mAppGuideDescription;
    private View.OnClickListener mClickListener;

    private DialogFragmentSpkProfileInfo spkDialog;
    private DialogFragmentMicProfileInfo micDialog;
    private ProgressBar mProgressBusy;

    /**
     * Remote pages kept by pager position and reused across adapter rebuilds, so a rebuilt adapter
     * returns the same instances instead of new ones.
     */
    private ArrayList<BaseSizeDetectionFragment> mRemoteFragments = new ArrayList<>();
    /**
     * When true, the speaker or mic profile mask shows the editor page (FragmentSBXPage or
     * FragmentCrystalVoicePage) instead of the profile selection list.
     */
    private boolean mIsEditSBXProfile = false;
    private boolean mIsEditCrystalVoiceProfile = false;

    /**
     * Counts user-triggered retries. It resets to zero when a device connects or RFComm opens, and
     * it picks the failure message in handleRFCommConnectFailure.
     */
    private int mConnectionRetryCount = 0;
    /**
     * Counts the 3000 ms busy checks since the last full resume or retry. The fifth check triggers
     * handleRFCommConnectFailure.
     */
    private int mConnectionRetryCheckCount = 0;

    /**
     * Lets LeftMenuAdapter.finishUpdate post at most one resume message per intent. onNewIntent
     * clears it.
     */
    private boolean mIsFinishUpdate = false;

    private FragmentLeftMenu.Listener mLeftMenuListener;
    private FragmentMicProfileSelectionPage.Listener mFragmentMicProfileListener;
    private FragmentSpkProfileSelectionPage.Listener mFragmentSpkProfileSelectionListener;
    private FragmentSpkProfileSelection2Page.Listener mFragmentSpkProfileSelection2Listener;
    private FragmentSBXPage.Listener mFragmentSBXPageListener;
    private FragmentCrystalVoicePage.Listener mFragmentCrystalVoicePageListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CtUtilityLogger.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_main_view_tablet);

        mIsOnResume = false;

        // The handlers must exist before the adapters are set, because
        // LeftMenuAdapter.finishUpdate and showBusyProgressBar post to sAppHandler.
        sAppHandler = new StaticHandler(DeviceMainActivity.this);
        sDeviceEventHandler = new StaticDeviceEventHandler(DeviceMainActivity.this);

        mBottomBarController = new BottomBarController(this);
        mBottomBarController.initView(BottomBarTab.devices);

        mPagerSelection = (ViewPager)findViewById(R.id.pagerSelection);
        mPagerMenu = (ViewPager)findViewById(R.id.pagerMenu);
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicatorSelection);

        mRetryButton = (Button) findViewById(R.id.btn_retry_rfcomm);
        mAppGuideClose = (ImageView) findViewById(R.id.guide_cross);
        mAppGuide = (RelativeLayout) findViewById(R.id.app_guide);
        mAppGuideDescription = (TextView) findViewById(R.id.guide_description);
        mProgressBusy = (ProgressBar) findViewById(R.id.progress_busy);

        // The left adapter always has exactly one page. Setting it makes the pager call getItem,
        // which creates mFragmentLeftMenu.
        mAdapterMenu = new LeftMenuAdapter(getSupportFragmentManager());
        mPagerMenu.setAdapter(mAdapterMenu);
        mAdapterMenu.notifyDataSetChanged();

        mAdapterSelection = new RightSelectionAdapter(getSupportFragmentManager());
        // Keeps one neighbouring page alive. Only the remote mask can have a second page.
        mPagerSelection.setOffscreenPageLimit(1);
        mPagerSelection.setAdapter(mAdapterSelection);
        mPagerSelection.setOnPageChangeListener(this);
        mIndicator.setViewPager(mPagerSelection);
        mIndicator.setOnPageChangeListener(this);
        // Starts hidden. loadRightFragment shows it only when the right adapter reports more than
        // one page.
        mIndicator.setVisibility(View.GONE);

        // The overlay's retry button closes the guide and starts a retry, while the cross only
        // closes it. Both paths set the preference that stops the guide from showing again.
        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_retry_rfcomm:
                        closeAppGuideDisplay(true);
                        break;
                    case R.id.guide_cross:
                        closeAppGuideDisplay(false);
                        break;
                }
            }
        };

        mRetryButton.setOnClickListener(mClickListener);
        mAppGuideClose.setOnClickListener(mClickListener);

        // AppServices must be initialised with the application context before deviceServices() is
        // read.
        AppServices.instance().init(getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();
        // Events are not handled inside the callback. Each one is wrapped in a message so that
        // handling runs on the looper of sDeviceEventHandler, which was created in onCreate.
        mDeviceServicesListener = new DeviceServices.Listener() {

            @Override
            public void eventCallback(DeviceEvent deviceEvent) {
                CtUtilityLogger.i(TAG, "eventCallback - " + deviceEvent);

                Message msg = sDeviceEventHandler.obtainMessage();
                msg.obj = deviceEvent;
                sDeviceEventHandler.sendMessage(msg);
            }
        };

        mLeftMenuListener = new FragmentLeftMenu.Listener() {
            @Override
            public void onItemSelected(int itemMask) {
                CtUtilityLogger.i(TAG, "onItemSelected() - itemMask:" + itemMask);

                // If profile creation is not supported, directly go to editor page.
                boolean isEditItem = false;
                // With one speaker profile or none, the first tap opens the editor (isEditItem
                // true, flag set), and a repeat tap while already editing gives false, so the page
                // is not forcibly reloaded. With more profiles, a tap while editing gives true and
                // clears the flag. For example, with 3 profiles and the flag true, the list is
                // force-reloaded.
                if (itemMask == MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE) {
                    if (mDeviceServices.profileSettings().getNumSpkProfiles() <= 1) {
                        isEditItem = !mIsEditSBXProfile;
                        mIsEditSBXProfile = true;
                    }
                    else {
                        isEditItem = mIsEditSBXProfile;
                        mIsEditSBXProfile = false;
                    }
                }
                else if (itemMask == MainFeatureItem.ITEM_MASK_MIC_PROFILE) {
                    // Same rule as the speaker branch, applied to mic profiles and
                    // mIsEditCrystalVoiceProfile.
                    if (mDeviceServices.profileSettings().getNumMicProfiles() <= 1) {
                        isEditItem = !mIsEditCrystalVoiceProfile;
                        mIsEditCrystalVoiceProfile = true;
                    }
                    else {
                        isEditItem = mIsEditCrystalVoiceProfile;
                        mIsEditCrystalVoiceProfile = false;
                    }
                }
                else {
                    // Any other feature clears both edit flags, so a later profile selection
                    // starts from the list or editor rule above and not from stale state.
                    mIsEditSBXProfile = false;
                    mIsEditCrystalVoiceProfile = false;
                }
                // The second argument forces a reload even when the mask is unchanged, which is
                // what switches between the list and the editor for the same feature.
                sendMessageloadRightFragment(itemMask, isEditItem);
            }

            @Override
            public void onShowRetryButton(boolean isShow) {
                handleRetryAppGuideDisplay(isShow);
            }

            @Override
            public void onRetryRFCommConnection() {
                retryRFCommConnection();
            }
        };

        // Each profile listener sets its edit flag first and then force-loads the same mask, so
        // getItem, reading the flag, builds the editor page.
        mFragmentMicProfileListener = new FragmentMicProfileSelectionPage.Listener() {
            @Override
            public void editMicProfile(int profileNum) {
                mIsEditCrystalVoiceProfile = true;
                sendMessageloadRightFragment(MainFeatureItem.ITEM_MASK_MIC_PROFILE, true);
            }

            @Override
            public void showMicProfileInfo(int profileNum) {
                // Opens the info dialog through showMicProfileInfoDialog, which divides the number
                // it gets by 4 before building the dialog.
                showMicProfileInfoDialog(profileNum);
            }
        };

        mFragmentSpkProfileSelectionListener = new FragmentSpkProfileSelectionPage.Listener() {
            @Override
            public void editSpkProfile(int profileNum) {
                mIsEditSBXProfile = true;
                sendMessageloadRightFragment(MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE, true);
            }

            @Override
            public void showSpkProfileInfo(int profileNum) {
                showSpeakerProfileInfoDialog(profileNum);
            }
        };

        mFragmentSpkProfileSelection2Listener = new FragmentSpkProfileSelection2Page.Listener() {
            @Override
            public void editSpkProfile(int profileNum) {
                mIsEditSBXProfile = true;
                sendMessageloadRightFragment(MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE, true);
            }

            @Override
            public void showSpkProfileInfo(int profileNum) {
                showSpeakerProfileInfoDialog(profileNum);
            }
        };

        // Closing an editor goes through the left menu's selectFeature with the speaker or mic
        // mask, instead of loading a right page directly.
        mFragmentSBXPageListener = new FragmentSBXPage.Listener() {
            @Override
            public void closePage() {
                mFragmentLeftMenu.selectFeature(MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE);
            }
        };

        mFragmentCrystalVoicePageListener = new FragmentCrystalVoicePage.Listener() {
            @Override
            public void closePage() {
                mFragmentLeftMenu.selectFeature(MainFeatureItem.ITEM_MASK_MIC_PROFILE);
            }
        };

        if (savedInstanceState != null) {
            // Restores the saved mask. notifyDataSetChanged then rebuilds the right page, because
            // getItemPosition always returns POSITION_NONE.
            mSelectionMask = savedInstanceState.getInt(BUNDLE_SELECTION);
            mAdapterSelection.notifyDataSetChanged();
        }
        // Runs on every create, so a launch without extras clears any revoked state held in
        // DeviceServices.
        checkControlRevokedState();
    }

    /**
     * With no extras, the revoked state in DeviceServices is cleared. With STATE equal to
     * CONTROL_REVOKED (ignoring case), both the local flag and DeviceServices are set. Any other
     * STATE value leaves both unchanged.
     */
    private void checkControlRevokedState () {
        Bundle bundle = getIntent().getExtras();

        if (bundle == null) {
            mDeviceServices.setControlRevoked(false);
            return;
        }

        String state = bundle.getString("STATE");
        if(state != null && state.equalsIgnoreCase("CONTROL_REVOKED")) {
            mIsControlRevoked = true;
            mDeviceServices.setControlRevoked(true);
            CtUtilityLogger.i(TAG, "Setting CONTROL REVOKED: " + mIsControlRevoked);
        }
    }

    @Override
    protected void onResume(){
        CtUtilityLogger.v(TAG, "onResume()");
        super.onResume();

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // Read on every resume and defaults to -1 when the extra is missing.
            mStartPageMask = bundle.getInt(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), EXTRA_START_PAGE), -1);
            CtUtilityLogger.v(TAG, "EXTRA: " + CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), EXTRA_START_PAGE));
            CtUtilityLogger.v(TAG, "startPageMask: " + mStartPageMask);
            // Remove the element EXTRA_START_PAGE from the bundle so that
            // it won't trigger again if the activity is destroyed and created again.
            getIntent().removeExtra(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), EXTRA_START_PAGE));
        }
        else {
            CtUtilityLogger.v(TAG, "NO Bundle");
        }

        // Arms the check timer. When it fires, checkAndHideBusyProgressBar either hides the bar or
        // re-arms it.
        showBusyProgressBar(3000L);

        // Before the left menu exists, resume stops here with mIsOnResume still false.
        // LeftMenuAdapter.finishUpdate or a focus change later runs onResume again.
        if (mFragmentLeftMenu == null) {
            CtUtilityLogger.d(TAG, "onResume() - mFragmentLeftMenu is Null.");
            return;
        }
        mIsOnResume = true;
        // Resets the check count so each full resume gets a fresh set of five checks.
        mConnectionRetryCheckCount = 0;
        // Added on every full resume and removed on every pause, so events are only received while
        // the screen is in the foreground.
        mDeviceServices.addListener(mDeviceServicesListener);

        if(mDeviceServices.getActiveDevice() != null) {
            CtUtilityLogger.d(TAG, "active device present");

            if (mIsControlRevoked) {
                updateUI();
                updateVolumeWidgetUI();
                handleControlPermissionRevoke();
            }
            else {
                // Instead of waiting for a real event, a DeviceReady event is sent through the
                // same handler, so reconnecting runs the same handleDeviceReady path.
                Message msg = Message.obtain(sDeviceEventHandler, 1, DeviceEvent.eDeviceEvent_DeviceReady);
                sDeviceEventHandler.sendMessage(msg);
            }
        }
        else {
            CtUtilityLogger.d(TAG, "active device absent");
            updateUI();
        }
    }

    /**
     * Does nothing while a check timer is pending, so a short page-load bar never cancels a
     * connection check. Otherwise any pending hide is replaced by a new one after delayMillis.
     */
    private void showAndHideBusyProgressBar(long delayMillis) {
        CtUtilityLogger.d(TAG, "showAndHideBusyProgressBar()");

        if (!sAppHandler.hasMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR)) {
            CtUtilityLogger.d(TAG, "showAndHideBusyProgressBar() - " + delayMillis);

            sAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);

            mProgressBusy.setVisibility(View.VISIBLE);
            sAppHandler.sendEmptyMessageDelayed(MSG_HIDE_BUSY_PROGRESS_BAR, delayMillis);
        }
    }

    /**
     * Cancels both timers and arms only the check timer. The bar then stays until a check succeeds
     * or hideBusyProgressBar runs.
     */
    private void showBusyProgressBar(long delayMillis) {
        CtUtilityLogger.d(TAG, "showBusyProgressBar() - " + delayMillis);

        sAppHandler.removeMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR);
        sAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);

        mProgressBusy.setVisibility(View.VISIBLE);
        sAppHandler.sendEmptyMessageDelayed(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR, delayMillis);
    }

    private void hideBusyProgressBar() {
        CtUtilityLogger.d(TAG, "hideBusyProgressBar()");

        sAppHandler.removeMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR);
        sAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
        mProgressBusy.setVisibility(View.GONE);
    }

    /**
     * An active device or an unsupported current device hides the bar. Otherwise the counter goes
     * up and the timer is re-armed, until the fifth check, about 15 s after resume at 3000 ms per
     * check, which runs the failure handling instead.
     */
    private void checkAndHideBusyProgressBar() {
        CtUtilityLogger.d(TAG, "checkAndHideBusyProgressBar()");

        if (mDeviceServices.getActiveDevice() != null || !mDeviceServices.isCurrentDeviceSupported()) {
            hideBusyProgressBar();
            return;
        }

        CtUtilityLogger.d(TAG, "Incrementing mConnectionRetryCheckCount - " + mConnectionRetryCheckCount);
        mConnectionRetryCheckCount++;

        // For example, counts 1 to 4 re-arm the bar, and count 5 calls handleRFCommConnectFailure.
        if (mConnectionRetryCheckCount >= 5) {
            handleRFCommConnectFailure();
        } else{
            showBusyProgressBar(3000L);
        }
    }

    private void showRetryButton() {
        CtUtilityLogger.d(TAG, "showRetryButton()");

        if (mFragmentLeftMenu != null) {
            mFragmentLeftMenu.showRetryButton();
        }
    }

    private void hideRetryButton() {
        CtUtilityLogger.d(TAG, "hideRetryButton()");
        if (mFragmentLeftMenu != null) {
            mFragmentLeftMenu.hideRetryButton();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before anything else, so a focus change or finishUpdate during the pause
        // triggers a fresh onResume.
        mIsOnResume = false;
        // Control is released and the device callback is unregistered only when a device is
        // active. The listener removal below runs in every case.
        if(mDeviceServices.getActiveDevice()!=null){
            mDeviceServices.releaseControl();
            mDeviceServices.unRegisterClientForDeviceCallback(this);
            mIsRFCommOpen = false; //Reset RFComm Boolean
            setLeftFragmentRFCommState(false);
        }
        mDeviceServices.removeListener(mDeviceServicesListener);
        if (spkDialog != null) {
            spkDialog = null;
        }
        if (micDialog != null) {
            micDialog = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        CtUtilityLogger.v(TAG, "onNewIntent()");
        // Replaces the stored intent so the next onResume reads the new start page. Clearing
        // mIsFinishUpdate lets finishUpdate post another resume.
        setIntent(intent);
        mIsFinishUpdate = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        CtUtilityLogger.v(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);

        outState.putInt(BUNDLE_SELECTION, mSelectionMask);
    }
    // onRestoreInstanceState happens only if onSaveInstanceState happens.
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        CtUtilityLogger.v(TAG, "onRestoreInstanceState()");
        // Sets the class loader before any read from the bundle.
        savedInstanceState.setClassLoader(getClass().getClassLoader());
        mSelectionMask = savedInstanceState.getInt(BUNDLE_SELECTION);
        // Same restore as in onCreate. notifyDataSetChanged makes the pager ask for a fresh right
        // page for the restored mask.
        mAdapterSelection.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        CtUtilityLogger.v(TAG, "onDestroy()");
        super.onDestroy();
        // killProcess ends the process when no device is active, so the cleanup below only runs
        // while a device is active. A configuration change recreates the activity instead.
        if (!isChangingConfigurations())
            exitProcessIfNotRequired();
        // Listeners are cleaned up only when the activity is really finishing, not when it is
        // recreated for a configuration change.
        if (isFinishing()) {
            AppServices.instance().cleanupListeners();
        }
        // Remember to remove all views before unbinding resources;
        if (mPagerMenu != null) {
            mPagerMenu.removeAllViews();
        }
        if (mPagerSelection != null) {
            mPagerSelection.removeAllViews();
        }
        // Runs after the pagers drop their child views, as the comment above requires.
        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
    }

    /**
     * Kills the process when there is no active device.
     */
    void exitProcessIfNotRequired() {
        if(mDeviceServices.getActiveDevice() != null) {
           CtUtilityLogger.v(TAG, "Kill Switch - Not killing process - has active device");
        } else {
            CtUtilityLogger.v(TAG, "Kill Switch - Killing process - rfcomm not connected");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * The back key is handled in priority order. An open guide overlay is closed first. Otherwise,
     * when editing with more than one profile, the key returns to the profile list. Otherwise the
     * bottom bar decides. Keys the code does not use go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;

        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (mAppGuide != null && mAppGuide.getVisibility() == View.VISIBLE) {
                closeAppGuideDisplay(false);
                bRet = true;
            }
            else if (mDeviceServices.profileSettings().getNumSpkProfiles() > 1 && mIsEditSBXProfile) {
                mFragmentLeftMenu.selectFeature(MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE);
                bRet = true;
            }
            else if (mDeviceServices.profileSettings().getNumMicProfiles() > 1 && mIsEditCrystalVoiceProfile) {
                mFragmentLeftMenu.selectFeature(MainFeatureItem.ITEM_MASK_MIC_PROFILE);

                bRet = true;
            }
            else {
                bRet = mBottomBarController.handleBackKeyPressed();
            }
        }
        if (bRet) return true;

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a long toast with the literal {DEVICE_NAME} token replaced, then sets the UI to the
     * revoked state: no busy bar, retry button shown, default feature menu, and any open profile
     * dialogs dismissed.
     */
    private void handleControlPermissionRevoke() {
        CtUtilityLogger.d(TAG, "handleControlPermissionRevoke()");
        SCDevice connectedDevice = mDeviceServices.getConnectedDevice();
        // Falls back to the generic device string when there is no connected device or its display
        // name is null or empty.
        String deviceName = (connectedDevice == null)? "" : connectedDevice.displayName();
        if(deviceName == null || deviceName.isEmpty())
            deviceName = getResources().getString(R.string.device);
        String message = getResources().getString(R.string.msg_control_permission_revoke);
        CtUtilityToast.MessageBoxLongDuration(getApplicationContext(), message.replace("{DEVICE_NAME}", deviceName));
        mIsControlRevoked = true;

        hideBusyProgressBar();
        showRetryButton();
        showDefaultFeatureMenu();

        if (spkDialog != null) {
            spkDialog.dismiss();
            spkDialog = null;
        }
        if (micDialog != null) {
            micDialog.dismiss();
            micDialog = null;
        }
    }

    private void handleDeviceConnected() {
        CtUtilityLogger.v(TAG, "handleDeviceConnected()");
        // A successful connection resets the user retry count. The event handler rebuilds the
        // right adapter after this returns.
        mConnectionRetryCount = 0;

        updateUI();
        updateVolumeWidgetUI();
    }

    /**
     * Shows a toast, marks RFComm closed, shows the no-device panel and refreshes the menu. Open
     * profile dialogs are dismissed so they do not outlive the connection.
     */
    private void handleDeviceDisconnected() {
        CtUtilityLogger.v(TAG, "handleDeviceDisconnected()");
        CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));
        mIsRFCommOpen = false; //Reset RFComm Boolean
        setLeftFragmentRFCommState(false); // No connected device now. Disable update widgets.
        showNoDevicePanel();
        updateUI();

        // The settings page is reloaded to show the disconnected state.
        if (mSelectionMask == MainFeatureItem.ITEM_MASK_SETTING) {
            sendMessageloadRightFragment(mSelectionMask, true);
        }

        if (spkDialog != null) {
            spkDialog.dismiss();
            spkDialog = null;
        }
        if (micDialog != null) {
            micDialog.dismiss();
            micDialog = null;
        }
    }

    private void handleDeviceReady() {
        CtUtilityLogger.v(TAG, "handleDeviceReady()");
        // The callback client is registered before connectDevice is called.
        mDeviceServices.registerClientForDeviceCallback(this);

        // The assignment inside the argument stores the connectDevice result in mIsRFCommOpen and
        // copies it into the left menu in one step.
        setLeftFragmentRFCommState(mIsRFCommOpen = mDeviceServices.connectDevice());
        updateUI();

        if(mIsRFCommOpen) {
            mConnectionRetryCount = 0;

            // Requesting control, initialising the status and moving to a pending start page all
            // happen only when RFComm opened.
            mDeviceServices.requestControl();
            initDeviceStatus();
            // move fragment
            if (mStartPageMask >= 0) {
                CtUtilityLogger.v(TAG, "handleDeviceReady() - mStartPageMask: " + mStartPageMask);
                // Load the NEW contents automatically on the left and right page
                mFragmentLeftMenu.selectFeature(mStartPageMask);
                // The start page is used only once, so later ready events keep the user's current
                // selection.
                mStartPageMask = -1;
            } else {
                // The settings page is reloaded because its content depends on whether
                // RFComm is open.
                if (mSelectionMask == MainFeatureItem.ITEM_MASK_SETTING) { // Reload the settings page once RFCOMM is connected to update its UI.
                    sendMessageloadRightFragment(mSelectionMask, true);
                }
            }
        }

        // These run whether or not RFComm opened, so the bar never stays visible after a ready
        // event.
        updateVolumeWidgetUI();
        hideBusyProgressBar();
    }

    private void handleRFCommConnectFailure() {
        CtUtilityLogger.d(TAG, "handleRFCommConnectFailure()");

        // If DeviceServices reports this client in control, the failure is ignored and nothing on
        // screen changes.
        if (mDeviceServices.isInControl()) {
            return;
        }

        mIsRFCommOpen = false; //Reset RFComm Boolean
        setLeftFragmentRFCommState(false);
        hideBusyProgressBar();
        showRetryButton();
        showDefaultFeatureMenu();

        SCDevice connectedDevice = mDeviceServices.getConnectedDevice();
        String deviceName = (connectedDevice == null)? "" : connectedDevice.displayName();
        if(deviceName == null || deviceName.isEmpty())
            deviceName = getResources().getString(R.string.device);

        String message;
        // For example, with a count of 3 the long message is shown with {DEVICE_NAME} replaced.
        // With counts 0 to 2 the short message is built with String.format and the device name.
        if (mConnectionRetryCount >= MAX_CONNECTION_RETRY_COUNT) {
            message = getResources().getString(R.string.msg_max_connection_retry_failure);
            CtUtilityToast.MessageBoxLongDuration(getApplicationContext(),
                    message.replace("{DEVICE_NAME}", deviceName));
        } else {
            message = String.format(getResources().getString(R.string.msg_rfcomm_connection_failure), deviceName);
            CtUtilityToast.MessageBox(getApplicationContext(), message);
        }

        if (spkDialog != null) {
            spkDialog.dismiss();
            spkDialog = null;
        }
        if (micDialog != null) {
            micDialog.dismiss();
            micDialog = null;
        }

        // Rebuilds the right page with the mask unchanged, so it is created again for the failed
        // state.
        resetAdapter();
    }

    /**
     * The helpers from here to showDefaultFeatureMenu forward to the left menu only when it
     * exists. Before it does, they do nothing or just log.
     */
    private void setLeftFragmentRFCommState(boolean isRFCommOpen) {
        if (mFragmentLeftMenu != null) {
            mFragmentLeftMenu.setRFCommOpen(isRFCommOpen);
        }
    }

    private void showNoDevicePanel() {
        if (mFragmentLeftMenu != null) {
            mFragmentLeftMenu.showNoDevicePanel();
        }
        else {
            CtUtilityLogger.d(TAG, "updateUI() - mFragmentLeftMenu is null.");
        }
    }

    private void updateUI() {
        if (mFragmentLeftMenu != null) {
            mFragmentLeftMenu.updateUI();
        }
        else {
            CtUtilityLogger.d(TAG, "updateUI() - mFragmentLeftMenu is null.");
        }
    }

    private void updateVolumeWidgetUI() {
        if (mFragmentLeftMenu != null) {
            mFragmentLeftMenu.updateVolumeWidgetUI();
        }
        else {
            CtUtilityLogger.d(TAG, "updateVolumeWidgetUI() - mFragmentLeftMenu is null.");
        }
    }

    private void initDeviceStatus() {
        if (mFragmentLeftMenu != null) {
            mFragmentLeftMenu.initDeviceStatus();
        }
        else {
            CtUtilityLogger.d(TAG, "initDeviceStatus() - mFragmentLeftMenu is null.");
        }
    }

    private void showDefaultFeatureMenu() {
        if (mFragmentLeftMenu != null) {
            mFragmentLeftMenu.showDefaultFeatureMenu();
        }
        else {
            CtUtilityLogger.d(TAG, "showDefaultFeatureMenu() - mFragmentLeftMenu is null.");
        }
    }

    /**
     * Each call builds a new dialog instance and overwrites the stored reference. That reference
     * lets revoke, disconnect and failure dismiss the dialog later.
     */
    protected void showSpeakerProfileInfoDialog(int profileNum) {
        CtUtilityLogger.d(TAG, "showMicProfileInfoDialog() " + profileNum);

        if (spkDialog != null) {
            spkDialog = null;
        }
        spkDialog = DialogFragmentSpkProfileInfo.newInstance(profileNum);
        spkDialog.show(getSupportFragmentManager(), "dialogFragmentSpkProfileInfo");
    }

    protected void showMicProfileInfoDialog(int profileID) {
        CtUtilityLogger.d(TAG, "showMicProfileInfoDialog() " + profileID);

        if (micDialog != null) {
            micDialog = null;
        }

        // Integer division maps the given number to the dialog's number. For example, 8 gives 2
        // and 5 gives 1.
        int profileNum = profileID / 4;

        micDialog = DialogFragmentMicProfileInfo.newInstance(profileNum);
        micDialog.show(getSupportFragmentManager(), "dialogFragmentMicProfileInfo");
    }

    /**
     * Puts the mask in arg1 and the forced flag in arg2 as 1 or 0. Posting instead of calling
     * directly delays the load until the current callback returns, and only the last queued load
     * runs.
     */
    void sendMessageloadRightFragment(int selectionMask, boolean forced) {
        Message msg = new Message();
        msg.what = MSG_LOAD_RIGHT_FRAGMENT;
        msg.arg1 = selectionMask;
        msg.arg2 = forced?1:0;
        sAppHandler.sendMessage(msg);
    }

    void sendMessageLoadActivity(int nSelectedPage) {
        Message msg = new Message();
        msg.what = MSG_LOAD_ACTIVITY;
        msg.arg1 = nSelectedPage;
        sAppHandler.sendMessage(msg);
    }

    private void loadActivity(int page) { }

    private void loadRightFragment(int selectionMask, boolean forced) {
        CtUtilityLogger.v(TAG, "loadRightFragment():" + selectionMask);

        // A load happens only when the mask changes or the caller forces it. A repeated unforced
        // selection of the same feature does nothing.
        if(mSelectionMask != selectionMask || forced) {

            // The profile, remote, Bluetooth and settings masks and any other positive mask not
            // listed here show the busy bar for 1000 ms while the page loads. Zero, negative and
            // the listed masks show none.
            if (selectionMask > 0 &&
                    selectionMask != MainFeatureItem.ITEM_MASK_BATTERY &&
                    selectionMask != MainFeatureItem.ITEM_MASK_SCOUT_MODE &&
                    selectionMask != MainFeatureItem.ITEM_MASK_SPEAKER_CONFIGURATION &&
                    selectionMask != MainFeatureItem.ITEM_MASK_SPEAKER_SETUP &&
                    selectionMask != MainFeatureItem.ITEM_MASK_CINEMATIC &&
                    selectionMask != MainFeatureItem.ITEM_MASK_MIXER &&
                    selectionMask != MainFeatureItem.ITEM_MASK_USER_PROFILE) {
                showAndHideBusyProgressBar(1000);
            }

            // The mask must be set before resetAdapter, because the new adapter's getItem and
            // getCount read it.
            mSelectionMask = selectionMask;
            resetAdapter();

            // The indicator is visible only with two pages, meaning the remote mask with
            // back-panel support. Otherwise it becomes INVISIBLE, unlike the GONE set in onCreate.
            mIndicator.setVisibility((mAdapterSelection.getCount() > 1) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Increments the user retry count, resets the check count, clears the revoked flag and arms
     * the busy check. The device work then runs off the main thread.
     */
    private void retryRFCommConnection() {
        mConnectionRetryCount++;
        mConnectionRetryCheckCount = 0;
        mIsControlRevoked = false;
        hideRetryButton();
        showBusyProgressBar(3000L);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("RetryTaskThread");
                // With a connected but inactive device that is supported, the device is
                // initialised again and the result comes back as a device event. With a connected
                // but unsupported device, nothing runs here, and the next busy check hides the
                // bar.
                if(mDeviceServices.getActiveDevice()==null && mDeviceServices.getConnectedDevice()!=null) {
                    if(mDeviceServices.isCurrentDeviceSupported()) {
                        CtUtilityLogger.d(TAG, "Retry - No Active Device.");

                        mDeviceServices.retryInitCurrentDevice();
                    }

                } else {
                    CtUtilityLogger.d(TAG, "Retry - Has Active Device or No Connected Device.");

                    try {
                        // In every other case, the thread waits 1000 ms and then runs onResume on
                        // the UI thread to repeat the normal resume path.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onResume();
                        }
                    });
                }
            }
        }).start();
    }

    private void handleRetryAppGuideDisplay(boolean isShow) {
        // The guide appears only when it is asked for and the "Hide App Guide Reset" preference is
        // still false. Once that preference is set, it stays hidden.
        if (isShow && !CtUtilitySharedPreference.getPreference(
                getApplicationContext(), "SBCentralPreference",
                "Hide App Guide Reset", false)) {
            int[] locGuide = new int[2];
            int[] locRetry = new int[2];

            mAppGuide.setVisibility(View.VISIBLE);

            String message;
            String displayName;
            SCDevice connectedDevice = mDeviceServices.getConnectedDevice();

            displayName = (connectedDevice == null)? "" : connectedDevice.displayName();
            if(displayName == null || displayName.isEmpty())
                displayName = getResources().getString(R.string.device);

            message = getResources().getString(R.string.msg_guide_retry).replace("(device name)", displayName);
            mAppGuideDescription.setText(message);

            mFragmentLeftMenu.getRetryButtonPosition(locGuide);
            mRetryButton.getLocationOnScreen(locRetry);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRetryButton.getLayoutParams();

            // Moves the overlay's retry button by the on-screen offset between the two buttons.
            // For example, a menu button at (100, 400) and an overlay button at (60, 380) add 40
            // to the left margin and 20 to the top margin.
            lp.leftMargin += (locGuide[0] - locRetry[0]);
            lp.topMargin += (locGuide[1] - locRetry[1]);

            mRetryButton.setLayoutParams(lp);
        } else {
            mAppGuide.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the overlay, optionally starts a retry, and always saves the preference, so a guide
     * closed either way is not shown again.
     */
    private void closeAppGuideDisplay(boolean isRetry) {
        mAppGuide.setVisibility(View.GONE);
        if (isRetry) {
            retryRFCommConnection();
        }
        // Set preference to prevent app guide re-occurrence.
        CtUtilitySharedPreference.setPreference(
                getApplicationContext(), "SBCentralPreference",
                "Hide App Guide Reset", true);
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
    @Override
    public void onPageScrollStateChanged(int state) { }
    @Override
    public void onPageSelected(int position) {
        CtUtilityLogger.v(TAG, "onPageSelected:" + position);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Regaining focus while mIsOnResume is false runs onResume again. This covers an earlier
        // resume that stopped because the left menu did not exist yet.
        if(hasFocus && !mIsOnResume){
            CtUtilityLogger.i(TAG, "onWindowFocusChanged()");
            onResume();
        }
    }

    /**
     * Messages are ignored once the activity is collected or finishing. Checking hasMessages
     * inside each case means only the newest message of a burst acts.
     */
    static class StaticHandler extends Handler {
        WeakReference<DeviceMainActivity> mTarget = null;

        public StaticHandler(DeviceMainActivity activity) {
            mTarget = new WeakReference<DeviceMainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceMainActivity obj = mTarget.get();
            if(obj!=null){
                if( !obj.isFinishing() ) {
                    switch (msg.what) {
                        case MSG_LOAD_RIGHT_FRAGMENT:
                            if(!this.hasMessages(MSG_LOAD_RIGHT_FRAGMENT)) {
                                obj.loadRightFragment(msg.arg1, msg.arg2 == 1);
                            }
                            break;
                        case MSG_LOAD_ACTIVITY:
                            if(!this.hasMessages(MSG_LOAD_ACTIVITY)) {
                                obj.loadActivity(msg.arg1);
                            }
                            break;
                        case MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR:
                            if(!this.hasMessages(MSG_CHECK_AND_HIDE_BUSY_PROGRESS_BAR)) {
                                obj.checkAndHideBusyProgressBar();
                            }
                            break;
                        case MSG_HIDE_BUSY_PROGRESS_BAR:
                            if(!this.hasMessages(MSG_HIDE_BUSY_PROGRESS_BAR)) {
                                obj.hideBusyProgressBar();
                            }
                            break;
                        case MSG_HANDLE_RESUME:
                            if(!this.hasMessages(MSG_HANDLE_RESUME)) {
                                obj.onResume();
                            }
                            break;
                    }
                }
            }
        }
    }
    /**
     * Unlike StaticHandler, this one does not check isFinishing and handles every event, with no
     * merging of duplicates.
     */
    static class StaticDeviceEventHandler extends Handler {
        private WeakReference<DeviceMainActivity> mTarget = null;

        StaticDeviceEventHandler(DeviceMainActivity activity) {
            mTarget = new WeakReference<DeviceMainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceMainActivity obj = mTarget.get();
            if(obj!=null){
                DeviceEvent deviceEvent = (DeviceEvent) msg.obj;
                switch (deviceEvent) {
                    // Ready and connected hide the retry button and arm the busy check before
                    // their handlers run. Connected, disconnected and revoke then rebuild the
                    // right adapter. Both failure events only call handleRFCommConnectFailure,
                    // which rebuilds the adapter itself unless control is held.
                    case eDeviceEvent_DeviceReady:
                        obj.hideRetryButton();
                        obj.showBusyProgressBar(3000L);
                        obj.handleDeviceReady();
                        break;
                    case eDeviceEvent_Connected:
                        obj.hideRetryButton();
                        obj.showBusyProgressBar(3000L);
                        obj.handleDeviceConnected();
                        obj.resetAdapter();
                        break;
                    case eDeviceEvent_Disconnected:
                        obj.hideRetryButton();
                        obj.handleDeviceDisconnected();
                        obj.resetAdapter();
                        break;
                    case eDeviceEvent_RFCommConnectFailure:
                        obj.handleRFCommConnectFailure();
                        break;
                    case eDeviceEvent_ControlStateError:
                        // Handled the same as eDeviceEvent_RFCommConnectFailure.
                        obj.handleRFCommConnectFailure();
                        break;
                    case eDeviceEvent_ControlRevoke:
                        obj.handleControlPermissionRevoke();
                        obj.resetAdapter();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A single-page adapter whose getItem creates the left menu once and then keeps returning that
     * same instance.
     */
    class LeftMenuAdapter extends FragmentStatePagerAdapter {
        public LeftMenuAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if( mFragmentLeftMenu ==  null ) {
                mFragmentLeftMenu = FragmentLeftMenu.newInstance(position);
                mFragmentLeftMenu.setRFCommOpen(mIsRFCommOpen); // Setting device state to block fragment update when no device is available.
                mFragmentLeftMenu.setListener(mLeftMenuListener);
            }
            return mFragmentLeftMenu;
        }

        /**
         * After the pager's first update following creation or a new intent, the adapter posts one
         * resume message if a full resume has not run yet. Removing earlier copies first leaves at
         * most one pending.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);

            if(!mIsFinishUpdate) {
                if(!mIsOnResume) {
                    CtUtilityLogger.v(TAG, "finishUpdate() - onResume");
                    sAppHandler.removeMessages(MSG_HANDLE_RESUME);
                    sAppHandler.sendEmptyMessage(MSG_HANDLE_RESUME);
                }
                mIsFinishUpdate = true;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            CtUtilityLogger.v(TAG, "destroyItem() - position: " + position);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-request the page whenever
            // notifyDataSetChanged is called.
            return POSITION_NONE;
        }
    }

    /**
     * getItem builds a new fragment from mSelectionMask and the edit flags each time it is called.
     * Remote pages are the exception and come from mRemoteFragments.
     */
    class RightSelectionAdapter extends FragmentStatePagerAdapter {
        public RightSelectionAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            CtUtilityLogger.d(TAG, "RightFragment getItem():" + position);

            // mSelectionMask holds the feature bit chosen in the left menu.
            switch (mSelectionMask) {
                case MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE:
                    CtUtilityLogger.d(TAG, "mIsEditSBXProfile: " + mIsEditSBXProfile);

                    if (mIsEditSBXProfile) {
                        FragmentSBXPage f = FragmentSBXPage.newInstance(position);
                        f.setListener(mFragmentSBXPageListener);
                        mRightFragment = f;
                    }
                    else {
                        // Up to three speaker profiles use the Selection2 page, and more use the
                        // other selection page. For example, 3 profiles give
                        // FragmentSpkProfileSelection2Page and 4 give
                        // FragmentSpkProfileSelectionPage.
                        if (mDeviceServices.profileSettings().getNumSpkProfiles() <= 3) {
                            FragmentSpkProfileSelection2Page f = FragmentSpkProfileSelection2Page.newInstance(position);
                            f.setListener(mFragmentSpkProfileSelection2Listener);
                            mRightFragment = f;
                        }
                        else {
                            FragmentSpkProfileSelectionPage f = FragmentSpkProfileSelectionPage.newInstance(position);
                            f.setListener(mFragmentSpkProfileSelectionListener);
                            mRightFragment = f;
                        }
                    }
                    break;
                case MainFeatureItem.ITEM_MASK_MIC_PROFILE:
                    CtUtilityLogger.d(TAG, "mIsEditCrystalVoiceProfile: " + mIsEditCrystalVoiceProfile);

                    if (mIsEditCrystalVoiceProfile) {
                        FragmentCrystalVoicePage f = FragmentCrystalVoicePage.newInstance(position);
                        f.setListener(mFragmentCrystalVoicePageListener);
                        mRightFragment = f;
                    }
                    else {
                        FragmentMicProfileSelectionPage f = FragmentMicProfileSelectionPage.newInstance(position);
                        f.setListener(mFragmentMicProfileListener);
                        mRightFragment = f;
                    }
                    break;
                case MainFeatureItem.ITEM_MASK_SCOUT_MODE:
                    mRightFragment = FragmentScoutModePage.newInstance(position);
                    break;
                case MainFeatureItem.ITEM_MASK_SPEAKER_CONFIGURATION:
                    mRightFragment = FragmentSpkConfigurationPage.newInstance(position);
                    break;
                case MainFeatureItem.ITEM_MASK_SPEAKER_SETUP:
                    mRightFragment = FragmentSpkCalibrationPage.newInstance(position);
                    break;
                case MainFeatureItem.ITEM_MASK_CINEMATIC:
                    mRightFragment = FragmentCinematicPage.newInstance(position);
                    break;
                case MainFeatureItem.ITEM_MASK_MIXER:
                    mRightFragment = FragmentMixerPage.newInstance(position);
                    break;
                case MainFeatureItem.ITEM_MASK_BATTERY:
                    mRightFragment = FragmentBatteryPage.newInstance(position);
                    break;
                case MainFeatureItem.ITEM_MASK_REMOTE:
                    // The cache grows until it holds an entry at the requested position. Position
                    // 0 adds a front-panel page, any other position adds back-panel pages, and
                    // each page is created with its cache index.
                    while( mRemoteFragments.size() <= position) {
                        if(position == 0) {
                            FragmentRemoteFrontPanelPage page = FragmentRemoteFrontPanelPage.newInstance(mRemoteFragments.size());

                            mRemoteFragments.add(page);
                        }else {
                            FragmentRemoteBackPanelPage page = FragmentRemoteBackPanelPage.newInstance(mRemoteFragments.size());

                            mRemoteFragments.add(page);
                        }
                    }
                    mRightFragment = mRemoteFragments.get(position);
                    break;
                case MainFeatureItem.ITEM_MASK_USER_PROFILE:
                    mRightFragment = FragmentUserProfilePage.newInstance(position);
                    break;
                case MainFeatureItem.ITEM_MASK_BLUETOOTH:
                    mRightFragment = FragmentBluetoothPage.newInstance(position, false);
                    break;
                case MainFeatureItem.ITEM_MASK_SETTING:
                    mRightFragment = FragmentSettingsPage.newInstance(position);
                    break;
                default:
                    // Masks with no case of their own, including zero, show the device image page.
                    mRightFragment = FragmentDeviceImage.newInstance(position);
                    break;
            }
            return mRightFragment;
        }

        @Override
        public int getCount() {
            switch (mSelectionMask) {
                case MainFeatureItem.ITEM_MASK_REMOTE:
                    // Only the remote mask can have two pages, and only when back-panel control is
                    // supported.
                    return ((mDeviceServices.supportRemoteBackPanelControl()) ? 2 : 1);
                default:
                    return 1;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Makes a new adapter instead of notifying the old one, so the pager asks for every right page
     * again through getItem. The offscreen limit and indicator binding are set again on the new
     * adapter.
     */
    private void resetAdapter() {
        mAdapterSelection = new RightSelectionAdapter(getSupportFragmentManager());
        mPagerSelection.setOffscreenPageLimit(1);
        mPagerSelection.setAdapter(mAdapterSelection);
        mIndicator.setViewPager(mPagerSelection);
    }
}
