/*
 * Shows the Bluetooth control screen as a one-page pager of FragmentBluetoothPage, plus a button
 * that opens the quick-pair dialog. When started with the CENTRAL_BLUETOOTH intent action, it
 * hides the bottom bar and builds its page in a control-only mode. Otherwise a BottomBarController
 * wires the bottom tabs with devices selected. The device-event listener is built in onCreate,
 * added in onResume and removed in onPause, so DeviceServices events reach this screen only while
 * it is in the foreground.
 */
package com.fennolor.central.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fennolor.central.AppServices;
import com.fennolor.central.BottomBarTab;
import com.fennolor.central.DialogFragmentQuickPair;
import com.fennolor.central.FragmentBluetoothPage;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class BluetoothActivity extends FragmentActivity implements ViewPager.OnPageChangeListener{

    private static final String TAG = "BluetoothActivity";

    private FragmentPagerAdapter mAdapter;
    private ViewPager mPager;
    private Button mSBXConnectButton;
    private BottomBarController mBottomBarController;
    private DeviceServices.Listener mDeviceServicesListener = null;
    private DeviceServices mDeviceServices;
    private CirclePageIndicator mIndicator = null;
    /**
     * Pages created so far, indexed by pager position; filled lazily by MyAdapter.getItem and kept
     * for the activity's lifetime.
     */
    private ArrayList<FragmentBluetoothPage> mPageFragments = new ArrayList<FragmentBluetoothPage>();
    /**
     * Page count reported to the pager; it stays 0 until the end of onCreate sets it to 1.
     */
    private int mFragmentsCount = 0;
    /**
     * Set at most once in onCreate from the launch action, before any page exists, so every page
     * created later gets the same mode.
     */
    private boolean mIsLoadedForBTControlOnly = false; // default full control
                                                       // mode
    

/** Inner class for maintaining multiple fragment page **/
    class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Besides returning the count, this toggles the indicator: with exactly one page it is
            // removed from the layout (GONE), otherwise it is shown, so mIndicator must be
            // assigned before the pager first asks.
            CtUtilityLogger.v(TAG, "getCount:" + mFragmentsCount);
            if (mFragmentsCount == 1) {
                mIndicator.setVisibility(View.GONE);
            } else {
                mIndicator.setVisibility(View.VISIBLE);
            }
            return mFragmentsCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates every missing page up to the requested position, so each page's index equals
            // its list slot; e.g. position 2 on an empty list creates pages 0, 1 and 2.
            while (mPageFragments.size() <= position) {
                FragmentBluetoothPage f = FragmentBluetoothPage.newInstance(mPageFragments.size(), mIsLoadedForBTControlOnly);
                mPageFragments.add(f);
            }
            return mPageFragments.get(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // main layout setting
        setContentView(R.layout.bluetooth_control_mobile);

        String action = getIntent().getAction();
        CtUtilityLogger.i(TAG, "Action:" + action);
        // A case-insensitive match on the launch action selects control-only mode; a null action
        // from a plain launch keeps full-control mode with the bottom bar.
        if ((action != null) && (action.equalsIgnoreCase("android.intent.action.CENTRAL_BLUETOOTH"))) {

            CtUtilityLogger.i(TAG, "Hide the bottom bar");
            ((LinearLayout) findViewById(R.id.bottomButtons)).setVisibility(LinearLayout.INVISIBLE);
            mIsLoadedForBTControlOnly = true;
        }
        
        /* Handle BottomBar */
        if (!mIsLoadedForBTControlOnly) {
            // In control-only mode no controller is made, so mBottomBarController stays null and
            // the hidden tab buttons get no listeners.
            mBottomBarController = new BottomBarController(this);
            mBottomBarController.initView(BottomBarTab.devices);
        }
        mAdapter = new MyAdapter(getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.pager);
        // Looked up before setAdapter because getCount touches the indicator whenever the pager
        // queries the count.
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);

        mSBXConnectButton = (Button) findViewById(R.id.btn_sbx_connect);
        mSBXConnectButton.setVisibility(View.VISIBLE);

        mSBXConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuickPairDialog();
            }
        });

        // The shared AppServices must be initialised with the application context before
        // deviceServices() is read.
        AppServices.instance().init(this.getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();
        // Only built here; registration is tied to onResume and onPause.
        mDeviceServicesListener = new DeviceServices.Listener() {
            @Override
            public void eventCallback(DeviceEvent deviceEvent) {
                CtUtilityLogger.i(TAG, "eventCallback - " + deviceEvent);
                switch (deviceEvent) {
                case eDeviceEvent_ControlRevoke:
                    handleControlPermissionRevoke();
                    break;
                case eDeviceEvent_Disconnected:
                    handleDeviceDisconnected();
                    break;
                case eDeviceEvent_RFCommConnectFailure:
                    handleRFCommConnectFailure();
                    break;
                // A control-state error is routed to the same handler as an RFCOMM connection
                // failure.
                case eDeviceEvent_ControlStateError:
                    handleRFCommConnectFailure();
                default:
                    break;
                }
            }
        };

        // Raising the count from 0 to 1 and notifying makes the pager call getCount again and
        // build page 0 through getItem; with a single page the indicator is also hidden.
        mFragmentsCount = 1; // show only 1 page
        mAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mDeviceServices.addListener(mDeviceServicesListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removes the same listener instance that onResume added.
        mDeviceServices.removeListener(mDeviceServicesListener);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        /** clean all view components before exit the page **/
        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
    }
    
    /**
     * This method will initiate and display the QuickPair dialog
     * 
     */
    private void showQuickPairDialog() {
        // Shown through the support fragment manager under the tag DialogFragmentQuickPair.
        DialogFragmentQuickPair dialog = new DialogFragmentQuickPair();
        dialog.show(getSupportFragmentManager(), "DialogFragmentQuickPair");
    }
    
    private void handleControlPermissionRevoke() {
        // A revoked control permission is reported with a toast built from the application
        // context.
        CtUtilityToast.MessageBox(this.getApplicationContext(), this.getResources().getString(R.string.msg_control_permission_revoke));
    }
    
    private void handleRFCommConnectFailure() {
    }

    private void handleDeviceDisconnected() {
        CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        CtUtilityLogger.v(TAG, "onPageScrollStateChanged:" + arg0);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        CtUtilityLogger.v(TAG, "onPageScrolled:" + arg0);
    }

    @Override
    public void onPageSelected(int arg0) {
        CtUtilityLogger.v(TAG, "onPageSelected:" + arg0);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle inState) {
        // Gives the bundle this class's loader so app-defined Parcelable values in it can be
        // unmarshalled.
        inState.setClassLoader(getClass().getClassLoader());

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Only logs; BottomBarController starts its intents with FLAG_ACTIVITY_NO_USER_ACTION,
        // which suppresses this callback for the activity being left when switching tabs.
        CtUtilityLogger.i(TAG, "OnUserLeaveHint()");

    }

}// EOC
