/*
 * Shows the user profile pages in a ViewPager under a title bar and the bottom bar, and holds
 * device control while in the foreground. MyAdapter creates FragmentUserProfilePage instances on
 * demand and keeps them in mPageFragments. mFragmentsCount, set to 1 at the end of onCreate,
 * decides both the page count and whether the indicator shows. onResume registers for device
 * callbacks, requests control and adds the event listener; onPause releases control, unregisters
 * and removes the listener. Disconnects, link failures and a changed device send the user to the
 * devices page through BottomBarController.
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
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.BottomBarTab;
import com.fennolor.central.ControlRevokedDialog;
import com.fennolor.central.FragmentUserProfilePage;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class UserProfileActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private final static String TAG = "UserProfileActivity";
    private DeviceServices mDeviceServices;

    private FragmentPagerAdapter mAdapter;
    private ViewPager mPager;
    private CirclePageIndicator mIndicator = null;
    /**
     * Built in onCreate, added in onResume and removed in onPause.
     */
    private DeviceServices.Listener mDeviceServicesListener = null;
    private BottomBarController mBottomBarController;
    private ArrayList<FragmentUserProfilePage> mPageFragments = new ArrayList<FragmentUserProfilePage>();

    /**
     * Until onCreate sets it to 1, the pager reports no pages.
     */
    private int mFragmentsCount = 0;
    /**
     * Cached in onPause before control is released, then compared with the active device on the
     * next resume.
     */
    private String mLastUsedDeviceAddress = null;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_single_fragment_top_bottom_bar_mobile);
        mBottomBarController = new BottomBarController(this);
        mBottomBarController.initView(BottomBarTab.devices);
        mAdapter = new MyAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);

        // The services must be initialised before deviceServices is read on the next line.
        AppServices.instance().init(getApplicationContext());
        
        mDeviceServices = AppServices.instance().deviceServices();
        
        mDeviceServicesListener = new DeviceServices.Listener() {
            @Override
            public void eventCallback(DeviceEvent event) {
                CtUtilityLogger.i(TAG, "eventCallback - " + event);
                
                switch (event) {
                    case eDeviceEvent_ControlRevoke:   
                        handleControlPermissionRevoke();
                        break;
                    case eDeviceEvent_Disconnected:
                        handleDeviceDisconnected();
                        break;
                    case eDeviceEvent_RFCommConnectFailure:
                    case eDeviceEvent_ControlStateError:
                        handleRFCommConnectFailure();
                        break;
                    default:
                        // do nothing
                        break;
                }
            }  
        };
        
        
        ((TextView)findViewById(R.id.titleText)).setText(R.string.title_user_profile);
        // Raising the count and notifying the adapter makes the pager build its single page and,
        // through getCount, hide the indicator.
        mFragmentsCount = 1;
        mAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onResume() {  
        super.onResume();
        
        // Without an active device the devices page opens, but this branch does not call finish,
        // and the listener is still added below.
        if (mDeviceServices.getActiveDevice() != null) {
            if(mLastUsedDeviceAddress != null && 
                    !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())){
                 // had been different device from previous activity, navigate to device page.
                 handleDeviceDisconnected();
                 finish();
                 return;
             }
            
            mDeviceServices.registerClientForDeviceCallback(this);
            mDeviceServices.requestControl();
        }else{               
            handleDeviceDisconnected();
        }   
        
        mDeviceServices.addListener(mDeviceServicesListener);
    }


    @Override
    protected void onPause() {
        super.onPause();
        
        // The address must be read while the device is still held, before releaseControl.
        if (mDeviceServices.getActiveDevice() != null) {
            
            //cache this value before device is released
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
    
    private void handleControlPermissionRevoke() {
        ControlRevokedDialog.show(this);
    }
    
    /**
     * Only navigates; whether this activity also finishes is left to the caller.
     */
    private void handleDeviceDisconnected() {
        CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
        BottomBarController.showDevicesPage(this);
    }

    private void handleRFCommConnectFailure() {
        mDeviceServices.setRfcommFailed(true);
        mDeviceServices.setRFcommFailFromDeviceMainPage(false);
        BottomBarController.showDevicesPage(this);
    }
    
    class MyAdapter extends FragmentPagerAdapter {        
        public MyAdapter(FragmentManager fm){super(fm);}

        @Override
        public int getCount() {
            CtUtilityLogger.v(TAG, "getCount:" + mFragmentsCount);
            // Each time the pager asks for the count, this sets the indicator visibility: one page
            // hides it, any other count shows it.
            if(mFragmentsCount == 1){
                mIndicator.setVisibility(View.INVISIBLE);
            }else{
                mIndicator.setVisibility(View.VISIBLE);
            }
            return mFragmentsCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Fills the list up to the requested position, giving each page its own index. For
            // example, getItem(2) on an empty list creates pages 0, 1 and 2 and returns the third.
            while(mPageFragments.size() <= position){
                FragmentUserProfilePage page = FragmentUserProfilePage.newInstance(mPageFragments.size());
                mPageFragments.add(page);
            }
            
            return mPageFragments.get(position);
        }
    }
    
    public void onPageScrollStateChanged(int arg0) { // Called when the scrolling state of this pager has changed.
        CtUtilityLogger.v(TAG, "onPageScrollStateChanged:" + arg0);
    }
    public void onPageScrolled(int arg0, float arg1, int arg2) { // This method will be invoked when the current page is scrolled.
        CtUtilityLogger.v(TAG, "onPageScrolled:" + arg0);
    }
    public void onPageSelected(int arg0) { // This method will be invoked when a new page becomes selected.
        CtUtilityLogger.v(TAG, "onPageSelected:" + arg0);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {      
        return super.onKeyDown(keyCode, event);
    }  
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The class loader is set before the base class reads the bundle.
        savedInstanceState.setClassLoader(getClass().getClassLoader());
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    
        CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
    }
}
