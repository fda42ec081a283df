/*
 * Hosts the two-page speaker settings screen for the active device. A ViewPager fed by MyAdapter
 * shows one PageFragment per entry in mPageFragments, and the header tabs and the
 * CirclePageIndicator both move the pager and follow it through setTab. onCreate builds the views
 * only when device services exist, and the cached active speaker profile decides whether Save and
 * Restore appear. onResume takes device control and shows SpkSettingsController; onPause hides it
 * and releases control. Device events reach mDeviceServicesListener, which is added in onResume
 * and removed in onPause; disconnects and link failures leave for the devices page.
 */
package com.fennolor.central.mobile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.BottomBarTab;
import com.fennolor.central.ControlRevokedDialog;
import com.fennolor.central.PageFragment;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class SpkSettingsPageActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, PageFragment.FragmentListener {
    
    private final static String TAG = "SpkSettingsPageActivity";
    
    private DeviceServices mDeviceServices = null;    
    
    private FragmentStatePagerAdapter mAdapter;
    private ViewPager mPager;

    private CirclePageIndicator mIndicator = null;
    private SpkSettingsController mSpeakerSettingsController = null;
    /**
     * Page type for each pager position: type 0 highlights the SBX tab and type 1 the equalizer
     * tab. The adapter count, the indicator visibility and setTab all read it, and it stays empty
     * when onCreate leaves early.
     */
    private ArrayList<Integer> mPageFragments = new ArrayList<Integer>();
    private Button mSaveButton;
    private Button mRestoreButton;
    private TextView mSettingTabSBX;
    private TextView mSettingTabEqualizer;
    private BottomBarController mBottomBarController;
    /**
     * Holds this activity so each page fragment made by MyAdapter can call closeActivity on it.
     */
    private PageFragment.FragmentListener mFragmentListener;
    
    /**
     * Set in onPause and compared in onResume; it is null on the first resume, so the
     * device-change check is skipped then.
     */
    private String mLastUsedDeviceAddress = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A NullPointerException anywhere in setup counts as having no usable device and leads to
        // the devices page.
        try {
            mFragmentListener = this;
            
            AppServices.instance().init(getApplicationContext());
            
            mDeviceServices = AppServices.instance().deviceServices();
            // Without device services no layout is set and mPageFragments stays empty, so onStart
            // also routes to the devices page.
            if(mDeviceServices == null){
            	showDevicesPage();
            }else{
                setContentView(R.layout.profile_settings_view_mobile);
                mBottomBarController = new BottomBarController(this);
                mBottomBarController.initView(BottomBarTab.devices);
                mAdapter = new MyAdapter(getSupportFragmentManager());
                mPager = (ViewPager)findViewById(R.id.pager);
                mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
                mPager.setAdapter(mAdapter);            
                mIndicator.setViewPager(mPager);
                // Page-change callbacks are taken through the indicator, which was attached to the
                // pager on the line before.
                mIndicator.setOnPageChangeListener(this);
        
                mSpeakerSettingsController = new SpkSettingsController(this);
                
                mSaveButton = (Button)findViewById(R.id.saveButton);
                mRestoreButton = (Button)findViewById(R.id.restoreButton);
                
                mSaveButton.setVisibility(View.GONE);
                mRestoreButton.setVisibility(View.GONE);
                
                // Stays 0 when the device has no speaker profiles; in that case both buttons
                // remain hidden.
                byte activeProfile = 0;
                
                if(mDeviceServices.profileSettings().getNumSpkProfiles() > 0){
                    activeProfile = mDeviceServices.profileSettings().getCachedActiveSpkProfile();
                    // The buttons appear only for an updatable profile. An auto-save profile gets
                    // Restore alone; any other gets Save as well.
                    if(mDeviceServices.profileSettings().isSpkProfileUpdatable(activeProfile)){
                        if(mDeviceServices.profileSettings().isSpkProfileAutoSave(activeProfile)){
                            // Save stays hidden for an auto-save profile, so Restore is
                            // re-anchored to the right edge with a 5-pixel right margin.
                            RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams)mRestoreButton.getLayoutParams();                      
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            // Clearing the left rule keeps the button from being stretched between
                            // both parent edges.
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                            layoutParams.leftMargin = 0;
                            layoutParams.rightMargin = 5;
                            mRestoreButton.setLayoutParams(layoutParams);
                        }else{
                            mSaveButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    mSpeakerSettingsController.saveProfile();    
                                    finish();
                                }
                            });
                            mSaveButton.setVisibility(View.VISIBLE);
                        }

                        // Restore is wired in both branches; like Save, it closes the screen once
                        // the controller has acted.
                        mRestoreButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                mSpeakerSettingsController.restoreProfile();
                                finish();
                            }
                        });
                        mRestoreButton.setVisibility(View.VISIBLE);
                    }
                }
            
                mSettingTabSBX = (TextView)findViewById(R.id.settingsTabSBX);
                mSettingTabSBX.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Tab positions 0 and 1 match the types added by initPageFragments. The
                        // tab highlight then follows through onPageSelected.
                        mPager.setCurrentItem(0, false);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                
                mSettingTabEqualizer = (TextView)findViewById(R.id.settingsTabEqualizer);
                mSettingTabEqualizer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mPager.setCurrentItem(1, false);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            
                initPageFragments();
        
                // With the two types added above the indicator shows. INVISIBLE keeps its layout
                // space when it is hidden.
                if(mPageFragments.size() > 1){
                    mIndicator.setVisibility(View.VISIBLE);
                }else{
                    mIndicator.setVisibility(View.INVISIBLE);
                }
            }
        }
        catch (NullPointerException ex) {
            showDevicesPage();
        }        
    }

    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Runs each time the activity becomes visible, so it returns to the first page. This works
        // because types equal positions (type 0 sits at position 0). An empty list means onCreate
        // left early.
        if(mPageFragments.size()>0){
            mPager.setCurrentItem(mPageFragments.get(0));
            mAdapter.notifyDataSetChanged();
            setTab(mPageFragments.get(0));
        }else{
            showDevicesPage();
        }
    }

    
    @Override
    protected void onResume() {
        CtUtilityLogger.v(TAG, "onResume()");
        super.onResume();
        
        try {
            if (mDeviceServices.getActiveDevice() != null) {
                // A resume against a different active device than the one cached at the last pause
                // abandons this screen rather than showing settings for the wrong device.
                if(mLastUsedDeviceAddress != null && 
                   !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())){
                    // had been different device from previous activity, navigate to device page.
                    showDevicesPage();
                    finish();
                    return;
                }
                
                // The client is registered before control is requested, and the controller is
                // shown only once that request has been made.
                mDeviceServices.registerClientForDeviceCallback(this);    
                mDeviceServices.requestControl();
                
                mSpeakerSettingsController.show();
            }
            else {
                showDevicesPage();
            }
        }
        catch (NullPointerException ex) {
            showDevicesPage();
        }
        
        // The listener is added even after a redirect to the devices page; onPause removes it
        // again.
        mDeviceServices.addListener(mDeviceServicesListener);        
    }


    @Override
    protected void onPause() {
        CtUtilityLogger.v(TAG, "onPause()");
        super.onPause();
        
        // The listener is removed before control is released, so events raised while control is
        // released no longer reach this activity.
        mDeviceServices.removeListener(mDeviceServicesListener);
    
        try {
            // The controller is hidden before control is released.
            mSpeakerSettingsController.hide();
            if (mDeviceServices.getActiveDevice() != null) {
                
                //cache this value before device is released
                mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
    
                mDeviceServices.releaseControl();
                mDeviceServices.unRegisterClientForDeviceCallback(this);
            }
        }
        catch (NullPointerException ex) {
            showDevicesPage();
        }
    }

    
    @Override
    protected void onStop() {
        CtUtilityLogger.i(TAG, "onStop()");
        super.onStop();
    }

    
    @Override
    protected void onDestroy() {
        CtUtilityLogger.i(TAG, "onDestroy()");        
        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
        super.onDestroy();
    }


    /**
     * A control revoke only shows a dialog and leaves the user here. A disconnect shows a message
     * and leaves. A link failure and a control state error share one handler.
     */
    final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener() {  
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
    
    private void handleControlPermissionRevoke() {
        ControlRevokedDialog.show(this);
    }

    private void handleDeviceDisconnected() {
        CtUtilityToast.MessageBox(getApplicationContext(), 
                                getResources().getString(R.string.msg_device_disconnected));
            // device disconnected, navigate to device page
        showDevicesPage();
    }

    private void handleRFCommConnectFailure() {
        // Records the link failure on the shared device services and marks that it did not come
        // from the device main page, then leaves.
        mDeviceServices.setRfcommFailed(true);
        mDeviceServices.setRFcommFailFromDeviceMainPage(false);
        showDevicesPage();
    }
    
    /**
     * The page count follows mPageFragments. Because a state pager adapter can drop and rebuild
     * pages, getItem may run again for the same position, and each call makes a fresh fragment
     * with the listener set again.
     */
    public class MyAdapter extends FragmentStatePagerAdapter 
    {        
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPageFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            CtUtilityLogger.i(TAG, "Fragment getItem:" + position);
            final PageFragment fragment = PageFragment.newInstance(1, 
                                                                   mPageFragments.get(position));
            fragment.setListener(mFragmentListener);
            return fragment;    
        }
    }
    
    
    public void onPageScrollStateChanged(int arg0) {
    }
    
    
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }
    
    
    /**
     * Maps the pager position to its page type before highlighting the tab.
     */
    public void onPageSelected(int position) {
        CtUtilityLogger.i(TAG, "onPageSelected" + position);
        setTab(mPageFragments.get(position));
    }
    
    /**
     * Marks one tab selected and bold and the other normal; types other than 0 and 1 leave both
     * tabs unchanged.
     */
    private void setTab(int type){
        switch(type){
            case 0:
                mSettingTabSBX.setSelected(true);
                mSettingTabSBX.setTypeface(null, Typeface.BOLD);
                mSettingTabEqualizer.setSelected(false);
                mSettingTabEqualizer.setTypeface(null, Typeface.NORMAL);
                break;
            case 1:
                mSettingTabSBX.setSelected(false);
                mSettingTabSBX.setTypeface(null, Typeface.NORMAL);
                mSettingTabEqualizer.setSelected(true);
                mSettingTabEqualizer.setTypeface(null, Typeface.BOLD);
                break;  
        }
    }
    
    
    /**
     * Also runs from onCreate before any layout exists, so the activity can finish without ever
     * showing settings.
     */
    private void showDevicesPage(){
        BasicMobileActivity.showDevicesPage(this);
        finish();
    }
    
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {      
        return super.onKeyDown(keyCode, event);
    }  
    
    /**
     * The order of these adds fixes the page order and must match the positions 0 and 1 used by
     * the tab click handlers.
     */
    private void initPageFragments()
    {
        mPageFragments.add(0);
        mPageFragments.add(1);
    }
    
    
    //-------------------------------------------------------------------------
    //
    //     region FragmentListener Implementation
    //
    //-------------------------------------------------------------------------
    
    @Override
    public void closeActivity() {
        // Called by a page fragment through the listener handed over in MyAdapter.getItem.
        finish();
    }
    
    
    //-------------------------------------------------------------------------
    //
    //     region OnRestoreInstanceState Implementation
    //
    //-------------------------------------------------------------------------
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Lets parcelables saved by this app's classes be read back from the bundle.
        savedInstanceState.setClassLoader(getClass().getClassLoader());
    }

    
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    
        CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
    }
}
