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
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * What the phone's device pages share, as the battery page does it: control of the active device
 * is requested in onResume and released in onPause, with the device listener active over the same
 * span, and the devices page is shown when there is no active device, another one became active,
 * or the link fails or is lost.
 */
public abstract class DevicePageActivity extends BasicMobileActivity {
    private static final String TAG = "DevicePageActivity";

    protected DeviceServices mDeviceServices;
    /**
     * Address of the device active at the last pause; null until the first pause.
     */
    private String mLastUsedDeviceAddress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppServices.instance().init(getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();
    }

    /**
     * Shows the pages under a title in the single-fragment layout; with one page the dots are
     * hidden.
     */
    protected void initPagerView(int titleRes, final Fragment... pages) {
        initView(R.layout.activity_single_fragment_top_bottom_bar_mobile, BottomBarTab.devices);
        ((TextView) findViewById(R.id.titleText)).setText(titleRes);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }
        });
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setVisibility(pages.length == 1 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDeviceServices.getActiveDevice() != null) {
            // Leave the page if a different device than at the last pause is active.
            if (mLastUsedDeviceAddress != null
                    && !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())) {
                showDevicesPage(true);
            }
            mDeviceServices.registerClientForDeviceCallback(this);
            mDeviceServices.requestControl();
        } else {
            showDevicesPage(false);
        }
        mDeviceServices.addListener(mDeviceServicesListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDeviceServices.getActiveDevice() != null) {
            mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
            mDeviceServices.releaseControl();
            mDeviceServices.unRegisterClientForDeviceCallback(this);
        }
        mDeviceServices.removeListener(mDeviceServicesListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
    }

    private final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener() {
        @Override
        public void eventCallback(DeviceEvent event) {
            CtUtilityLogger.i(TAG, "eventCallback - " + event);
            switch (event) {
                case eDeviceEvent_ControlRevoke:
                    ControlRevokedDialog.show(DevicePageActivity.this);
                    break;
                case eDeviceEvent_Disconnected:
                    handleDeviceDisconnected();
                    break;
                case eDeviceEvent_RFCommConnectFailure:
                case eDeviceEvent_ControlStateError:
                    mDeviceServices.setRfcommFailed(true);
                    mDeviceServices.setRFcommFailFromDeviceMainPage(false);
                    showDevicesPage(false);
                    break;
                default:
                    break;
            }
        }
    };

    protected void handleDeviceDisconnected() {
        showDevicesPage(false);
    }

    /**
     * Opens the devices page; this screen is finished too if finish is set.
     */
    protected void showDevicesPage(boolean finish) {
        showDevicesPage(this);
        if (finish) {
            finish();
        }
    }
}
