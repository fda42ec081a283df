/*
 * Runs the tablet bottom bar with its devices, resources and alarm tabs, and moves between the tab
 * pages. The parent activity is held through a WeakReference, and each use checks it for null. The
 * static mLastDeviceActivity records which device-area screen was on top when the user left for
 * resources or alarm. showDevicesPage reopens that screen once and then clears it. Navigation
 * intents use reorder-to-front with no animation, so an existing page instance is brought forward.
 */
package com.fennolor.central.tablet;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.fennolor.central.BottomBarTab;
import com.fennolor.central.R;
import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;
import java.util.List;

public class BottomBarController {
	private static final String TAG = "BottomBarController";
	protected Button mDevicesButton;
	protected Button mResourcesButton;
	protected Button mAlarmButton;
	
	protected WeakReference<Activity> mParentActivity = null;
	/**
	 * Static so it outlives any controller instance. storeMainTabActivity sets it and the next
	 * showDevicesPage consumes and clears it.
	 */
	private static ComponentName mLastDeviceActivity;

	private static final String EXTRA_START_PAGE = "com.fennolor.central.EXTRA_START_PAGE";
	/**
	 * REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a new
	 * copy.
	 */
	private static final int COMMON_FLAGS = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION;
	
	public BottomBarController(Activity activity) {
		this.mParentActivity = new WeakReference<Activity>(activity);
	}	
	
	public void initView(BottomBarTab tabId) {
		initBottomBar(tabId);
	}
	
	/**
	 * The current tab gets the selected colour and selected state. Only the other two tabs get
	 * click listeners, so tapping the current tab does nothing. If the activity has been
	 * collected, nothing is set up.
	 */
	protected void initBottomBar(BottomBarTab tabId) {
		Activity parentActivity = this.mParentActivity.get();
		if(parentActivity != null) {
			mDevicesButton = (Button) parentActivity.findViewById (R.id.devicesButton);
			mResourcesButton = (Button) parentActivity.findViewById (R.id.resourcesButton);
			mAlarmButton = (Button) parentActivity.findViewById(R.id.alarmButton);
			
			switch(tabId) {
				case devices:
					mDevicesButton.setTextColor(mDevicesButton.getResources().getColor(R.color.bottom_bar_selected_label));
					mDevicesButton.setSelected(true);
					break;
				case resources:
					mResourcesButton.setTextColor(mResourcesButton.getResources().getColor(R.color.bottom_bar_selected_label));
					mResourcesButton.setSelected(true);
					break;
				case alarm:
					mAlarmButton.setTextColor(mAlarmButton.getResources().getColor(R.color.bottom_bar_selected_label));
					mAlarmButton.setSelected(true);
					break;
			}
			
			//Register listeners
			if(tabId != BottomBarTab.devices)	initDevicesButton();
			if(tabId != BottomBarTab.resources)	initResourcesButton();	
			if(tabId != BottomBarTab.alarm) 	initAlarmButton();			
		}
	}
	
