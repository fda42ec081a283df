/*
 * Runs a step-by-step speaker polarity check: it shows the speakers of the reported configuration,
 * plays groups of speakers through the device services, and lets the user flip one speaker or the
 * rear pair while the group plays. show() registers the listeners and requests the configuration.
 * Each device report is posted to a static handler and applied by an update...UI method on that
 * handler's thread. Button clicks move mCurrentTestStep along an order that depends on the
 * configuration, restart the matching test and redraw the screen. The polarities first reported,
 * or the ones saved by Apply, are written back by resetSpeakerPolarity on Cancel or hide() while
 * mNeedReset is set.
 */
package com.fennolor.central;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.SpkConfigurationSettings;
import com.fennolor.central.device.SpkPolarity;
import com.fennolor.central.device.SpkSetupSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements the polarity, speaker-test and configuration listeners of the device layer. Those
 * report methods only pack their argument into a Message for sStaticCallbackHandler, so no view is
 * touched from the reporting thread. The owner pairs show() with hide(): show() adds the
 * registrations, and hide() removes them, drops queued reports and rolls back unsaved polarity
 * changes.
 */
public class FragmentSpkPolarityController implements SpkSetupSettings.SpkPolarityListener, SpkSetupSettings.SpkTestListener, SpkConfigurationSettings.Listener
{
    private static final String TAG = "FragmentSpkPolarityController";
    /**
     * What-codes for sStaticAppHandler. They may share values with the callback codes below
     * (MSG_HIDE_BUSY_PROGRESS_BAR and SPEAKER_CONFIGURATION_CALLBACK are both 1) because each set
     * is only ever sent to its own handler, so the values never meet in one switch.
     */
    private static final int MSG_SHOW_BUSY_PROGRESS_BAR    = 0;
    private static final int MSG_HIDE_BUSY_PROGRESS_BAR    = 1;
    /**
     * What-codes for sStaticCallbackHandler, one per device report. Each report method further
     * down sends exactly one of them, and handleMessage maps it back to the matching update...UI
     * method.
     */
    private static final int SPEAKER_CONFIGURATION_CALLBACK = 1;
    private static final int FRONT_LEFT_SPEAKER_POLARITY_CALLBACK = 3;
    private static final int FRONT_RIGHT_SPEAKER_POLARITY_CALLBACK = 4;
    private static final int CENTER_SPEAKER_POLARITY_CALLBACK = 5;
    private static final int SUBWOOFER_SPEAKER_POLARITY_CALLBACK = 6;
    private static final int REAR_LEFT_SPEAKER_POLARITY_CALLBACK = 7;
    private static final int REAR_RIGHT_SPEAKER_POLARITY_CALLBACK = 8;
    private static final int SIDE_LEFT_SPEAKER_POLARITY_CALLBACK = 9;
    private static final int SIDE_RIGHT_SPEAKER_POLARITY_CALLBACK = 10;
    private static final int SPEAKER_TEST_STARTED_CALLBACK = 31;
    private static final int SPEAKER_TEST_STOPPED_CALLBACK = 32;
    private static final int MULTI_SPEAKER_TEST_STARTED_CALLBACK = 33;
    /**
     * Static handler fields. Each constructor call replaces both, so messages and the busy-bar
     * timer reach the most recently constructed controller, which the handlers hold only weakly.
     */
    private static StaticAppHandler sStaticAppHandler;
    private static StaticCallbackHandler sStaticCallbackHandler;

    private boolean mIsInit = false;
    /**
     * True while the device may hold polarities that differ from the mOrigin* snapshot. It is set
     * by Start and by each invert that reaches the device. It is cleared by Apply, and by a
     * resetSpeakerPolarity call that had a non-empty list to write.
     */
    private boolean mNeedReset = false;
    /**
     * Current wizard step. START means no step is shown and nothing is under test. Cancel, Apply,
     * cancelPolarityCalibration and every configuration report put it back to START.
     */
    private SPEAKER_TEST_STEP mCurrentTestStep = SPEAKER_TEST_STEP.START;

    /**
     * Each flag turns true when the first polarity report for its speaker arrives. Nothing in this
     * class clears them, so only that first report per speaker after construction becomes the
     * speaker's origin value.
     */
    private boolean mIsFrontLeftInverseInit = false;
    private boolean mIsFrontRightInverseInit = false;
    private boolean mIsFrontCenterInverseInit = false;
    private boolean mIsRearLeftInverseInit = false;
    private boolean mIsRearRightInverseInit = false;
    private boolean mIsSubwooferInverseInit = false;

    /**
     * Polarities that Cancel or hide() restore, holding the same boolean the reports carry as
     * isInverse. They are filled from the first report per speaker and overwritten from the live
     * device values when Apply is pressed.
     */
    private boolean mOriginFrontLeftInverse = false;
    private boolean mOriginFrontRightInverse = false;
    private boolean mOriginFrontCenterInverse = false;
    private boolean mOriginRearLeftInverse = false;
    private boolean mOriginRearRightInverse = false;
    private boolean mOriginSubwooferInverse = false;

    /**
     * Set when startMultiSpeakerTest sends a test or the device reports one started. Cleared by
     * the stop report or by switching the test toggle off. hide(), step changes and configuration
     * reports check it to decide whether stopSpeakerTest must be sent.
     */
    private boolean mIsTestingSpeaker = false;
    /**
     * Service hub fetched once when the controller is constructed. Every device read and write
     * below goes through its spkSetupSettings() and spkConfigurationSettings() objects.
     */
    private DeviceServices mServices = AppServices.instance().deviceServices();
    /**
     * Optional host callback. When it is set, the host shows or hides its own cancel control and
     * this view's Cancel button stays hidden (see showCancelButton).
     */
    private Listener mListener = null;
    private ProgressBar mProgressBar;
    private TextView mSpkSetupNA;
    private TextView mSpkPolarityInfo;
    private LinearLayout mSpkImageLayout;
    private ImageView mSpkImageBackground;
    private ImageView mSpkImageFrontLeft;
    private ImageView mSpkImageFrontCenter;
    private ImageView mSpkImageFrontRight;
    private ImageView mSpkImageRearLeft;
    private ImageView mSpkImageRearRight;
    private ImageView mSpkImageSubwoofer;
    private Button mSpkPolarityStartButton;
    private Button mSpkPolarityCancelButton;
    private Button mSpkPolarityPreviousButton;
    private Button mSpkPolarityNextButton;
    private Button mSpkPolarityApplyButton;
    private ToggleButton mSpkPolarityTestButton;
    private CheckBox mSpkPolarityInvertCheckBox;

    /**
     * Runs the busy progress-bar timer. It keeps only a WeakReference to the controller, so a
     * pending delayed message does not keep a discarded controller reachable. A message whose
     * target has been collected is dropped.
     */
    static class StaticAppHandler extends Handler
    {
        WeakReference<FragmentSpkPolarityController> mTarget = null;

        /**
         * The implicit super() binds the handler to the Looper of the thread running this
         * constructor, so handleMessage runs on that thread.
         */
        StaticAppHandler(FragmentSpkPolarityController target)
        {
            mTarget = new WeakReference<FragmentSpkPolarityController>(target);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // get() returns null once the controller has been garbage-collected, and the message
            // is then ignored.
            FragmentSpkPolarityController target = mTarget.get();
            if(target != null)
            {
                switch(msg.what)
                {
                    // Re-arms the hide timer for 3000 ms through showBusyProgressBar, which first
                    // cancels any hide already pending.
                    case MSG_SHOW_BUSY_PROGRESS_BAR :
                        target.showBusyProgressBar(3000);
                        break;
                    case MSG_HIDE_BUSY_PROGRESS_BAR :
                        // a newer pending hide request takes over
                        if(hasMessages(MSG_HIDE_BUSY_PROGRESS_BAR) == false)
                            target.hideBusyProgressBar();
                        break;
                    default :
                        break;
                }
            }
        }
    }

