/*
 * Hosts the settings fragment in a one-page pager under the devices bottom bar, and keeps device
 * control in step with the lifecycle and with whether a device is active. onResume and onPause
 * bracket the device listener and, when a device is active, the control request, with mHasControl
 * recording what was taken. Device-ready, disconnect and link-failure events run
 * mCheckDeviceSpecificFeatures on the UI thread, which takes control if a device appeared while
 * resumed and asks the page to recheck its device-specific features.
 */
package com.fennolor.central.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.BottomBarTab;
import com.fennolor.central.ControlRevokedDialog;
import com.fennolor.central.FragmentSettingsPage;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Settings page in a pager of one. The page's app-wide items work with no speaker, so this page
 * stays open without one: device control is held while it is resumed and a speaker is active, and
 * the page's speaker sections are checked again when the speaker comes or goes.
 */
public class SettingsActivity extends FragmentActivity {
	private static final String TAG = "SettingsActivity";
	private DeviceServices.Listener mDeviceServicesListener = null;
	private DeviceServices mDeviceServices;
	private CirclePageIndicator mIndicator = null;
	/**
	 * Set by the first getItem call and returned for later ones; null until then, which
	 * mCheckDeviceSpecificFeatures checks.
	 */
	private FragmentSettingsPage mPage = null;
	/**
	 * Zero until the end of onCreate, where it is set to 1 and followed by notifyDataSetChanged.
	 */
	private int mFragmentsCount = 0;
	/**
	 * True from takeControl until onPause, so control is requested at most once per resume and
	 * released only if it was requested.
	 */
	private boolean mHasControl = false;
	private boolean mResumed = false;

	class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The one page needs no dots, so the indicator is hidden each time the pager asks for
			// the count.
			mIndicator.setVisibility(View.INVISIBLE);
			return mFragmentsCount;
		}

		@Override
		public Fragment getItem(int position) {
			if (mPage == null) {
				mPage = FragmentSettingsPage.newInstance(position);
			}
			return mPage;
		}
	}

	private final Runnable mCheckDeviceSpecificFeatures = new Runnable() {
		@Override
		public void run() {
			// Takes control for a device that became active after onResume found none, but only
			// while resumed.
			if (!mHasControl && mResumed && mDeviceServices.getActiveDevice() != null) {
				takeControl();
			}
			if (mPage != null && mPage.isResumed()) {
				mPage.checkDeviceSpecificFeatures();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_fragment_top_bottom_bar_mobile);
		new BottomBarController(this).initView(BottomBarTab.devices);

		MyAdapter adapter = new MyAdapter(getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pager.setAdapter(adapter);
		mIndicator.setViewPager(pager);

		AppServices.instance().init(this.getApplicationContext());
		mDeviceServices = AppServices.instance().deviceServices();
		mDeviceServicesListener = new DeviceServices.Listener() {
			@Override
			public void eventCallback(DeviceEvent deviceEvent) {
				CtUtilityLogger.i(TAG, "eventCallback - " + deviceEvent);
				switch (deviceEvent) {
				case eDeviceEvent_ControlRevoke:
					// Events may come off the UI thread, so the dialog and the feature check are
					// posted with runOnUiThread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ControlRevokedDialog.show(SettingsActivity.this);
						}
					});
					break;
				case eDeviceEvent_DeviceReady:
				case eDeviceEvent_Disconnected:
				case eDeviceEvent_RFCommConnectFailure:
					runOnUiThread(mCheckDeviceSpecificFeatures);
					break;
				default:
					break;
				}
			}
		};

		((TextView) findViewById(R.id.titleText)).setText(R.string.title_settings);

		// The page count is raised only after the listener and title are set.
		mFragmentsCount = 1;
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		if (mDeviceServices.getActiveDevice() != null) {
			takeControl();
		}
		mDeviceServices.addListener(mDeviceServicesListener);
	}

	private void takeControl() {
		mHasControl = true;
		mDeviceServices.registerClientForDeviceCallback(this);
		mDeviceServices.requestControl();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
		if (mHasControl) {
			mHasControl = false;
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

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		// Sets the class loader on the saved bundle so parcelled contents are read with the app's
		// classes.
		inState.setClassLoader(getClass().getClassLoader());
	}
}
