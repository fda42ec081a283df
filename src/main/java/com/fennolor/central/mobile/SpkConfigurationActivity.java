/*
 * Runs a speaker configuration screen that pages between a settings page and a polarity
 * calibration page, adding each one only when the active device reports support for it. onCreate
 * fills mPageFragments, and the pager adapter reads that list directly. The selected page index is
 * kept in mPageSelection, saved and restored through the state bundle, and applied again in
 * onStart. onResume registers for device callbacks, requests control and adds the services
 * listener, while onPause undoes them and records the device address. Device events such as a
 * control revoke, a disconnect or a connection failure are routed to handlers that show a dialog
 * or return to the devices page.
 */
package com.fennolor.central.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.BaseSizeDetectionFragment;
import com.fennolor.central.BottomBarTab;
import com.fennolor.central.ControlRevokedDialog;
import com.fennolor.central.FragmentSpkPolarityPage;
import com.fennolor.central.FragmentSpkSettingsPage;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class SpkConfigurationActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
	// --------------------------------------------------------------------------------------------------------------------
	// Constants 
	// --------------------------------------------------------------------------------------------------------------------
		private static final String 	TAG = "SpkConfigurationActivity"; 

	    /**
	     * Bundle key for the selected page index, written in onSaveInstanceState and read back in
	     * onCreate.
	     */
	    private static final String 	BUNDLE_SELECTION = "bundleSelection";
		
		// --------------------------------------------------------------------------------------------------------------------
		// Variables
		// --------------------------------------------------------------------------------------------------------------------
	    private DeviceServices				mDeviceServices 			= null;

	    private FragmentStatePagerAdapter mAdapter;
	    private ViewPager 	mPager;
	    private CirclePageIndicator 	mIndicator 					= null;
	    private Button							mCancelButton;
	    /**
	     * Page fragments in pager order, filled once in onCreate: the settings page first if
	     * supported, then the polarity page; the adapter returns these same instances.
	     */
	    private ArrayList<BaseSizeDetectionFragment> 		mPageFragments = new ArrayList<BaseSizeDetectionFragment>();
	    private BottomBarController 			mBottomBarController 	= null;

	    private LinearLayout 		mSpeakersButtonLayout;
	    private TextView 			mSpkSettings;
	    private TextView 			mSpkPolarity;	    
	    /**
	     * Active device address taken at the last onPause, so onResume can tell that a different
	     * device became active while this screen was away.
	     */
	    private String  					mLastUsedDeviceAddress = null;   
	    /**
	     * Index of the page last selected, kept up to date by onPageSelected; it starts at 0 when
	     * there is no saved state.
	     */
	    private int								mPageSelection = 0;
	    
	    // --------------------------------------------------------------------------------------------------------------------
		// Override Functions
		// --------------------------------------------------------------------------------------------------------------------
	    @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);				
			// Any NullPointerException during setup is logged and the screen falls back to the
			// devices page instead of showing a half-built layout.
			try {
		    	/// loading "Save" bundle
				if ( savedInstanceState != null ) {
					// The app's class loader is set before reading, so the bundle unparcels its
					// values with the application's classes.
					savedInstanceState.setClassLoader(getClass().getClassLoader());
					mPageSelection = savedInstanceState.getInt(BUNDLE_SELECTION);
				}
				
				//This controller will update the UI 
				AppServices.instance().init(this.getApplicationContext());
				mDeviceServices = AppServices.instance().deviceServices(); 
				
				// Without device services nothing here can work, so the else branch leaves for the
				// devices page.
				if (mDeviceServices != null){
					setContentView(R.layout.speaker_configuration_view_mobile);
					
					mSpeakersButtonLayout 	= (LinearLayout) findViewById(R.id.speakersButtons);
					mBottomBarController = new BottomBarController(this);
					mBottomBarController.initView(BottomBarTab.devices);
			    	
					// The adapter is created while the list is still empty; the pages added below
					// reach it because it reads mPageFragments on every count and lookup.
					mAdapter = new MyAdapter(getSupportFragmentManager());
					mPager = (ViewPager)findViewById(R.id.pager);
					mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
					
					// One page kept alive on each side, so with two pages both fragments stay
					// attached while switching.
					mPager.setOffscreenPageLimit(1);
					mPager.setAdapter(mAdapter);
					mIndicator.setViewPager(mPager);
					// Page changes are reported through the indicator, which is attached to the
					// pager, so onPageSelected below receives them.
					mIndicator.setOnPageChangeListener(this);
					
					mSpkSettings = (TextView) findViewById(R.id.speakersSettings);
					mSpkPolarity = (TextView) findViewById(R.id.speakersPolarity);
					mCancelButton = (Button) findViewById(R.id.cancelButton);
					
					// The cancel button's visibility is driven by the polarity page listener
					// further down; a click always stops polarity calibration.
					mCancelButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							//Always cancel calibration when cancel button clicked
							mDeviceServices.spkSetupSettings().cancelSpeakerPolarityCalibration();
						}
					});
					
					// The settings page is added only when the device supports speaker
					// configuration, and tapping its label jumps straight to index 0 with no
					// animation.
					if(mDeviceServices.spkConfigurationSettings().supportSpeakerConfiguration()){
						mPageFragments.add(FragmentSpkSettingsPage.newInstance(0));
						mSpkSettings.setOnClickListener(new View.OnClickListener(){
							
							@Override
							public void onClick(View v) {
								mPager.setCurrentItem(0, false);
								// The adapter is notified after each jump so the pager refreshes
								// the page it shows.
								mAdapter.notifyDataSetChanged();
							}
						});
					}

				   	//add speakers calibration 
					if( mDeviceServices.spkSetupSettings().supportSpeakerSetup()) {
						FragmentSpkPolarityPage fragmentSpkPolarityPage = FragmentSpkPolarityPage.newInstance(0);
						// The polarity page reports through this listener when the cancel button
						// should be shown (VISIBLE) or removed from the layout (GONE).
						fragmentSpkPolarityPage.setListener(new FragmentSpkPolarityPage.Listener() {
							
							@Override
							public void showCancelButton() {
								CtUtilityLogger.i(TAG, "showCancelButton()");
								mCancelButton.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void hideCancelButton() {
								CtUtilityLogger.i(TAG, "showCancelButton()");
								mCancelButton.setVisibility(View.GONE);
							}
						});
						mPageFragments.add(fragmentSpkPolarityPage);
						mSpkPolarity.setOnClickListener(new View.OnClickListener(){
							
							@Override
							public void onClick(View v) {
								// The polarity label jumps to index 1 with no animation.
								mPager.setCurrentItem(1, false);
								mAdapter.notifyDataSetChanged();
						 	}
						});
					}
					
					// Tab labels and dot indicator appear only with two pages; with zero or one
					// page there is nothing to switch between, so both are hidden.
					if(mPageFragments.size() > 1){
						mSpeakersButtonLayout.setVisibility(View.VISIBLE);
						mIndicator.setVisibility(View.VISIBLE);
					}
					else {
						mSpeakersButtonLayout.setVisibility(View.GONE);
						mIndicator.setVisibility(View.GONE);
					}										
	        	} 	else {
					showDevicesPage();
				} 
				
			} catch (NullPointerException e){
			 	CtUtilityLogger.e(TAG,e.getMessage());				 		
		 		showDevicesPage();
			} 	    	
		}		  
			
	    @Override
		protected void onStart() {
			CtUtilityLogger.v(TAG, "onStart()");
			super.onStart();
			// The settings label is highlighted directly here, because moving the pager to the
			// page it already shows does not report a new selection.
			mSpkSettings.setSelected(mPageSelection == 0);
			mPager.setCurrentItem(mPageSelection, false);
			mAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onResume() {
			CtUtilityLogger.v(TAG, "onResume()");
			super.onResume();	
					    	
			try{				
				// A missing active device, or a null anywhere in these calls, sends the user back
				// to the devices page.
				if (mDeviceServices.getActiveDevice()!= null){
					
					// If the active device changed since the last pause, this screen belongs to
					// the old device, so it leaves for the devices page.
					if (mLastUsedDeviceAddress != null && !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())){
						showDevicesPage();
						finish();
					}
					
			    	// Callback registration and the control request are paired with the release
			    	// and unregister steps in onPause.
			    	mDeviceServices.registerClientForDeviceCallback(this);
		 			mDeviceServices.requestControl();    					    		
				} else
					showDevicesPage();	
			} catch (NullPointerException e) {
				showDevicesPage();
			}				
			// Added outside the try, so it happens on every resume, and onPause removes it on
			// every pause.
			mDeviceServices.addListener(mDeviceServicesListener);
		}

		@Override
		protected void onPause() {
			CtUtilityLogger.v(TAG, "onPause()");
			super.onPause();	
			mDeviceServices.removeListener(mDeviceServicesListener);
			try{				
				if (mDeviceServices.getActiveDevice()!= null){
					// The address is stored before control is released so the next onResume can
					// compare it with the active device.
					mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
					mDeviceServices.releaseControl();		    		
					mDeviceServices.unRegisterClientForDeviceCallback(this);
				}
			} catch (NullPointerException e) {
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
			// View references under the root layout are unbound before the activity is destroyed.
			CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
			super.onDestroy();				
		}
		
		@Override
		public void onSaveInstanceState(Bundle saveInstanceState) {
			CtUtilityLogger.v(TAG, "onSaveInstanceState()");
			// The selected page is written before calling super, and onCreate reads it again when
			// the activity is recreated.
			saveInstanceState.putInt(BUNDLE_SELECTION, mPageSelection);
			super.onSaveInstanceState(saveInstanceState);
		}		

		// the saved page selection is already read in onCreate, so super is not called here
		@Override
		public void onRestoreInstanceState(Bundle savedInstanceState) {
			savedInstanceState.setClassLoader(getClass().getClassLoader());
		}

		@Override
		public boolean onKeyDown(int keycode, KeyEvent e) { 
			return super.onKeyDown(keycode, e);
		}

		@Override
		protected void onUserLeaveHint() {
			super.onUserLeaveHint();
			CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
		}
		
	    // --------------------------------------------------------------------------------------------------------------------
	 	// Private Functions 
	 	// --------------------------------------------------------------------------------------------------------------------

		private void handleControlPermissionRevoke()
		{
			// A control revoke only shows the dialog; the activity stays open.
			ControlRevokedDialog.show(this);
		}
		
		private void handleDeviceDisconnected() {						
			// The user gets a disconnect message before being sent back to the devices page.
			CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));	
			showDevicesPage();
		}
	    
		private void handleRFCommConnectFailure() {
			
			// Records the failure on the shared services, flagged as not coming from the device
			// main page, then leaves for the devices page.
			mDeviceServices.setRfcommFailed(true);
			mDeviceServices.setRFcommFailFromDeviceMainPage(false);
			showDevicesPage();	    	
	    }
		
	    // --------------------------------------------------------------------------------------------------------------------
	 	// Device Services
	 	// --------------------------------------------------------------------------------------------------------------------
		final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener (){
			
			@Override
			public void eventCallback(DeviceEvent e) {
				CtUtilityLogger.i(TAG, "eventCallback - " +  e );
				// RFComm failures and control state errors go to the same handler; any other event
				// is ignored.
				switch (e){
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
	    
	 	// --------------------------------------------------------------------------------------------------------------------
		// FragmentStatePagerAdapter
		// --------------------------------------------------------------------------------------------------------------------	    
	 	class MyAdapter extends FragmentStatePagerAdapter {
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
		    	// Returns the stored fragment instance for that position instead of creating a new
		    	// one.
		    	return mPageFragments.get(position);
		    }
		}
		
		// --------------------------------------------------------------------------------------------------------------------
		// OnPageChangeListener Interface 
		// --------------------------------------------------------------------------------------------------------------------
		@Override 
		public void onPageScrollStateChanged(int state) {			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			CtUtilityLogger.i(TAG, "onPageSelected: " + position );
			// Stored so the choice survives a restart through the saved bundle and is applied
			// again in onStart.
			mPageSelection = position;
			switch(position){
			case 0:
				mSpkSettings.setSelected(true);
				mSpkPolarity.setSelected(false);
				// Moving to the settings page cancels any running polarity calibration; positions
				// other than 0 and 1 only update mPageSelection.
				mDeviceServices.spkSetupSettings().cancelSpeakerPolarityCalibration();
				break;
			case 1:
				mSpkSettings.setSelected(false);
				mSpkPolarity.setSelected(true);
				break;
			default:
				break;
			}
		}
		
		// --------------------------------------------------------------------------------------------------------------------
		// Misc Functions 
		// --------------------------------------------------------------------------------------------------------------------

		private void showDevicesPage(){			
			// Opens the devices page and then finishes this activity, so every fallback path above
			// ends this screen.
			BasicMobileActivity.showDevicesPage(this);							
			finish();
		}
}