    /**
     * Moves device reports onto the handler's thread and dispatches them by what-code to the
     * matching update...UI method. msg.obj carries the report value and is cast back to the type
     * its sender boxed. Like StaticAppHandler, it holds the controller weakly and skips messages
     * once the controller is gone.
     */
    static class StaticCallbackHandler extends Handler
    {
        private WeakReference<FragmentSpkPolarityController> mTarget = null;

        StaticCallbackHandler(FragmentSpkPolarityController target)
        {
            mTarget = new WeakReference<FragmentSpkPolarityController>(target);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FragmentSpkPolarityController target = mTarget.get();
            if(target != null)
            {
                // A configuration report rebuilds the whole screen, resets the wizard and may
                // trigger a new polarity request; see updateSpeakerConfigurationUI.
                if(msg.what == SPEAKER_CONFIGURATION_CALLBACK)
                {
                    CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_CONFIGURATION_CALLBACK");
                    // The cast holds because updateSpeakerConfiguration is the only sender of this
                    // code, and it always passes a SPEAKER_CONFIGURATION.
                    target.updateSpeakerConfigurationUI((SpkConfigurationSettings.SPEAKER_CONFIGURATION) msg.obj);
                }
                else if(msg.what == FRONT_LEFT_SPEAKER_POLARITY_CALLBACK)
                {
                    CtUtilityLogger.i(TAG, "handleMessage, FRONT_LEFT_SPEAKER_POLARITY_CALLBACK");
                    target.updateFrontLeftSpeakerPolarityUI((Boolean) msg.obj);
                    // Front left is the only report that hides the busy bar. A polarity request
                    // therefore counts as answered once this speaker reports, and the reports of
                    // the other speakers leave the bar to its 3 s timer.
                    target.hideBusyProgressBar();
                }
                else if(msg.what == FRONT_RIGHT_SPEAKER_POLARITY_CALLBACK)
                {
                    CtUtilityLogger.i(TAG, "handleMessage, FRONT_RIGHT_SPEAKER_POLARITY_CALLBACK");
                    target.updateFrontRightSpeakerPolarityUI((Boolean) msg.obj);
                }
                else if(msg.what == CENTER_SPEAKER_POLARITY_CALLBACK)
                {
                    CtUtilityLogger.i(TAG, "handleMessage, CENTER_SPEAKER_POLARITY_CALLBACK");
                    target.updateCenterSpeakerPolarityUI((Boolean) msg.obj);
                }
                else if(msg.what == SUBWOOFER_SPEAKER_POLARITY_CALLBACK)
                {
                    CtUtilityLogger.i(TAG, "handleMessage, SUBWOOFER_SPEAKER_POLARITY_CALLBACK");
                    target.updateSubwooferSpeakerPolarityUI((Boolean) msg.obj);
                }
                else if(msg.what == REAR_LEFT_SPEAKER_POLARITY_CALLBACK)
                {
                    CtUtilityLogger.i(TAG, "handleMessage, REAR_LEFT_SPEAKER_POLARITY_CALLBACK");
                    target.updateRearLeftSpeakerPolarityUI((Boolean) msg.obj);
                }
                else if(msg.what == REAR_RIGHT_SPEAKER_POLARITY_CALLBACK)
                {
                    CtUtilityLogger.i(TAG, "handleMessage, REAR_RIGHT_SPEAKER_POLARITY_CALLBACK");
                    target.updateRearRightSpeakerPolarityUI((Boolean) msg.obj);
                }
                else if(msg.what == SIDE_LEFT_SPEAKER_POLARITY_CALLBACK)
                {
                    // Side-speaker reports are logged and nothing else. There are no image, origin
                    // field or test step for these speakers here.
                    CtUtilityLogger.i(TAG, "handleMessage, SIDE_LEFT_SPEAKER_POLARITY_CALLBACK");
                }
                else if(msg.what == SIDE_RIGHT_SPEAKER_POLARITY_CALLBACK)
                {
                    CtUtilityLogger.i(TAG, "handleMessage, SIDE_RIGHT_SPEAKER_POLARITY_CALLBACK");
                }
                else if(msg.what == SPEAKER_TEST_STARTED_CALLBACK)
                {
                    CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_TEST_STARTED_CALLBACK");
                    // A single-speaker start report and a multi-speaker one (two branches down)
                    // both end in checking the test toggle and setting mIsTestingSpeaker.
                    target.updateSpeakerTestStartedUI((SpkSetupSettings.SPEAKER_TYPE) msg.obj);
                }
                else if(msg.what == SPEAKER_TEST_STOPPED_CALLBACK)
                {
                    CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_TEST_STOPPED_CALLBACK");
                    target.updateSpeakerTestStoppedUI();
                }
                else if(msg.what == MULTI_SPEAKER_TEST_STARTED_CALLBACK)
                {
                    CtUtilityLogger.i(TAG, "handleMessage, MULTI_SPEAKER_TEST_STARTED_CALLBACK");
                    // Unchecked cast. The object is the list that updateMultiSpeakerTestStarted
                    // received and put into the message.
                    target.updateMultiSpeakerTestStartedUI((ArrayList<SpkSetupSettings.SPEAKER_TYPE>) msg.obj);
                }
            }
        }
    }

    /**
     * Binds the controller to a view hierarchy that is already inflated. Every id looked up here
     * is expected to be present, because the later calls use these fields without null checks.
     */
    public FragmentSpkPolarityController(View view)
    {
        // The handlers are created before anything can schedule a message. Because both are
        // static, they are shared by every instance and now point at this one.
        sStaticAppHandler = new StaticAppHandler(this);
        sStaticCallbackHandler = new StaticCallbackHandler(this);
        mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        mSpkSetupNA = (TextView)view.findViewById(R.id.spkSetupNA);
        mSpkPolarityInfo = (TextView)view.findViewById(R.id.spkPolarityInfo);
        mSpkImageLayout = (LinearLayout)view.findViewById(R.id.layout_SpeakerImage);
        mSpkImageBackground = (ImageView)view.findViewById(R.id.imageViewSpeaker);
        mSpkImageFrontLeft = (ImageView)view.findViewById(R.id.imageViewSpeakerFrontLeft);
        mSpkImageFrontCenter = (ImageView)view.findViewById(R.id.imageViewSpeakerFrontCenter);
        mSpkImageFrontRight = (ImageView)view.findViewById(R.id.imageViewSpeakerFrontRight);
        mSpkImageRearLeft = (ImageView)view.findViewById(R.id.imageViewSpeakerRearLeft);
        mSpkImageRearRight = (ImageView)view.findViewById(R.id.imageViewSpeakerRearRight);
        mSpkImageSubwoofer = (ImageView)view.findViewById(R.id.imageViewSpeakerSubwoofer);
        mSpkPolarityStartButton = (Button)view.findViewById(R.id.buttonStart);
        mSpkPolarityCancelButton = (Button)view.findViewById(R.id.buttonCancel);
        mSpkPolarityPreviousButton = (Button)view.findViewById(R.id.buttonPrevious);
        mSpkPolarityNextButton = (Button)view.findViewById(R.id.buttonNext);
        mSpkPolarityApplyButton = (Button)view.findViewById(R.id.buttonApply);
        mSpkPolarityTestButton = (ToggleButton)view.findViewById(R.id.toggleButtonTest);
        mSpkPolarityInvertCheckBox = (CheckBox)view.findViewById(R.id.speakerPolarityInvertCheckBox);

        // The busy bar starts hidden. show() and testable configuration reports display it for a
        // timed period.
        mProgressBar.setVisibility(View.GONE);
        // All five step buttons share one click listener that dispatches on the view id. The
        // invert checkbox and the test toggle each have a listener of their own.
        mSpkPolarityInvertCheckBox.setOnCheckedChangeListener(mSpkPolarityCheckBox_OnCheckedChangedListener);
        mSpkPolarityStartButton.setOnClickListener(mSpkTestStepButton_OnClickListener);
        mSpkPolarityCancelButton.setOnClickListener(mSpkTestStepButton_OnClickListener);
        mSpkPolarityPreviousButton.setOnClickListener(mSpkTestStepButton_OnClickListener);
        mSpkPolarityNextButton.setOnClickListener(mSpkTestStepButton_OnClickListener);
        mSpkPolarityApplyButton.setOnClickListener(mSpkTestStepButton_OnClickListener);
        mSpkPolarityTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener);