	protected void initDevicesButton() {
		mDevicesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Activity parentActivity = mParentActivity.get();
				if(parentActivity != null) {
					showDevicesPage(parentActivity);
				}
			}
		});
	}
	
	protected void initResourcesButton() {
		mResourcesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Activity parentActivity = mParentActivity.get();
				if(parentActivity != null) {
					showResourcesPage(parentActivity);					
				}
			}
		});
	}
	
	protected void initAlarmButton() {
		mAlarmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Activity parentActivity = mParentActivity.get();
				if(parentActivity != null) {
					showAlarmPage(parentActivity);
				}
			}
		});
	}

	/**
	 * Returns false to let the caller run its default back handling. At the task root nothing is
	 * done here. In DeviceMainActivity the alarm page is opened, the task moves to the back, and
	 * false is still returned. Any other page goes to the devices page and the key is consumed.
	 */
	protected boolean handleBackKeyPressed() {
		boolean bHandled = false;
		Activity parentActivity = mParentActivity.get();
		
		if(parentActivity != null) {
			if(parentActivity.isTaskRoot()) {
				//Default
				bHandled = false;
			} else {
				if(parentActivity.getClass().equals(DeviceMainActivity.class)) {
					//Tab 1 back handling
					showAlarmPage(parentActivity);
					parentActivity.moveTaskToBack(true);
					bHandled = false;
				} else {
					//Non-Tab 1 back handling
					BottomBarController.showDevicesPage(parentActivity);
					bHandled = true;
				}
			}
		}
		
		return bHandled;
	}
	
	public static void showDevicesPage(Context context)  	{	showDevicesPage(context, -1);	}
	/**
	 * A negative startPage, such as the -1 from the one-argument overload, adds no extra. The
	 * extra's name is made app-specific through CtUtilityIntent.
	 */
	public static void showDevicesPage(Context context, int startPage) {
		Intent deviceIntent;

		if (mLastDeviceActivity == null)
		{
			deviceIntent = new Intent(context, DeviceMainActivity.class);
			if(startPage >= 0) {
				deviceIntent.putExtra(CtUtilityIntent.getAppSpecificIntent(context, EXTRA_START_PAGE), startPage);
				CtUtilityLogger.v(TAG, "EXTRA: " + CtUtilityIntent.getAppSpecificIntent(context, EXTRA_START_PAGE));
				CtUtilityLogger.v(TAG, "startPageMask: " + startPage);
			}
		}
		else
		{
			// The device tab page left last, as storeMainTabActivity stored it.
			deviceIntent = new Intent().setComponent(mLastDeviceActivity);
			if(startPage >= 0) {
				deviceIntent.putExtra(CtUtilityIntent.getAppSpecificIntent(context, EXTRA_START_PAGE), startPage);
				CtUtilityLogger.v(TAG, "EXTRA: " + CtUtilityIntent.getAppSpecificIntent(context, EXTRA_START_PAGE));
				CtUtilityLogger.v(TAG, "startPageMask: " + startPage);
			}
			
			// Cleared so a remembered screen is reopened only once; later calls start
			// DeviceMainActivity.
			mLastDeviceActivity = null;
		}
		
		// CLEAR_TOP finishes any activities above the target if it is already in the task.
		// NO_USER_ACTION stops the page being left from receiving onUserLeaveHint.
		deviceIntent.addFlags(COMMON_FLAGS | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(deviceIntent);
	}
	
	public static void showResourcesPage(Context context) {
		// Records the current device-area screen before leaving it, so showDevicesPage can return
		// to it.
		storeMainTabActivity(context);
		Intent resourceIntent = new Intent(context, ResourcesActivity.class);
		resourceIntent.addFlags(COMMON_FLAGS | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		context.startActivity(resourceIntent);
	}
	
	public static void showAlarmPage(Context context) {
		storeMainTabActivity(context);
		Intent alarmIntent = new Intent(context, AlarmPageActivity.class);
		alarmIntent.addFlags(COMMON_FLAGS | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		context.startActivity(alarmIntent);
	}
	
	private static void storeMainTabActivity(Context context)
	{
		final ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top activity of the most recent task is checked. Its short class name is
		// matched by substring against the four names and the first match wins. With no match, any
		// earlier stored value is left in place.
		final List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
		final ComponentName topActivity = runningTasks.get(0).topActivity;
		final String[] TAB_PAGES = new String[]{
				"DeviceMainActivity", 
				"CalibrationSettingsTabletActivity", 
				"CalibrationPageTabletActivity", 
				"MicLocationTabletActivity"};
		
		for(final String tabPage: TAB_PAGES)
		{
			if(topActivity.getShortClassName().contains(tabPage))
			{
				mLastDeviceActivity = topActivity;
				break;
			}
		}
	}
	
	protected void showAlarmTriggeredPage(Intent intent) {
		Activity parentActivity = mParentActivity.get();
		if(parentActivity != null) {
			// setClass changes only the target, so extras such as the alarm id that
			// AlarmTriggeredActivity reads are kept.
			intent.setClass(parentActivity, AlarmTriggeredActivity.class);
			parentActivity.startActivity(intent);
		}		
	}
	
}
