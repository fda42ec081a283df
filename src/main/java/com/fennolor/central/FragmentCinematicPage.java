/*
 * Shows a dynamic range (DRC) selector backed by DeviceServices' DDD settings. When the page
 * resumes and DRC is supported, it shows the selector and a busy bar with a 3000 ms timeout, then
 * requests the settings. The settings listener posts the reported range to a callback handler,
 * which checks the matching radio button and hides the bar. A user selection sends the chosen
 * range to dddSettings. Both handlers are static and hold the fragment weakly; onPause removes the
 * listener and empties both handler queues.
 */
package com.fennolor.central;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.fennolor.central.device.DDDSettings;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

public class FragmentCinematicPage extends BaseSizeDetectionFragment {
    private static final String TAG = "FragmentCinematicPage";
    // /////////////////////////////////////////////////////////////////////////
    // Constants
    // /////////////////////////////////////////////////////////////////////////
    private static final int MSG_SHOW_BUSY_PROGRESS_BAR = 0;
    /**
     * What values StaticAppHandler handles; only the hide message is sent in this code, always
     * with a delay.
     */
    private static final int MSG_HIDE_BUSY_PROGRESS_BAR = 1;

    // /////////////////////////////////////////////////////////////////////////
    // Variables
    // /////////////////////////////////////////////////////////////////////////
    private boolean mLayoutCreated = false;
    private DeviceServices mDeviceServices;

    // Views
    private RadioGroup mCinematicDRC_RadioGroup;
    private LinearLayout mCinematicDRC_LinearLayout;
    private ProgressBar mProgressBar;

    // Listeners
    private DDDSettings.Listener mDDDSettingsListener = null;
    private RadioGroup.OnCheckedChangeListener mCinematicDRC_RadioGroup_OnCheckedChangeListener = null;

    // /////////////////////////////////////////////////////////////////////////
    // Handlers
    // /////////////////////////////////////////////////////////////////////////
    private static StaticCallbackHandler sStaticCallbackHandler;
    private static StaticAppHandler sStaticAppHandler;

    // /////////////////////////////////////////////////////////////////////////
    // APIs
    // /////////////////////////////////////////////////////////////////////////
    public static FragmentCinematicPage newInstance(int sectionNumber) {
        FragmentCinematicPage fragment = new FragmentCinematicPage();
        initNewInstance(fragment, sectionNumber, R.layout.fragment_cinematic);
        return fragment;
    }

    @Override
    protected void createLayout(View rootView) {
        CtUtilityLogger.i(TAG, "createLayout()");

        // Init services
        AppServices.instance().init(getActivity().getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();

        sStaticAppHandler = new StaticAppHandler(this);
        sStaticCallbackHandler = new StaticCallbackHandler(this);

        // control views
        // DRC
        mCinematicDRC_LinearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_DRC);
        mCinematicDRC_RadioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup_DRC);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Both start hidden; onResume shows the DRC group only if the device supports it.
        mProgressBar.setVisibility(View.GONE);
        mCinematicDRC_LinearLayout.setVisibility(View.INVISIBLE);

