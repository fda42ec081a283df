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
import com.fennolor.central.FragmentBatteryPage;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Battery page shown in a pager. Device control is held only while the page is resumed: it is
 * requested in onResume and released in onPause. The device listener is active over the same span.
 */
public class BatteryActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener {
	private static final String TAG = "BatteryActivity";
	private DeviceServices.Listener mDeviceServicesListener = null;
	private DeviceServices mDeviceServices;
	private CirclePageIndicator mIndicator = null;
	/**
	 * Pages created so far. An entry's index in this list always equals its pager position.
	 */
	private ArrayList<FragmentBatteryPage> mPageFragments = new ArrayList<FragmentBatteryPage>();
	private int mFragmentsCount = 0;
	/**
	 * Address of the device that was active at the last pause. It is null until the first pause,
	 * which turns off the different-device check in onResume.
	 */
	private String mLastUsedDeviceAddress = null;

	/**
	 * Pager adapter providing the battery pages; the page count is taken from
	 * mFragmentsCount
	 */

	class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			CtUtilityLogger.v(TAG, "getCount:" + mFragmentsCount);
			// With one page the dots are hidden, and INVISIBLE keeps their space in the layout.
			// This runs on every count query, so mIndicator must be set before the pager asks the
			// adapter for its count.
			if (mFragmentsCount == 1) {
				mIndicator.setVisibility(View.INVISIBLE);
			} else {
				mIndicator.setVisibility(View.VISIBLE);
			}
			return mFragmentsCount;
		}

		@Override
		public Fragment getItem(int position) {
			// Creates any missing pages up to position, each given its own index. For example,
			// position 2 on an empty list creates pages 0, 1 and 2.
			while (mPageFragments.size() <= position) {
				FragmentBatteryPage f = FragmentBatteryPage
						.newInstance(mPageFragments.size());
				mPageFragments.add(f);
			}
			return mPageFragments.get(position);
		}	
	}

	/**
	 * Start for creating the battery main page view
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**
		 * Set the page layout
		 */
		setContentView(R.layout.activity_single_fragment_top_bottom_bar_mobile);
		/**
		 * Handle BottomBar
		 */
		BottomBarController commonBottomBar = new BottomBarController(this);
		commonBottomBar.initView(BottomBarTab.devices);
		
		/**
		 * Updating fragment to individual pages
		 */
		MyAdapter adapter = new MyAdapter(getSupportFragmentManager());

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Assigned before setAdapter because getCount uses it.
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pager.setAdapter(adapter);
		mIndicator.setViewPager(pager);
		mIndicator.setOnPageChangeListener(this);

		/**
		 * Initialise the app services and get the device services
		 */
		AppServices.instance().init(this.getApplicationContext());
		mDeviceServices = AppServices.instance().deviceServices();
		/**
		 * To observe events from Workflow layer
		 */
		mDeviceServicesListener = new DeviceServices.Listener() {
			@Override
			public void eventCallback(DeviceEvent deviceEvent) {
				CtUtilityLogger.i(TAG, "eventCallback - " + deviceEvent);

				switch (deviceEvent) {
				case eDeviceEvent_ControlRevoke:
					handleControlPermissionRevoke();
					break;
				case eDeviceEvent_Disconnected:
					/**
					 * If device gets disconnected send to device Page
					 */
					handleDeviceDisconnected();
					break;
				case eDeviceEvent_RFCommConnectFailure:
					handleRFCommConnectFailure();
					break;
				// Handled like an RFComm failure, then reaches default, which only breaks.
				case eDeviceEvent_ControlStateError:
					handleRFCommConnectFailure();
				default:
					break;
				}
			}
		};

		/**
		 * Set the battery title
		 */
		((TextView) findViewById(R.id.titleText)).setText(R.string.title_battery);
		

		// The count is 0 until here, so the pager has no pages. The notify makes it ask for the
		// count again.
		mFragmentsCount = 1;

		adapter.notifyDataSetChanged();
	}

	/**
	 * Overrided resume function
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// With no active device, the user is sent to the devices page instead of requesting
		// control.
		if (mDeviceServices.getActiveDevice() != null) {
			/**
			 * Handle different device activated by user
			 */
			if ((mLastUsedDeviceAddress != null)
					&& !mLastUsedDeviceAddress.equals(mDeviceServices
							.getActiveDevice().deviceAddress())) {
				/**
				 * Leave the page if a different device than expected is active
				 */
				handleDeviceDisconnected();
				this.finish();
				return;
			}
			/**
			 * Try to request control on resuming
			 */
			mDeviceServices.registerClientForDeviceCallback(this);
			mDeviceServices.requestControl();
		} else {
			/**
			 * Device is disconnected if it is not in active devices
			 */
			handleDeviceDisconnected();
		}

		// Added on every resume and removed on every pause, so events arrive only while this page
		// is in front.
		mDeviceServices.addListener(mDeviceServicesListener);
	}

	/**
	 * Overrided functions pause here
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The address is stored before control is released, so the next resume can tell whether a
		// different device became active.
		if (mDeviceServices.getActiveDevice() != null) {
			/**
			 * Releasing control and unregister callback on pause
			 */
			mLastUsedDeviceAddress = mDeviceServices.getActiveDevice()
					.deviceAddress();
			mDeviceServices.releaseControl();
			mDeviceServices.unRegisterClientForDeviceCallback(this);
		}
		
		mDeviceServices.removeListener(mDeviceServicesListener);
	}

	/**
	 * For clearing the existing views here
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		/** clean all view components before exit the page **/
		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}

	/**
	 * This is called by eventCallBack defined above for device event handling
	 */
	private void handleControlPermissionRevoke() {
		ControlRevokedDialog.show(this);
	}

	/**
	 * This is called by eventCallBack defined above for device event handling
	 */
	private void handleDeviceDisconnected() {
		CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
		/**
		 * Device page is loaded if device disconnects in any other pages
		 */
		BottomBarController.showDevicesPage(this);
	}

	/**
	 * This is called by eventCallBack defined above for device event handling
	 */
	private void handleRFCommConnectFailure() {
		// Both flags are set before the devices page is started.
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);

		BottomBarController.showDevicesPage(this);
	}

	/** Overrided functions for page changing actions by indicator **/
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
		// Sets this class's loader on the bundle so that custom Parcelable values in it can be
		// unmarshalled.
		inState.setClassLoader(getClass().getClassLoader());
		super.onRestoreInstanceState(inState);
	}
	
	@Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
    
    }
}
