package com.fennolor.central.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.BottomBarTab;
import com.fennolor.central.ControlRevokedDialog;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * What the phone's profile screens share, as the other device pages do it: control of the active
 * device is requested in onResume and released in onPause, and the devices page is shown instead
 * when there is no active device, another one became active, or the link fails or is lost.
 */
public abstract class ProfilePageActivity extends BasicMobileActivity {
    private static final String TAG = "ProfilePageActivity";

    protected DeviceServices mDeviceServices;
    private String mLastUsedDeviceAddress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppServices.instance().init(getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();
    }

    /**
     * Shows one page under a title in the single-fragment layout.
     */
    protected void initSinglePageView(int titleRes, final Fragment page) {
        initView(R.layout.activity_single_fragment_top_bottom_bar_mobile, BottomBarTab.devices);
        ((TextView) findViewById(R.id.titleText)).setText(titleRes);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Fragment getItem(int position) {
                return page;
            }
        });
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDeviceServices.getActiveDevice() != null) {
            if (mLastUsedDeviceAddress != null
                    && !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())) {
                showDevicesPage();
            }
            mDeviceServices.registerClientForDeviceCallback(this);
            mDeviceServices.requestControl();
        } else {
            showDevicesPage();
        }
        mDeviceServices.addListener(mDeviceServicesListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDeviceServices.removeListener(mDeviceServicesListener);
        if (mDeviceServices.getActiveDevice() != null) {
            mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
            mDeviceServices.releaseControl();
            mDeviceServices.unRegisterClientForDeviceCallback(this);
        }
    }

    @Override
    protected void onDestroy() {
        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
        super.onDestroy();
    }

    private final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener() {
        @Override
        public void eventCallback(DeviceEvent event) {
            CtUtilityLogger.i(TAG, "eventCallback - " + event);
            switch (event) {
                case eDeviceEvent_ControlRevoke:
                    ControlRevokedDialog.show(ProfilePageActivity.this);
                    break;
                case eDeviceEvent_Disconnected:
                    CtUtilityToast.MessageBox(getApplicationContext(), getString(R.string.msg_device_disconnected));
                    showDevicesPage();
                    break;
                case eDeviceEvent_RFCommConnectFailure:
                case eDeviceEvent_ControlStateError:
                    mDeviceServices.setRfcommFailed(true);
                    mDeviceServices.setRFcommFailFromDeviceMainPage(false);
                    showDevicesPage();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens the devices page and finishes this screen, so Back does not return here.
     */
    protected void showDevicesPage() {
        showDevicesPage(this);
        finish();
    }
}