        // Starting from UNKNOWN takes the default branch. The not-available text is hidden, the
        // info and image area become INVISIBLE (their space is kept), the step is START, and no
        // polarity request is sent until a real configuration arrives.
        updateSpeakerConfigurationUI(SpkConfigurationSettings.SPEAKER_CONFIGURATION.UNKNOWN);
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    /**
     * After this, showCancelButton falls back to the in-view Cancel button, and hideCancelButton
     * no longer calls the host.
     */
    public void removeListener()
    {
        if(mListener != null)
            mListener = null;
    }

    /**
     * Listeners are added before getSpeakerConfiguration is called, so its reply has a registered
     * receiver. The reply arrives through updateSpeakerConfiguration and continues in
     * updateSpeakerConfigurationUI. The busy bar shows for 3 s or until the front-left polarity
     * report hides it.
     */
    public void show()
    {
        mServices.spkSetupSettings().addSpkPolarityListener(this);
        mServices.spkSetupSettings().addSpkTestListener(this);
        mServices.spkConfigurationSettings().addListener(this);
        showBusyProgressBar(3 * 1000);
        mServices.spkConfigurationSettings().getSpeakerConfiguration();
    }

    /**
     * Unregisters first so no new report is posted. It then drops queued reports and the pending
     * busy-bar hide, and stops a running test. If mNeedReset is still set, it restores the
     * mOrigin* polarities, so inversions made without Apply are rolled back when the screen is
     * hidden.
     */
    public void hide()
    {
        mServices.spkSetupSettings().removeSpkPolarityListener(this);
        mServices.spkSetupSettings().removeSpkTestListener(this);
        mServices.spkConfigurationSettings().removeListener(this);
        // removeCallbacksAndMessages(null) clears every queued message of a handler. Reports
        // posted before the listeners were removed are discarded instead of updating a hidden
        // screen.
        sStaticAppHandler.removeCallbacksAndMessages(null);
        sStaticCallbackHandler.removeCallbacksAndMessages(null);

        if(mIsTestingSpeaker)
            mServices.spkSetupSettings().stopSpeakerTest();

        resetSpeakerPolarity();
    }

    /**
     * Restartable timeout: the pending hide is removed before a new one is posted, so the bar
     * hides timeDelayMillis after the latest call. Example: calls at t=0 and t=2000 ms with 3000
     * hide it at 5000 ms, not at 3000.
     */
    private void showBusyProgressBar(long timeDelayMillis)
    {
        sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
        mProgressBar.setVisibility(View.VISIBLE);
        sStaticAppHandler.sendEmptyMessageDelayed(MSG_HIDE_BUSY_PROGRESS_BAR, timeDelayMillis);
    }