        // RadioGroup
        mCinematicDRC_RadioGroup_OnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other checked id is ignored and sends nothing.
                switch (checkedId) {
                    case R.id.radioButton_DRC_Full:
                        mDeviceServices.dddSettings().setDRCRange(DDDSettings.DynamicRange.Full);
                        break;
                    case R.id.radioButton_DRC_Normal:
                        mDeviceServices.dddSettings().setDRCRange(DDDSettings.DynamicRange.Normal);
                        break;
                    case R.id.radioButton_DRC_Night:
                        mDeviceServices.dddSettings().setDRCRange(DDDSettings.DynamicRange.Night);
                        break;
                }
            }
        };
        mCinematicDRC_RadioGroup.setOnCheckedChangeListener(mCinematicDRC_RadioGroup_OnCheckedChangeListener);

        // Services Listener
        mDDDSettingsListener = new DDDSettings.Listener() {
            @Override
            public void updateDynamicRange(DDDSettings.DynamicRange dynamicRange) {
                // The listener does not touch views; it hands the range to the handler, which
                // updates the UI on its looper.
                final Message msg = sStaticCallbackHandler.obtainMessage();
                msg.obj = dynamicRange;
                sStaticCallbackHandler.sendMessage(msg);
            }
        };

        // Last step, so onResume and onPause never see half-initialised fields.
        mLayoutCreated = true;
    }

    @Override
    protected void redrawMainItemLayout() {
        CtUtilityLogger.i(TAG, "redrawMainItemLayout()");

        View rootView = getView();
        // getView must be non-null here.
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        CtUtilityLogger.i(TAG, "onResume()");

        if (mLayoutCreated) {
            // Registered before the request below, so the reply to getDDDSettings reaches this
            // page.
            mDeviceServices.dddSettings().addListener(mDDDSettingsListener);

            // Show UI if it's supported
            if (mDeviceServices.dddSettings().supportDolbyDigitalDRC()) {
                // The bar hides when a known range arrives, or after 3000 ms if none does.
                showBusyProgressBar(3000L);
                mCinematicDRC_LinearLayout.setVisibility(View.VISIBLE);

                mDeviceServices.dddSettings().getDDDSettings();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CtUtilityLogger.i(TAG, "onPause()");

        if (mLayoutCreated) {
            mDeviceServices.dddSettings().removeListener(mDDDSettingsListener);

            // Clears pending timeouts and queued range updates, so nothing runs against the paused
            // page.
            sStaticAppHandler.removeCallbacksAndMessages(null);
            sStaticCallbackHandler.removeCallbacksAndMessages(null);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // UI Update
    // /////////////////////////////////////////////////////////////////////////

    private void showBusyProgressBar(long delay) {
        // Any pending hide is dropped first, so the newest timeout wins; e.g. a call at 0 ms and
        // another at 1000 ms with 3000 ms delays hide the bar at 4000 ms.
        sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
        mProgressBar.setVisibility(View.VISIBLE);

        sStaticAppHandler.sendEmptyMessageDelayed(MSG_HIDE_BUSY_PROGRESS_BAR, delay);
    }

    private void hideBusyProgressBar() {
        sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
        mProgressBar.setVisibility(View.GONE);
    }

    private void updateDynamicRangeUI(DDDSettings.DynamicRange dynamicRange) {
        // The listener is detached while the matching button is checked in code; otherwise the
        // check would send the same range back through setDRCRange.
        mCinematicDRC_RadioGroup.setOnCheckedChangeListener(null);
        switch (dynamicRange) {
            case Full:
                mCinematicDRC_RadioGroup.check(R.id.radioButton_DRC_Full);
                hideBusyProgressBar();
                break;
            case Normal:
                mCinematicDRC_RadioGroup.check(R.id.radioButton_DRC_Normal);
                hideBusyProgressBar();
                break;
            case Night:
                mCinematicDRC_RadioGroup.check(R.id.radioButton_DRC_Night);
                hideBusyProgressBar();
                break;
            // Any other value leaves the selection unchanged and the busy bar waits for its
            // timeout.
            default:
                break;
        }
        mCinematicDRC_RadioGroup.setOnCheckedChangeListener(mCinematicDRC_RadioGroup_OnCheckedChangeListener);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Handlers
    // /////////////////////////////////////////////////////////////////////////
    static class StaticAppHandler extends Handler {
        WeakReference<FragmentCinematicPage> mTarget = null;

        StaticAppHandler(FragmentCinematicPage fragmentCinematicPage) {
            mTarget = new WeakReference<FragmentCinematicPage>(fragmentCinematicPage);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentCinematicPage target = mTarget.get();

            if (target != null) {
                switch (msg.what) {
                    case MSG_SHOW_BUSY_PROGRESS_BAR: {
                        target.showBusyProgressBar(3000L);
                    }
                    break;
                    // The hasMessages check keeps the bar visible while a later hide is still
                    // queued.
                    case MSG_HIDE_BUSY_PROGRESS_BAR: {
                        // Do not hide while a newer hide timeout is still pending
                        if (!hasMessages(MSG_HIDE_BUSY_PROGRESS_BAR))
                            target.hideBusyProgressBar();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Receives DDD settings callbacks as messages carrying a DynamicRange.
     */
    static class StaticCallbackHandler extends Handler {
        // Weak reference to the fragment, to prevent memory leak
        private WeakReference<FragmentCinematicPage> mTarget = null;

        StaticCallbackHandler(FragmentCinematicPage fragmentCinematicPage) {
            mTarget = new WeakReference<FragmentCinematicPage>(fragmentCinematicPage);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentCinematicPage self = mTarget.get();

            // Target is gone
            if (self == null) {
                return;
            }

            // Messages of any other type are ignored.
            if (msg.obj instanceof DDDSettings.DynamicRange)
                self.updateDynamicRangeUI((DDDSettings.DynamicRange) msg.obj);
        }
    }
}
