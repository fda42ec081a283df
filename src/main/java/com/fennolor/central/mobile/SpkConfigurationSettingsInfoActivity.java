/*
 * Shows a pager of info pages, one for each speaker configuration setting the device supports
 * (direct mode, SPDIF in direct, power adapter high wattage). mPageFragments holds the setting
 * keys in page order: the adapter turns each key into a new info page, and onPageSelected maps the
 * key back to a title. The setting to open first arrives as an int intent extra, and onResume
 * moves the pager to it and sets the title. Left and right buttons step through the pages and wrap
 * around at both ends. The services listener is added in onResume and removed in onPause, and
 * device events send the user to a dialog or to the devices page.
 */
package com.fennolor.central.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.BottomBarTab;
import com.fennolor.central.ControlRevokedDialog;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.SpkConfigurationSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class SpkConfigurationSettingsInfoActivity extends FragmentActivity implements ViewPager.OnPageChangeListener{
	
	// --------------------------------------------------------------------------------------------------------------------
	// Constants 
	// --------------------------------------------------------------------------------------------------------------------
	private static final String TAG = "SpkConfigurationSettingsInfoActivity";	
    /**
     * Intent extra key for the setting key of the page to open first.
     */
    private static final String PARAM_SETTINGS_INFO = "SETTINGNAME";

	// --------------------------------------------------------------------------------------------------------------------
	// Private Variables
	// --------------------------------------------------------------------------------------------------------------------
	private DeviceServices mServices;
	private TextView 				mSettingInfoTitle;
	private ImageButton			mLeftButton;
	private ImageButton			mRightButton;
	/**
	 * Stays -1 when no extras arrive, which makes onResume go to the devices page; when extras
	 * exist but lack this key, Bundle.getInt gives 0.
	 */
	private int						mSettingsInfo = -1;
	/**
	 * Setting keys (from lookupKey) in page order, not fragments; the adapter builds a page from
	 * each key.
	 */
	private ArrayList<Integer> 	mPageFragments = new ArrayList<Integer>();
	private MyAdapter 			mAdapter;
	private ViewPager 			mPager;
	private CirclePageIndicator 	mIndicator;
	private String  					mLastUsedDeviceAddress = null; 
	private BottomBarController   mBottomBarController;
	
	// --------------------------------------------------------------------------------------------------------------------
	// Override Functions 
	// --------------------------------------------------------------------------------------------------------------------
    @Override
	protected void onCreate(Bundle bundle) {
	    super.onCreate(bundle);	
	    CtUtilityLogger.d(TAG, "onCreate()");
		setContentView(R.layout.mic_profiles_info_mobile);
		
		mBottomBarController = new BottomBarController(this);
		mBottomBarController.initView(BottomBarTab.devices);
		
		Bundle parameters = getIntent().getExtras();		
		if (parameters != null){
			mSettingsInfo = parameters.getInt(PARAM_SETTINGS_INFO);
		}
		
		mSettingInfoTitle = (TextView)findViewById(R.id.profileInfoTitle);
		mLeftButton = (ImageButton)findViewById(R.id.leftButton);
      	mRightButton = (ImageButton)findViewById(R.id.rightButton);
      	
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (ViewPager)findViewById(R.id.pager);
		// The pager gets its adapter while the list is still empty; initSettingsInfo fills it a
		// few steps later in this same method.
		mPager.setAdapter(mAdapter);
		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(this);
		try {			
			//This controller will update the UI 
			AppServices.instance().init(this.getApplicationContext());
			mServices = AppServices.instance().deviceServices();
			
			//initialize settings info
			CtUtilityLogger.i(TAG, "showCategory() ");
			// If services are missing the NullPointerException leaves the list empty, so the
			// navigation buttons and indicator end up hidden below.
			initSettingsInfo();
			
		} catch (NullPointerException e){
			BottomBarController.showDevicesPage(this);
		}
		
		// Navigation only makes sense with two or more pages; otherwise the arrows and dots are
		// removed from the layout.
		if(mPageFragments.size() > 1){
			mLeftButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pageNo;
					// Wraps backwards: with 3 pages, from page 0 pageNo becomes 3 and the
					// decrement gives 2; from page 2 it gives 1.
					if(mPager.getCurrentItem() > 0)
						pageNo = mPager.getCurrentItem();
					else
						pageNo = mPager.getAdapter().getCount();
	
					pageNo--;
					mPager.setCurrentItem(pageNo, false);
					mAdapter.notifyDataSetChanged();
				}
			});
	
			mRightButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pageNo;
					// Wraps forwards: with 3 pages, from page 2 it goes back to 0; from page 0 it
					// goes to 1.
					if(mPager.getCurrentItem() < mPager.getAdapter().getCount()-1)
						pageNo = mPager.getCurrentItem() + 1;
					else
						pageNo = 0;
					mPager.setCurrentItem(pageNo, false);
					mAdapter.notifyDataSetChanged();
				}
			});
		}else {
			mLeftButton.setVisibility(View.GONE);
			mRightButton.setVisibility(View.GONE);
			mIndicator.setVisibility(View.GONE);
		}
	}
    
	@Override
	protected void onResume() {		
		super.onResume();	
		try {
			// Needs both a requested setting key and an active device; otherwise the screen falls
			// back to the devices page.
			if ( mSettingsInfo >= 0 && mServices.getActiveDevice() != null ){				
				// A different active device since the last pause means these pages belong to the
				// old device, so the screen leaves.
				if (mLastUsedDeviceAddress != null && !mLastUsedDeviceAddress.equals(mServices.getActiveDevice().deviceAddress())){
					BasicMobileActivity.showDevicesPage(this);
					finish();
				}
				
				mServices.addListener(mDeviceServicesListener);
				// The jump and the title are redone on each resume; the title is set from the
				// requested key directly, because jumping to the page already shown does not call
				// onPageSelected.
				setSettingInfoFragment(mSettingsInfo);	
				setProfileInfoTitle(mSettingsInfo);	
			} 	else {
				BasicMobileActivity.showDevicesPage(this);
			}				 
		} 	catch (NullPointerException e) { 
			BasicMobileActivity.showDevicesPage(this);
		}
	}
		
	@Override
	protected void onPause() {			
		super.onPause();			
		// mServices stays null when onCreate's service init failed.
		if (mServices == null)
			return;
		// The active address is stored so the next onResume can detect a device change.
		if (mServices.getActiveDevice()!= null){
			mLastUsedDeviceAddress = mServices.getActiveDevice().deviceAddress();		
		}							
		mServices.removeListener(mDeviceServicesListener);
	}
	
	//_________________________________________________________________________________________________________________
	// Private Functions
	//_________________________________________________________________________________________________________________
	private void initSettingsInfo(){
		// The order of these checks sets the page order; a setting the device does not support
		// gets no page.
		if(mServices.spkConfigurationSettings().supportDirectMode())
			mPageFragments.add(SpkConfigurationSettings.Setting.lookupKey(SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_DIRECT_MODE));
		
		if(mServices.spkConfigurationSettings().supportSPDIFInDirect())
			mPageFragments.add(SpkConfigurationSettings.Setting.lookupKey(SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT));
		
		if(mServices.spkConfigurationSettings().supportPowerAdapterHighWattage())
			mPageFragments.add(SpkConfigurationSettings.Setting.lookupKey(SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_POWER_ADAPTER_HIGH_WATTAGE));		
	}
	
	@Override 
	public void onPageScrollStateChanged(int state) {			
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Maps the page position back to its setting key so the title follows the swipe.
		setProfileInfoTitle(mPageFragments.get(position));		
	}
	
	//_________________________________________________________________________________________________________________
	// Private Functions
	//_________________________________________________________________________________________________________________
	private void setSettingInfoFragment(int settingIndex) {
		CtUtilityLogger.d(TAG, "setSettingInfoFragment : SettingIndex " + settingIndex);
		// indexOf finds the page holding the requested key; a key that is not in the list gives
		// -1.
		mPager.setCurrentItem(mPageFragments.indexOf(settingIndex));
		mAdapter.notifyDataSetChanged();
	}
	
	private void setProfileInfoTitle(int SettingIndex) {
		// Converts the stored key back to its setting; a setting not listed below leaves the
		// current title unchanged.
		SpkConfigurationSettings.Setting value = SpkConfigurationSettings.Setting.lookup(SettingIndex);
    	
    	switch (value){    	
    	case MALCOLM_SUBFEATURE_DIRECT_MODE:
    		mSettingInfoTitle.setText(getResources().getString(R.string.speaker_configuration_direct_mode));
    		break;
    	case MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT:
    		mSettingInfoTitle.setText(getResources().getString(R.string.speaker_configuration_spdif_in_direct));
	    	break;
    	case MALCOLM_SUBFEATURE_POWER_ADAPTER_HIGH_WATTAGE:
    		mSettingInfoTitle.setText(getResources().getString(R.string.speaker_configuration_power_adapter_high_wattage));
    		break;
		default :
			break;
    	}		
	}
	
    private void handleControlPermissionRevoke() {		
    	ControlRevokedDialog.show(this);	
    }
    
    private void handleDeviceDisconnected() {						
		CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));	
		BasicMobileActivity.showDevicesPage(this);		
	}
    
    private void handleRFCommConnectFailure() {
    	
    	// Records the failure on the shared services, flagged as not coming from the device main
    	// page, then opens the devices page.
    	mServices.setRfcommFailed(true);
    	mServices.setRFcommFailFromDeviceMainPage(false);   
    	BasicMobileActivity.showDevicesPage(this);	    	
    }
    //_________________________________________________________________________________________________________________
	// Device Services
	//_________________________________________________________________________________________________________________
	final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener()  {
		   
		@Override
		public void eventCallback(DeviceEvent event) {
			CtUtilityLogger.i(TAG, "eventCallback - " + event);
			// RFComm failures and control state errors share one handler; other events are
			// ignored.
			switch (event)    	
			{    	
	    	case eDeviceEvent_ControlRevoke:
	    		handleControlPermissionRevoke();
	    		break;
	    	case eDeviceEvent_Disconnected:
	    		handleDeviceDisconnected();
	    		break;
	    	case eDeviceEvent_RFCommConnectFailure:
	    		handleRFCommConnectFailure();
	    		break;	    		
	    	case eDeviceEvent_ControlStateError:
	    		handleRFCommConnectFailure();
	    		break;
	    	default:
	    		break;
			} 			
		}
	};
	
	private class MyAdapter extends FragmentStatePagerAdapter {
	    public MyAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public int getCount() {
	    	return mPageFragments.size();
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	// Each call builds a fresh info page from the setting key at that position.
	    	return FragmentSpkConfigurationSettingsInfoPage.newInstance(mPageFragments.get(position));
	    }
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
	}
}