    /**
     * Also clears the pending timed hide, because the bar is already hidden and a stale timer has
     * nothing left to do.
     */
    private void hideBusyProgressBar()
    {
        sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Shows one speaker image per channel of the configuration. The first number counts the front,
     * centre and rear speakers, and a trailing 1 adds the subwoofer. Example: 4.1 shows front
     * left, front right, rear left, rear right and subwoofer, and hides the centre. HEADPHONES
     * shows the not-available text instead.
     */
    private void updateSpeakerConfigurationUI(SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration)
    {
        // Starts true. Only HEADPHONES and the default branch clear it, and it alone decides
        // whether polarity settings are requested at the end.
        boolean canTestSpeakerPolarity = true;

        switch(speakerConfiguration)
        {
            case HEADPHONES :
                mSpkSetupNA.setVisibility(View.VISIBLE);
                mSpkPolarityInfo.setVisibility(View.GONE);
                mSpkImageLayout.setVisibility(View.GONE);
                canTestSpeakerPolarity = false;
                break;
            case STEREO_2_0 :
                mSpkSetupNA.setVisibility(View.GONE);
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                mSpkImageFrontCenter.setVisibility(View.GONE);
                mSpkImageFrontRight.setVisibility(View.VISIBLE);
                mSpkImageRearLeft.setVisibility(View.GONE);
                mSpkImageRearRight.setVisibility(View.GONE);
                mSpkImageSubwoofer.setVisibility(View.GONE);
                break;
            case MULTI_CHANNEL_2_1 :
                mSpkSetupNA.setVisibility(View.GONE);
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                mSpkImageFrontCenter.setVisibility(View.GONE);
                mSpkImageFrontRight.setVisibility(View.VISIBLE);
                mSpkImageRearLeft.setVisibility(View.GONE);
                mSpkImageRearRight.setVisibility(View.GONE);
                mSpkImageSubwoofer.setVisibility(View.VISIBLE);
                break;
            case MULTI_CHANNEL_3_0 :
                mSpkSetupNA.setVisibility(View.GONE);
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                mSpkImageFrontCenter.setVisibility(View.VISIBLE);
                mSpkImageFrontRight.setVisibility(View.VISIBLE);
                mSpkImageRearLeft.setVisibility(View.GONE);
                mSpkImageRearRight.setVisibility(View.GONE);
                mSpkImageSubwoofer.setVisibility(View.GONE);
                break;
            case MULTI_CHANNEL_3_1 :
                mSpkSetupNA.setVisibility(View.GONE);
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                mSpkImageFrontCenter.setVisibility(View.VISIBLE);
                mSpkImageFrontRight.setVisibility(View.VISIBLE);
                mSpkImageRearLeft.setVisibility(View.GONE);
                mSpkImageRearRight.setVisibility(View.GONE);
                mSpkImageSubwoofer.setVisibility(View.VISIBLE);
                break;
            case MULTI_CHANNEL_4_0 :
                mSpkSetupNA.setVisibility(View.GONE);
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                mSpkImageFrontCenter.setVisibility(View.GONE);
                mSpkImageFrontRight.setVisibility(View.VISIBLE);
                mSpkImageRearLeft.setVisibility(View.VISIBLE);
                mSpkImageRearRight.setVisibility(View.VISIBLE);
                mSpkImageSubwoofer.setVisibility(View.GONE);
                break;
            case MULTI_CHANNEL_4_1 :
                mSpkSetupNA.setVisibility(View.GONE);
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                mSpkImageFrontCenter.setVisibility(View.GONE);
                mSpkImageFrontRight.setVisibility(View.VISIBLE);
                mSpkImageRearLeft.setVisibility(View.VISIBLE);
                mSpkImageRearRight.setVisibility(View.VISIBLE);
                mSpkImageSubwoofer.setVisibility(View.VISIBLE);
                break;
            case MULTI_CHANNEL_5_0 :
                mSpkSetupNA.setVisibility(View.GONE);
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                mSpkImageFrontCenter.setVisibility(View.VISIBLE);
                mSpkImageFrontRight.setVisibility(View.VISIBLE);
                mSpkImageRearLeft.setVisibility(View.VISIBLE);
                mSpkImageRearRight.setVisibility(View.VISIBLE);
                mSpkImageSubwoofer.setVisibility(View.GONE);
                break;
            case MULTI_CHANNEL_5_1 :
                mSpkSetupNA.setVisibility(View.GONE);
                mSpkPolarityInfo.setVisibility(View.VISIBLE);
                mSpkImageLayout.setVisibility(View.VISIBLE);
                mSpkImageFrontLeft.setVisibility(View.VISIBLE);
                mSpkImageFrontCenter.setVisibility(View.VISIBLE);
                mSpkImageFrontRight.setVisibility(View.VISIBLE);
                mSpkImageRearLeft.setVisibility(View.VISIBLE);
                mSpkImageRearRight.setVisibility(View.VISIBLE);
                mSpkImageSubwoofer.setVisibility(View.VISIBLE);
                break;
            default :
                canTestSpeakerPolarity = false;
                mSpkSetupNA.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the layout space reserved while the
                // configuration is unknown or unlisted.
                mSpkPolarityInfo.setVisibility(View.INVISIBLE);
                mSpkImageLayout.setVisibility(View.INVISIBLE);
                break;
        }

        // Any configuration report returns the wizard to START and stops a running test, so a
        // group started for the previous configuration does not keep playing under the new layout.
        mCurrentTestStep = SPEAKER_TEST_STEP.START;
        updateSpeakerPolarityTestStep();

        if(mIsTestingSpeaker)
            mServices.spkSetupSettings().stopSpeakerTest();

        if(canTestSpeakerPolarity)
        {
            // Polarity values are requested only for a testable configuration. Their replies fill
            // the mOrigin* fields when they first arrive, and the front-left reply hides this busy
            // bar.
            showBusyProgressBar(3 * 1000);
            mServices.spkSetupSettings().getSpeakerPolaritySettings();
        }
    }

    /**
     * Plays together the speakers of the current step. Steps for the centre or the subwoofer add
     * that speaker to the front pair. Example: FRONT_CENTER sends FRONT_LEFT, FRONT_RIGHT and
     * CENTER. At START nothing is sent and mIsTestingSpeaker is left unchanged.
     */
    private void startMultiSpeakerTest()
    {
        ArrayList<SpkSetupSettings.SPEAKER_TYPE> speakerList = new ArrayList<SpkSetupSettings.SPEAKER_TYPE>();

        // The list is chosen from the step alone, not from the configuration. getNextTestStep only
        // leads each configuration into steps whose speakers it has, e.g. 3.0 never reaches a rear
        // step.
        switch(mCurrentTestStep)
        {
        case FRONT_LEFT_RIGHT :
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT);
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT);
            break;
        case REAR_LEFT_RIGHT :
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT);
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT);
            break;
        case FRONT_REAR_PAIR :
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT);
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT);
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT);
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT);
            break;
        case FRONT_CENTER :
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT);
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT);
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.CENTER);
            break;
        case SUBWOOFER :
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT);
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT);
            speakerList.add(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER);
            break;
        default :
            return;
        }

        // The flag is set before the device confirms the test, so a step change or hide() right
        // afterwards still sends stopSpeakerTest.
        mIsTestingSpeaker = true;
        mServices.spkSetupSettings().startMultiSpeakerTest(speakerList);
    }

    /**
     * Steps in wizard order. getNextTestStep and getPreviousTestStep decide which steps a
     * configuration visits; e.g. 2.1 visits only FRONT_LEFT_RIGHT and SUBWOOFER.
     */
    private static enum SPEAKER_TEST_STEP { START, FRONT_LEFT_RIGHT, REAR_LEFT_RIGHT, FRONT_REAR_PAIR, FRONT_CENTER, SUBWOOFER };

    /**
     * A checkbox change made by the user toggles a device polarity. Code that sets the checkbox
     * detaches this listener first, so those changes send nothing.
     */
    private CompoundButton.OnCheckedChangeListener mSpkPolarityCheckBox_OnCheckedChangedListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            switch(buttonView.getId())
            {
                case R.id.speakerPolarityInvertCheckBox :
                    invertSpeakerPolarity();
                    break;
                default :
                    break;
            }
        }
    };

    /**
     * Flips the speaker that the current step lets the user adjust, by reading its present value
     * and writing the opposite. That is the right speaker of a left/right pair, both rear speakers
     * for FRONT_REAR_PAIR, or the centre or subwoofer alone. The checkbox state itself is not
     * read; it is derived again when polarity reports come in.
     */
    private void invertSpeakerPolarity()
    {
        boolean isInvert = false;

        switch(mCurrentTestStep)
        {
            case FRONT_LEFT_RIGHT :
                // The ternary is a plain negation: a current value of false gives true, and true
                // gives false. Example: at FRONT_LEFT_RIGHT with FRONT_RIGHT at true,
                // setSpeakerPolarity(FRONT_RIGHT, false) is sent.
                isInvert = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT) == false ? true : false;
                mServices.spkSetupSettings().setSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, isInvert);
                break;
            case REAR_LEFT_RIGHT :
                isInvert = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT) == false ? true : false;
                mServices.spkSetupSettings().setSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, isInvert);
                break;
            // Both rear speakers flip together in one setSpeakerPolarities call. Their polarity
            // relative to each other stays the same, while their polarity against the front pair
            // changes.
            case FRONT_REAR_PAIR :
                ArrayList<SpkPolarity> speakerPolarityList = new ArrayList<SpkPolarity>();
                isInvert = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT) == false ? true : false;
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, isInvert));
                isInvert = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT) == false ? true : false;
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, isInvert));
                mServices.spkSetupSettings().setSpeakerPolarities(speakerPolarityList);
                break;
            case FRONT_CENTER :
                isInvert = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.CENTER) == false ? true : false;
                mServices.spkSetupSettings().setSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.CENTER, isInvert);
                break;
            case SUBWOOFER :
                isInvert = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER) == false ? true : false;
                mServices.spkSetupSettings().setSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, isInvert);
                break;
            default :
                return;
        }

        // Reached only after a polarity was written, because the default branch returns early. It
        // marks that Cancel or hide() must restore the originals.
        mNeedReset = true;
    }

    /**
     * needReset selects the tail of the handler. When it is true, the originals are restored
     * (Cancel). When it is false and isApplied is unset, the test for the new step starts (Start,
     * Previous, Next). Apply does neither. Ids not listed return before anything is stopped or
     * redrawn.
     */
    private View.OnClickListener mSpkTestStepButton_OnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            boolean needReset = true;
            boolean isApplied = false;

            switch(v.getId())
            {
                // Start marks a reset as needed and writes every speaker of the configuration as
                // non-inverted before the first step plays, so the check begins from a known
                // state.
                case R.id.buttonStart :
                    mNeedReset = true;
                    initSpeakerPolarity();
                    mCurrentTestStep = SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT;
                    needReset = false;
                    break;
                // Cancel leaves needReset true, so the tail restores the originals and starts no
                // new test.
                case R.id.buttonCancel :
                    mCurrentTestStep = SPEAKER_TEST_STEP.START;
                    break;
                case R.id.buttonPrevious :
                    // Previous and Next keep the inversions made so far and start the test for the
                    // step they land on.
                    mCurrentTestStep = getPreviousTestStep();
                    needReset = false;
                    break;
                case R.id.buttonNext :
                    // Example: 5.1 at FRONT_REAR_PAIR becomes FRONT_CENTER. The old group is
                    // stopped, FRONT_LEFT, FRONT_RIGHT and CENTER play, and the buttons keep Next
                    // visible with Apply hidden, because SUBWOOFER still follows.
                    mCurrentTestStep = getNextTestStep();
                    needReset = false;
                    break;
                case R.id.buttonApply :
                    mCurrentTestStep = SPEAKER_TEST_STEP.START;
                    // Apply makes the present device values the new originals, so a later Cancel
                    // or hide() restores these rather than the first reported ones. mNeedReset is
                    // cleared because the device and the snapshot now agree.
                    mOriginFrontLeftInverse = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT);
                    mOriginFrontRightInverse = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT);
                    mOriginFrontCenterInverse = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.CENTER);
                    mOriginRearLeftInverse = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT);
                    mOriginRearRightInverse = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT);
                    mOriginSubwooferInverse = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER);
                    needReset = false;
                    isApplied = true;
                    mNeedReset = false;
                    break;
                default :
                    return;
            }

            // Stopped before any reset or restart, so the group of the previous step does not keep
            // playing alongside the new one.
            if(mIsTestingSpeaker)
                mServices.spkSetupSettings().stopSpeakerTest();

            if(needReset)
                resetSpeakerPolarity();
            else if (isApplied == false)
                startMultiSpeakerTest();

            // The redraw comes last, after mCurrentTestStep has its new value, so the text,
            // dimming, buttons and checkbox all match that step.
            updateSpeakerPolarityTestStep();
        }
    };

    /**
     * Writes false, the value the reports carry as isInverse, for every speaker of the current
     * configuration in one setSpeakerPolarities call. It leaves the mOrigin* fields alone, so
     * Cancel can still restore the values that were in place before Start.
     */
    private void initSpeakerPolarity()
    {
        ArrayList<SpkPolarity> speakerPolarityList = new ArrayList<SpkPolarity>();

        // The configuration is read from the settings object at click time, not from whatever
        // layout was last drawn.
        SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration = mServices.spkConfigurationSettings().currentSpeakerConfiguration();

        switch(speakerConfiguration)
        {
            case STEREO_2_0 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, false));
                break;
            case MULTI_CHANNEL_2_1 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, false));
                break;
            case MULTI_CHANNEL_3_0 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.CENTER, false));
                break;
            case MULTI_CHANNEL_3_1 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.CENTER, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, false));
                break;
            case MULTI_CHANNEL_4_0 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, false));
                break;
            case MULTI_CHANNEL_4_1 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, false));
                break;
            case MULTI_CHANNEL_5_0 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.CENTER, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, false));
                break;
            case MULTI_CHANNEL_5_1 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.CENTER, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, false));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, false));
                break;
            default :
                break;
        }

        // Nothing is sent when the list is empty, which is the case for HEADPHONES and for any
        // configuration not listed above.
        if(speakerPolarityList.isEmpty() == false)
            mServices.spkSetupSettings().setSpeakerPolarities(speakerPolarityList);
    }

    /**
     * Restores the mOrigin* value of each speaker the configuration has, in one call. It returns
     * at once unless mNeedReset is set, so Cancel followed by hide() writes only once per set of
     * changes.
     */
    private void resetSpeakerPolarity()
    {
        if(mNeedReset == false)
            return;

        ArrayList<SpkPolarity> speakerPolarityList = new ArrayList<SpkPolarity>();
        SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration = mServices.spkConfigurationSettings().currentSpeakerConfiguration();

        switch(speakerConfiguration)
        {
            case STEREO_2_0 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse));
                break;
            case MULTI_CHANNEL_2_1 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, mOriginSubwooferInverse));
                break;
            case MULTI_CHANNEL_3_0 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.CENTER, mOriginFrontCenterInverse));
                break;
            case MULTI_CHANNEL_3_1 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.CENTER, mOriginFrontCenterInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, mOriginSubwooferInverse));
                break;
            case MULTI_CHANNEL_4_0 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, mOriginRearLeftInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, mOriginRearRightInverse));
                break;
            case MULTI_CHANNEL_4_1 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, mOriginRearLeftInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, mOriginRearRightInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, mOriginSubwooferInverse));
                break;
            case MULTI_CHANNEL_5_0 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.CENTER, mOriginFrontCenterInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, mOriginRearLeftInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, mOriginRearRightInverse));
                break;
            case MULTI_CHANNEL_5_1 :
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, mOriginFrontLeftInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, mOriginFrontRightInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.CENTER, mOriginFrontCenterInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, mOriginRearLeftInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, mOriginRearRightInverse));
                speakerPolarityList.add(new SpkPolarity(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, mOriginSubwooferInverse));
                break;
            default :
                break;
        }

        // mNeedReset is cleared only when something was written. With an empty list, e.g. for
        // HEADPHONES, it stays set and a later call tries again.
        if(speakerPolarityList.isEmpty() == false)
        {
            mServices.spkSetupSettings().setSpeakerPolarities(speakerPolarityList);
            mNeedReset = false;
        }
    }

    /**
     * Turning the toggle on replays the group of the current step (at START nothing plays).
     * Turning it off clears the flag at once and asks the device to stop, without waiting for the
     * stop report.
     */
    private CompoundButton.OnCheckedChangeListener mSpkTestButton_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if(isChecked)
            {
                startMultiSpeakerTest();
            }
            else
            {
                mIsTestingSpeaker = false;
                mServices.spkSetupSettings().stopSpeakerTest();
            }
        }
    };

    /**
     * Derives the checkbox from live device values, not from a stored flag. For a left/right pair
     * it is checked when the two speakers differ. For FRONT_REAR_PAIR it is checked when front
     * left differs from rear left. For the centre or subwoofer it is checked when that speaker
     * itself reads true. At START the checkbox is left as it is.
     */
    private void updateSpeakerPolarityInverseCheckbox()
    {
        boolean checked = false;
        switch(mCurrentTestStep)
        {
        case FRONT_LEFT_RIGHT :
            // Example: FRONT_LEFT reads true and FRONT_RIGHT reads false, so the values differ and
            // the checkbox is checked. With both false it is unchecked.
            if(mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT) !=
                mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT))
                checked = true;
            break;
        case REAR_LEFT_RIGHT :
            if(mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT) !=
                mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT))
                checked= true;
            break;
        case FRONT_REAR_PAIR :
            if(mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT) !=
                mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT))
                checked = true;
            break;
        case FRONT_CENTER :
            // Here the checkbox shows the speaker's own value, because this step flips only this
            // one speaker.
            checked = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.CENTER);
            break;
        case SUBWOOFER :
            checked = mServices.spkSetupSettings().currentSpeakerPolarity(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER);
            break;
        default :
            return;
        }

        // The listener is detached around setChecked, because setChecked on a CompoundButton fires
        // onCheckedChanged, which would call invertSpeakerPolarity and flip a speaker again.
        mSpkPolarityInvertCheckBox.setOnCheckedChangeListener(null);
        mSpkPolarityInvertCheckBox.setChecked(checked);
        mSpkPolarityInvertCheckBox.setOnCheckedChangeListener(mSpkPolarityCheckBox_OnCheckedChangedListener);
    }

    /**
     * Redraws every part of the step UI from mCurrentTestStep. It reads the current device
     * polarities, so it is called after the step or the polarities change.
     */
    private void updateSpeakerPolarityTestStep()
    {
        updateTestSpeakerInfo();
        updateTestSpeakerImage();
        updateTestSpeakerButton();
        updateSpeakerPolarityInverseCheckbox();
    }

    /**
     * Reverses getNextTestStep for each configuration. 2.1 and 3.0 have two steps, so they return
     * FRONT_LEFT_RIGHT for any step. STEREO_2_0, unlisted configurations and the first step of the
     * longer orders fall through to START; the Previous button is disabled on that first step.
     */
    private SPEAKER_TEST_STEP getPreviousTestStep()
    {
        SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration = mServices.spkConfigurationSettings().currentSpeakerConfiguration();

        switch(speakerConfiguration)
        {
            case MULTI_CHANNEL_2_1 :
            case MULTI_CHANNEL_3_0 :
                return SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT;
            case MULTI_CHANNEL_3_1 :
                switch(mCurrentTestStep)
                {
                    case FRONT_CENTER :
                        return SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT;
                    case SUBWOOFER :
                        return SPEAKER_TEST_STEP.FRONT_CENTER;
                    default :
                        break;
                }
                break;
            case MULTI_CHANNEL_4_0 :
                switch(mCurrentTestStep)
                {
                    case REAR_LEFT_RIGHT :
                        return SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT;
                    case FRONT_REAR_PAIR :
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT;
                    default :
                        break;
                }
                break;
            case MULTI_CHANNEL_4_1 :
                switch(mCurrentTestStep)
                {
                    case REAR_LEFT_RIGHT :
                        return SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT;
                    case FRONT_REAR_PAIR :
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT;
                    case SUBWOOFER :
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR;
                    default :
                        break;
                }
                break;
            case MULTI_CHANNEL_5_0 :
                switch(mCurrentTestStep)
                {
                    case REAR_LEFT_RIGHT :
                        return SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT;
                    case FRONT_REAR_PAIR :
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT;
                    case FRONT_CENTER :
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR;
                    default :
                        break;
                }
                break;
            case MULTI_CHANNEL_5_1 :
                switch(mCurrentTestStep)
                {
                    case REAR_LEFT_RIGHT :
                        return SPEAKER_TEST_STEP.FRONT_LEFT_RIGHT;
                    case FRONT_REAR_PAIR :
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT;
                    case FRONT_CENTER :
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR;
                    case SUBWOOFER :
                        return SPEAKER_TEST_STEP.FRONT_CENTER;
                    default :
                        break;
                }
                break;
            default :
                break;
        }

        return SPEAKER_TEST_STEP.START;
    }

    /**
     * Step order per configuration: 3.1 is FRONT_LEFT_RIGHT, FRONT_CENTER, SUBWOOFER. 4.0 is
     * FRONT_LEFT_RIGHT, REAR_LEFT_RIGHT, FRONT_REAR_PAIR, and 4.1 then adds SUBWOOFER. 5.0 adds
     * FRONT_CENTER after FRONT_REAR_PAIR, and 5.1 then adds SUBWOOFER. 2.1 and 3.0 go straight to
     * their one extra step. A step with no successor, and STEREO_2_0, yield START, and
     * updateTestSpeakerButton hides Next on those last steps.
     */
    private SPEAKER_TEST_STEP getNextTestStep()
    {
        SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration = mServices.spkConfigurationSettings().currentSpeakerConfiguration();

        switch(speakerConfiguration)
        {
            case MULTI_CHANNEL_2_1 :
                return SPEAKER_TEST_STEP.SUBWOOFER;
            case MULTI_CHANNEL_3_0 :
                return SPEAKER_TEST_STEP.FRONT_CENTER;
            case MULTI_CHANNEL_3_1 :
                switch(mCurrentTestStep)
                {
                    case FRONT_LEFT_RIGHT :
                        return SPEAKER_TEST_STEP.FRONT_CENTER;
                    case FRONT_CENTER :
                        return SPEAKER_TEST_STEP.SUBWOOFER;
                    default :
                        break;
                }
                break;
            case MULTI_CHANNEL_4_0 :
                switch(mCurrentTestStep)
                {
                    case FRONT_LEFT_RIGHT :
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT;
                    case REAR_LEFT_RIGHT :
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR;
                    default :
                        break;
                }
                break;
            case MULTI_CHANNEL_4_1 :
                switch(mCurrentTestStep)
                {
                    case FRONT_LEFT_RIGHT :
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT;
                    case REAR_LEFT_RIGHT :
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR;
                    case FRONT_REAR_PAIR :
                        return SPEAKER_TEST_STEP.SUBWOOFER;
                    default :
                        break;
                }
                break;
            case MULTI_CHANNEL_5_0 :
                switch(mCurrentTestStep)
                {
                    case FRONT_LEFT_RIGHT :
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT;
                    case REAR_LEFT_RIGHT :
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR;
                    case FRONT_REAR_PAIR :
                        return SPEAKER_TEST_STEP.FRONT_CENTER;
                    default :
                        break;
                }
                break;
            case MULTI_CHANNEL_5_1 :
                switch(mCurrentTestStep)
                {
                    case FRONT_LEFT_RIGHT :
                        return SPEAKER_TEST_STEP.REAR_LEFT_RIGHT;
                    case REAR_LEFT_RIGHT :
                        return SPEAKER_TEST_STEP.FRONT_REAR_PAIR;
                    case FRONT_REAR_PAIR :
                        return SPEAKER_TEST_STEP.FRONT_CENTER;
                    case FRONT_CENTER :
                        return SPEAKER_TEST_STEP.SUBWOOFER;
                    default :
                        break;
                }
                break;
            default :
                break;
        }

        return SPEAKER_TEST_STEP.START;
    }

    /**
     * Picks the instruction string for the step. START shows the general info text.
     */
    private void updateTestSpeakerInfo()
    {
        switch(mCurrentTestStep)
        {
            case FRONT_LEFT_RIGHT :
                mSpkPolarityInfo.setText(R.string.speaker_configuration_polarity_test_front_left_right);
                break;
            case REAR_LEFT_RIGHT :
                mSpkPolarityInfo.setText(R.string.speaker_configuration_polarity_test_rear_left_right);
                break;
            case FRONT_REAR_PAIR :
                mSpkPolarityInfo.setText(R.string.speaker_configuration_polarity_test_front_rear_pair);
                break;
            case FRONT_CENTER :
                mSpkPolarityInfo.setText(R.string.speaker_configuration_polarity_test_front_center);
                break;
            case SUBWOOFER :
                mSpkPolarityInfo.setText(R.string.speaker_configuration_polarity_test_subwoofer);
                break;
            case START :
                mSpkPolarityInfo.setText(R.string.speaker_configuration_polarity_info);
                break;
            default :
                break;
        }
    }

    /**
     * Undims the speakers that the step plays and dims all others, matching the groups in
     * startMultiSpeakerTest. At START all are undimmed. Images hidden for the configuration are
     * set too, with no visible effect.
     */
    private void updateTestSpeakerImage()
    {
        switch(mCurrentTestStep)
        {
            case FRONT_LEFT_RIGHT :
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.CENTER, true);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, true);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, true);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, true);
                break;
            case REAR_LEFT_RIGHT :
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, true);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, true);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.CENTER, true);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, true);
                break;
            case FRONT_REAR_PAIR :
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.CENTER, true);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, true);
                break;
            case FRONT_CENTER :
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.CENTER, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, true);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, true);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, true);
                break;
            case SUBWOOFER :
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.CENTER, true);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, true);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, true);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, false);
                break;
            case START :
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.FRONT_LEFT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.CENTER, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.REAR_LEFT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.REAR_RIGHT, false);
                dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE.SUBWOOFER, false);
                break;
            default :
                break;
        }
    }

    /**
     * View.setAlpha(float), on a 0 to 1 scale, exists from API level 11, so newer devices get 0.5
     * for a dimmed speaker. Older ones use ImageView.setAlpha(int) on a 0 to 255 scale, where 200
     * is about 78 percent, a lighter dim.
     */
    private void dimSpeakerImage(SpkSetupSettings.SPEAKER_TYPE speakerType, boolean isDim)
    {
        if(android.os.Build.VERSION.SDK_INT >= 11)
        {
            float alpha = isDim ? 0.5F : 1.0F;
            switch(speakerType)
            {
                case FRONT_LEFT :
                    mSpkImageFrontLeft.setAlpha(alpha);
                    break;
                case FRONT_RIGHT :
                    mSpkImageFrontRight.setAlpha(alpha);
                    break;
                case CENTER :
                    mSpkImageFrontCenter.setAlpha(alpha);
                    break;
                case REAR_LEFT :
                    mSpkImageRearLeft.setAlpha(alpha);
                    break;
                case REAR_RIGHT :
                    mSpkImageRearRight.setAlpha(alpha);
                    break;
                case SUBWOOFER :
                    mSpkImageSubwoofer.setAlpha(alpha);
                    break;
                default :
                    break;
            }
        }
        else
        {
            int alpha = isDim ? 200 : 255;
            switch(speakerType)
            {
                case FRONT_LEFT :
                    mSpkImageFrontLeft.setAlpha(alpha);
                    break;
                case FRONT_RIGHT :
                    mSpkImageFrontRight.setAlpha(alpha);
                    break;
                case CENTER :
                    mSpkImageFrontCenter.setAlpha(alpha);
                    break;
                case REAR_LEFT :
                    mSpkImageRearLeft.setAlpha(alpha);
                    break;
                case REAR_RIGHT :
                    mSpkImageRearRight.setAlpha(alpha);
                    break;
                case SUBWOOFER :
                    mSpkImageSubwoofer.setAlpha(alpha);
                    break;
                default :
                    break;
            }
        }
    }

    /**
     * Shows Next on every step that has a successor, and Apply on the last step of the
     * configuration. At START only the Start button shows. On every later step, Previous, the test
     * toggle and the invert checkbox are visible and the cancel control is shown.
     */
    private void updateTestSpeakerButton()
    {
        // Read once up front. Only the steps whose last-step status depends on the configuration
        // look at it.
        SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration = mServices.spkConfigurationSettings().currentSpeakerConfiguration();

        switch(mCurrentTestStep)
        {
            case START :
                mSpkPolarityStartButton.setVisibility(View.VISIBLE);
                mSpkPolarityPreviousButton.setVisibility(View.GONE);
                mSpkPolarityNextButton.setVisibility(View.GONE);
                mSpkPolarityApplyButton.setVisibility(View.GONE);
                mSpkPolarityTestButton.setVisibility(View.GONE);
                mSpkPolarityInvertCheckBox.setVisibility(View.GONE);
                hideCancelButton();
                break;
            case FRONT_LEFT_RIGHT :
                switch(speakerConfiguration)
                {
                    // Stereo has a single step, so Apply takes the place of Next here.
                    case STEREO_2_0 :
                        mSpkPolarityStartButton.setVisibility(View.GONE);
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE);
                        mSpkPolarityNextButton.setVisibility(View.GONE);
                        mSpkPolarityApplyButton.setVisibility(View.VISIBLE);
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE);
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE);
                        showCancelButton();
                        break;
                    default :
                        mSpkPolarityStartButton.setVisibility(View.GONE);
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE);
                        mSpkPolarityNextButton.setVisibility(View.VISIBLE);
                        mSpkPolarityApplyButton.setVisibility(View.GONE);
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE);
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE);
                        showCancelButton();
                        break;
                }
                // Previous is disabled, not hidden, on the first step. Every later step enables it
                // again.
                mSpkPolarityPreviousButton.setEnabled(false);
                break;
            case REAR_LEFT_RIGHT :
                mSpkPolarityStartButton.setVisibility(View.GONE);
                mSpkPolarityPreviousButton.setVisibility(View.VISIBLE);
                mSpkPolarityNextButton.setVisibility(View.VISIBLE);
                mSpkPolarityApplyButton.setVisibility(View.GONE);
                mSpkPolarityTestButton.setVisibility(View.VISIBLE);
                mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE);
                mSpkPolarityPreviousButton.setEnabled(true);
                showCancelButton();
                break;
            case FRONT_REAR_PAIR :
                switch(speakerConfiguration)
                {
                    // 4.0 ends at FRONT_REAR_PAIR, so it shows Apply. 4.1, 5.0 and 5.1 continue
                    // from here and show Next.
                    case MULTI_CHANNEL_4_0 :
                        mSpkPolarityStartButton.setVisibility(View.GONE);
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE);
                        mSpkPolarityNextButton.setVisibility(View.GONE);
                        mSpkPolarityApplyButton.setVisibility(View.VISIBLE);
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE);
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE);
                        showCancelButton();
                        break;
                    default :
                        mSpkPolarityStartButton.setVisibility(View.GONE);
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE);
                        mSpkPolarityNextButton.setVisibility(View.VISIBLE);
                        mSpkPolarityApplyButton.setVisibility(View.GONE);
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE);
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE);
                        showCancelButton();
                        break;
                }
                mSpkPolarityPreviousButton.setEnabled(true);
                break;
            case FRONT_CENTER :
                switch(speakerConfiguration)
                {
                    // 3.0 and 5.0 have no subwoofer, so FRONT_CENTER is their last step. 3.1 and
                    // 5.1 go on to SUBWOOFER.
                    case MULTI_CHANNEL_3_0 :
                    case MULTI_CHANNEL_5_0 :
                        mSpkPolarityStartButton.setVisibility(View.GONE);
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE);
                        mSpkPolarityNextButton.setVisibility(View.GONE);
                        mSpkPolarityApplyButton.setVisibility(View.VISIBLE);
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE);
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE);
                        showCancelButton();
                        break;
                    default :
                        mSpkPolarityStartButton.setVisibility(View.GONE);
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE);
                        mSpkPolarityNextButton.setVisibility(View.VISIBLE);
                        mSpkPolarityApplyButton.setVisibility(View.GONE);
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE);
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE);
                        showCancelButton();
                        break;
                }
                mSpkPolarityPreviousButton.setEnabled(true);
                break;
            case SUBWOOFER :
                switch(speakerConfiguration)
                {
                    // SUBWOOFER is the last step of every configuration that has one, so these
                    // show Apply.
                    case MULTI_CHANNEL_2_1 :
                    case MULTI_CHANNEL_3_1 :
                    case MULTI_CHANNEL_4_1 :
                    case MULTI_CHANNEL_5_1 :
                        mSpkPolarityStartButton.setVisibility(View.GONE);
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE);
                        mSpkPolarityNextButton.setVisibility(View.GONE);
                        mSpkPolarityApplyButton.setVisibility(View.VISIBLE);
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE);
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE);
                        showCancelButton();
                        break;
                    default :
                        mSpkPolarityStartButton.setVisibility(View.GONE);
                        mSpkPolarityPreviousButton.setVisibility(View.VISIBLE);
                        mSpkPolarityNextButton.setVisibility(View.VISIBLE);
                        mSpkPolarityApplyButton.setVisibility(View.GONE);
                        mSpkPolarityTestButton.setVisibility(View.VISIBLE);
                        mSpkPolarityInvertCheckBox.setVisibility(View.VISIBLE);
                        showCancelButton();
                        break;
                }
                mSpkPolarityPreviousButton.setEnabled(true);
                break;
            default :
                break;
        }
    }

    /**
     * With a host listener, the host shows its own cancel control and the in-view button stays
     * hidden. Without one, the in-view Cancel button appears.
     */
    private void showCancelButton()
    {
        if(mListener != null)
        {
            mSpkPolarityCancelButton.setVisibility(View.GONE);
            mListener.showCancelButton();
        }
        else
        {
            mSpkPolarityCancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the in-view button and, through the listener, the host's control, so both are hidden
     * whichever one was in use.
     */
    private void hideCancelButton()
    {
        mSpkPolarityCancelButton.setVisibility(View.GONE);

        if(mListener != null)
            mListener.hideCancelButton();
    }

    /**
     * The first call records the value as the front-left origin. Every call mirrors the value in
     * the image's selected state and derives the checkbox again. The next five methods do the same
     * for their own speaker and image.
     */
    private void updateFrontLeftSpeakerPolarityUI(boolean isInverse)
    {
        if(mIsFrontLeftInverseInit == false)
        {
            mOriginFrontLeftInverse = isInverse;
            mIsFrontLeftInverseInit = true;
        }

        mSpkImageFrontLeft.setSelected(isInverse);
        updateSpeakerPolarityInverseCheckbox();
    }

    private void updateFrontRightSpeakerPolarityUI(boolean isInverse)
    {
        if(mIsFrontRightInverseInit == false)
        {
            mOriginFrontRightInverse = isInverse;
            mIsFrontRightInverseInit = true;
        }

        mSpkImageFrontRight.setSelected(isInverse);
        updateSpeakerPolarityInverseCheckbox();
    }

    private void updateCenterSpeakerPolarityUI(boolean isInverse)
    {
        if(mIsFrontCenterInverseInit == false)
        {
            mOriginFrontCenterInverse = isInverse;
            mIsFrontCenterInverseInit = true;
        }

        mSpkImageFrontCenter.setSelected(isInverse);
        updateSpeakerPolarityInverseCheckbox();
    }

    private void updateRearLeftSpeakerPolarityUI(boolean isInverse)
    {
        if(mIsRearLeftInverseInit == false)
        {
            mOriginRearLeftInverse = isInverse;
            mIsRearLeftInverseInit = true;
        }

        mSpkImageRearLeft.setSelected(isInverse);
        updateSpeakerPolarityInverseCheckbox();
    }

    private void updateRearRightSpeakerPolarityUI(boolean isInverse)
    {
        if(mIsRearRightInverseInit == false)
        {
            mOriginRearRightInverse = isInverse;
            mIsRearRightInverseInit = true;
        }

        mSpkImageRearRight.setSelected(isInverse);
        updateSpeakerPolarityInverseCheckbox();
    }

    private void updateSubwooferSpeakerPolarityUI(boolean isInverse)
    {
        if(mIsSubwooferInverseInit == false)
        {
            mOriginSubwooferInverse = isInverse;
            mIsSubwooferInverseInit = true;
        }

        mSpkImageSubwoofer.setSelected(isInverse);
        updateSpeakerPolarityInverseCheckbox();
    }

    /**
     * Syncs the toggle to a test the device reports as started. The listener is detached so
     * setChecked does not call startMultiSpeakerTest again.
     */
    private void updateSpeakerTestStartedUI(SpkSetupSettings.SPEAKER_TYPE speakerType)
    {
        mSpkPolarityTestButton.setOnCheckedChangeListener(null);
        mSpkPolarityTestButton.setChecked(true);
        mSpkPolarityTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener);
        mIsTestingSpeaker = true;
    }

    /**
     * Same sync for a multi-speaker start, which is the report that follows startMultiSpeakerTest.
     */
    private void updateMultiSpeakerTestStartedUI(ArrayList<SpkSetupSettings.SPEAKER_TYPE> speakerTypes)
    {
        mSpkPolarityTestButton.setOnCheckedChangeListener(null);
        mSpkPolarityTestButton.setChecked(true);
        mSpkPolarityTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener);
        mIsTestingSpeaker = true;
    }

    /**
     * Same pattern for a stop report: the toggle unchecks without sending another stopSpeakerTest.
     */
    private void updateSpeakerTestStoppedUI()
    {
        mSpkPolarityTestButton.setOnCheckedChangeListener(null);
        mSpkPolarityTestButton.setChecked(false);
        mSpkPolarityTestButton.setOnCheckedChangeListener(mSpkTestButton_OnCheckedChangeListener);
        mIsTestingSpeaker = false;
    }

    /**
     * The device-layer report methods only box the value into a Message for
     * sStaticCallbackHandler, because obj is an Object. Message.obtain takes a pooled message with
     * its target already set, and the screen update runs later in handleMessage on that handler's
     * thread. The polarity methods that follow use the same pattern.
     */
    @Override public void updateFrontLeftSpeakerPolarity(boolean isInverse)
    {
        Message msg = Message.obtain(sStaticCallbackHandler, FRONT_LEFT_SPEAKER_POLARITY_CALLBACK, Boolean.valueOf(isInverse));
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override public void updateFrontRightSpeakerPolarity(boolean isInverse)
    {
        Message msg = Message.obtain(sStaticCallbackHandler, FRONT_RIGHT_SPEAKER_POLARITY_CALLBACK, Boolean.valueOf(isInverse));
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override public void updateCenterSpeakerPolarity(boolean isInverse)
    {
        Message msg = Message.obtain(sStaticCallbackHandler, CENTER_SPEAKER_POLARITY_CALLBACK, Boolean.valueOf(isInverse));
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override public void updateSubwooferSpeakerPolarity(boolean isInverse)
    {
        Message msg = Message.obtain(sStaticCallbackHandler, SUBWOOFER_SPEAKER_POLARITY_CALLBACK, Boolean.valueOf(isInverse));
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override public void updateRearLeftSpeakerPolarity(boolean isInverse)
    {
        Message msg = Message.obtain(sStaticCallbackHandler, REAR_LEFT_SPEAKER_POLARITY_CALLBACK, Boolean.valueOf(isInverse));
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override public void updateRearRightSpeakerPolarity(boolean isInverse)
    {
        Message msg = Message.obtain(sStaticCallbackHandler, REAR_RIGHT_SPEAKER_POLARITY_CALLBACK, Boolean.valueOf(isInverse));
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override public void updateSideLeftSpeakerPolarity(boolean isInverse)
    {
        Message msg = Message.obtain(sStaticCallbackHandler, SIDE_LEFT_SPEAKER_POLARITY_CALLBACK, Boolean.valueOf(isInverse));
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override public void updateSideRightSpeakerPolarity(boolean isInverse)
    {
        Message msg = Message.obtain(sStaticCallbackHandler, SIDE_RIGHT_SPEAKER_POLARITY_CALLBACK, Boolean.valueOf(isInverse));
        sStaticCallbackHandler.sendMessage(msg);
    }

    /**
     * The speaker type travels as msg.obj and is cast back to SPEAKER_TYPE in handleMessage.
     */
    @Override public void updateSpeakerTestStarted(SpkSetupSettings.SPEAKER_TYPE speakerType)
    {
        Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_TEST_STARTED_CALLBACK, speakerType);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override public void updateMultiSpeakerTestStarted(ArrayList<SpkSetupSettings.SPEAKER_TYPE> speakerTypes)
    {
        Message msg = Message.obtain(sStaticCallbackHandler, MULTI_SPEAKER_TEST_STARTED_CALLBACK, speakerTypes);
        sStaticCallbackHandler.sendMessage(msg);
    }

    /**
     * The stop report has no payload, so an empty message carrying only the code is enough.
     */
    @Override public void updateSpeakerTestStopped()
    {
        sStaticCallbackHandler.sendEmptyMessage(SPEAKER_TEST_STOPPED_CALLBACK);
    }

    /**
     * Does what the in-view Cancel button does: stops a running test, returns to START, restores
     * the originals if mNeedReset is set, and redraws. It runs directly instead of through a
     * message, so it touches the views on the calling thread.
     */
    @Override
    public void cancelPolarityCalibration() {
        if (mIsTestingSpeaker) {
            mServices.spkSetupSettings().stopSpeakerTest();
        }
        mCurrentTestStep = SPEAKER_TEST_STEP.START;
        resetSpeakerPolarity();
        updateSpeakerPolarityTestStep();
    }

    /**
     * Posted like the other reports. The configuration enum is cast back in handleMessage and
     * redraws the whole screen there.
     */
    @Override public void updateSpeakerConfiguration(SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration)
    {
        Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_CONFIGURATION_CALLBACK, speakerConfiguration);
        sStaticCallbackHandler.sendMessage(msg);
    }

    /**
     * Configuration-listener events this screen does not react to. The empty bodies satisfy the
     * interface.
     */
    @Override public void updateBassManagementCrossoverFreq(int crossoverFreq){}
    @Override public void updateBassManagementEnable(boolean isEnable){}
    @Override public void updateBassManagementSubwooferBoostEnable(boolean isEnable){}
    @Override public void updateDirectModeEnable(boolean isEnable){}
    @Override public void updateFullRangeFrontLeftRightEnable(boolean isEnable){}
    @Override public void updateFullRangeRearLeftRightEnable(boolean isEnable){}
    @Override public void updateHeadphoneHighGainEnable(boolean isEnable){}
    @Override public void updatePowerAdapterHighWattageAvailable(boolean isEnable){}
    @Override public void updatePowerAdapterHighWattageEnable(boolean isEnable){}
    @Override public void updateSPDIFInDirectEnable(boolean isEnable){}
    @Override public void updateSpeakerConfigurationChanged(){}

    /**
     * Implemented by a host that has its own cancel control. The controller calls showCancelButton
     * on each step after START, and hideCancelButton when it is back at START.
     */
    public interface Listener
    {
        void showCancelButton();
        void hideCancelButton();
    }
}
