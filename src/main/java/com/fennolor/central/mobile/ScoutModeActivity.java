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
import com.fennolor.central.FragmentScoutModePage;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Scout mode page in a pager, as the battery page is. Device control is held only while the page
 * is resumed; a lost device or control leads back to the devices page.
 */
public class ScoutModeActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
	private static final String TAG = "ScoutModeActivity";
	private DeviceServices.Listener mDeviceServicesListener = null;
	private DeviceServices mDeviceServices;
	private CirclePageIndicator mIndicator = null;
	/**
	 * Pages created so far; an entry's index is its pager position.
	 */
	private ArrayList<FragmentScoutModePage> mPageFragments = new ArrayList<FragmentScoutModePage>();
	private int mFragmentsCount = 0;
	/**
	 * Address of the device active at the last pause; null until the first pause.
	 */
	private String mLastUsedDeviceAddress = null;

	class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// With one page the dots are hidden.
			mIndicator.setVisibility(mFragmentsCount == 1 ? View.INVISIBLE : View.VISIBLE);
			return mFragmentsCount;
		}

		@Override
		public Fragment getItem(int position) {
			while (mPageFragments.size() <= position) {
				mPageFragments.add(FragmentScoutModePage.newInstance(mPageFragments.size()));
			}
			return mPageFragments.get(position);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_fragment_top_bottom_bar_mobile);
		BottomBarController commonBottomBar = new BottomBarController(this);
		commonBottomBar.initView(BottomBarTab.devices);

		MyAdapter adapter = new MyAdapter(getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Assigned before setAdapter because getCount uses it.
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pager.setAdapter(adapter);
		mIndicator.setViewPager(pager);
		mIndicator.setOnPageChangeListener(this);

		AppServices.instance().init(this.getApplicationContext());
		mDeviceServices = AppServices.instance().deviceServices();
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
				case eDeviceEvent_ControlStateError:
					handleRFCommConnectFailure();
					break;
				default:
					break;
				}
			}
		};

		((TextView) findViewById(R.id.titleText)).setText(R.string.item_scoutmode);

		// The count is 0 until here; the notify makes the pager ask again.
		mFragmentsCount = 1;
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mDeviceServices.getActiveDevice() != null) {
			// Leave the page if a different device than at the last pause is active.
			if ((mLastUsedDeviceAddress != null)
					&& !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())) {
				handleDeviceDisconnected();
				this.finish();
			}
			mDeviceServices.registerClientForDeviceCallback(this);
			mDeviceServices.requestControl();
		} else {
			handleDeviceDisconnected();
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

	private void handleControlPermissionRevoke() {
		ControlRevokedDialog.show(this);
	}

	private void handleDeviceDisconnected() {
		CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
		BottomBarController.showDevicesPage(this);
	}

	private void handleRFCommConnectFailure() {
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);
		BottomBarController.showDevicesPage(this);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		CtUtilityLogger.v(TAG, "onPageSelected:" + arg0);
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		inState.setClassLoader(getClass().getClassLoader());
	}
}
