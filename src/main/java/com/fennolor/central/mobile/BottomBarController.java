/*
 * Drives the bottom tab bar shared by the mobile activities and the navigation between its three
 * tabs: devices, resources and alarm. An instance is bound weakly to one activity. It highlights
 * that activity's tab and gives the other two buttons click listeners that call the static
 * show*Page methods. Before the resources or alarm page opens, the current top activity is
 * remembered in a static field if it belongs to the device flow. The next showDevicesPage reopens
 * that page once and then forgets it. The back-key helper decides by activity class whether to
 * leave or to redirect to another tab.
 */
package com.fennolor.central.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.fennolor.central.BottomBarTab;
import com.fennolor.central.MainFeatureItem;
import com.fennolor.central.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Defined for maintaining and refreshing views inside the common bottom bar
 */
public class BottomBarController {
    /**
     * Held weakly so the controller and its listeners do not keep a finished activity alive; every
     * use re-checks get() for null.
     */
    protected WeakReference<Activity> mParentActivity = null;

    protected Button mDevicesButton;
    protected Button mResourcesButton;
    protected Button mAlarmButton;
    /**
     * Static, so shared by all controllers and activities in the process. It holds the device-flow
     * page that the next showDevicesPage should reopen, or null for DeviceMainActivity. Set by
     * storeMainTabActivity or by the battery start page, and cleared once consumed.
     */
    private static ComponentName mLastDeviceActivity = null;

    /**
     * Class for bottom bar controller
     */
    public BottomBarController(Activity activity) {
        
        mParentActivity = new WeakReference<Activity>(activity);
    }

    /**
     * To set up bottom bar with button listeners
     * 
     * @param tab
     */
    protected void initView(BottomBarTab tab) {
        initBottomBar(tab);
    }

    /**
     * Initialise bottom bar and set initial highlights
     * 
     * @param tab
     */
    protected void initBottomBar(BottomBarTab tab) {
        // If the activity has already been collected, no buttons are looked up and no listeners
        // are set. Otherwise the layout must contain all three button ids, since each is
        // dereferenced below.
        Activity activity = mParentActivity.get();
        if (activity != null) {
            mDevicesButton = (Button) activity.findViewById(R.id.devicesButton);
            mResourcesButton = (Button) activity.findViewById(R.id.resourcesButton);
            mAlarmButton = (Button) activity.findViewById(R.id.alarmButton);

            // Only the current tab's button is highlighted, and it is left without a click
            // listener, so tapping the tab already shown does nothing; the other two get listeners
            // below.
            switch (tab) {

            case devices:
                mDevicesButton.setTextColor(mDevicesButton.getResources().getColor(R.color.bottom_bar_selected_label));
                mDevicesButton.setSelected(true);
                break;
            case resources:
                mResourcesButton.setTextColor(mResourcesButton.getResources().getColor(
                        R.color.bottom_bar_selected_label));
                mResourcesButton.setSelected(true);
                break;
            case alarm:
                mAlarmButton.setTextColor(mAlarmButton.getResources().getColor(R.color.bottom_bar_selected_label));
                mAlarmButton.setSelected(true);
                break;
            }

            if (tab != BottomBarTab.devices) {
                initDevicesButton();
            }

            if (tab != BottomBarTab.resources) {
                initResourcesButton();
            }

            if (tab != BottomBarTab.alarm) {
                initAlarmButton();
            }
        }
    }

    /**
     * Set the click listener that opens the device page
     */
    protected void initDevicesButton() {
        mDevicesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The weak reference is re-read at click time, and navigation is skipped if the
                // activity is gone; the resources and alarm listeners below do the same.
                Activity activity = mParentActivity.get();
                if (activity != null) {
                    showDevicesPage(activity);
                }
            }
        });
    }

    protected void initResourcesButton() {
        mResourcesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity activity = mParentActivity.get();
                if (activity != null) {
                    showResourcesPage(activity);
                }
            }
        });
    }

    protected void initAlarmButton() {
        mAlarmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity activity = mParentActivity.get();
                if (activity != null) {
                    showAlarmPage(activity);
                }
            }
        });
    }

    /**
     * default flow of back key handling
     * 
     * @return false only if activity should exit, else true
     */
    protected boolean handleBackKeyPressed() {
        // Returns true only for AlarmPageActivity and ResourcesActivity, after the devices page
        // has been opened. A task root returns false before its class is checked, and every other
        // case, including a collected activity, also returns false.
        Activity activity = mParentActivity.get();
        if (activity != null) {
            if (activity.isTaskRoot()) {
                return false;
            } else if (activity.getClass().equals(DeviceMainActivity.class)) {
                // show alarm page instead and let device page run in
                // background
                showAlarmPage(activity);
                // The alarm page is started first, then the whole task is moved back, leaving the
                // device page alive in the background.
                activity.moveTaskToBack(true);
                return false;
            }

            else if (activity.getClass().equals(AlarmSettingActivity.class)) {
                // should exit if AlarmSettingActivity is started as a
                // separated task from system level
                return false;
            } else if (activity.getClass().equals(AlarmPageActivity.class) || activity.getClass().equals(ResourcesActivity.class)) {
                // show device page instead
                showDevicesPage(activity);

                return true;
            }
        }
        return false;
    }

    public static void showDevicesPage(Context context, int startPage) {
        // The battery start page makes the next showDevicesPage open BatteryActivity, replacing
        // any remembered page.
        if (startPage == MainFeatureItem.ITEM_MASK_BATTERY) {
            // For ITEM_MASK_BATTERY the remembered page is overwritten with BatteryActivity; any
            // other startPage leaves the remembered page as it was.
            mLastDeviceActivity = new ComponentName("com.fennolor.central.mobile",
                        "com.fennolor.central.mobile.BatteryActivity");
            
        }
        showDevicesPage(context);
    }

    /**
     * shows device page and remove existing pages from the stack
     * 
     * @param context
     */
    public static void showDevicesPage(Context context) {
        Intent intent;
        // Matches by substring of the remembered short class name, in this order; e.g. a
        // remembered .MixerActivity opens MixerActivity. Names that storeMainTabActivity can
        // remember but that have no branch here, such as SpkSetupActivity, fall back to
        // DeviceMainActivity.
        if (mLastDeviceActivity != null) {
            if (mLastDeviceActivity.getShortClassName().contains("BatteryActivity")) {
                intent = new Intent(context, BatteryActivity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("RemoteActivity")) {
                intent = new Intent(context, RemoteActivity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("SettingsActivity")) {
                intent = new Intent(context, SettingsActivity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("BluetoothActivity")) {
                intent = new Intent(context, BluetoothActivity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("SpkProfileSelectionActivity")) {
                intent = new Intent(context, SpkProfileSelectionActivity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("SpkProfileSelection2Activity")) {
                intent = new Intent(context, SpkProfileSelection2Activity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("SpkProfileSelection3Activity")) {
                intent = new Intent(context, SpkProfileSelection3Activity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("MicProfileSelectionActivity")) {
                intent = new Intent(context, MicProfileSelectionActivity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("SpkSettingsPageActivity")) {
                intent = new Intent(context, SpkSettingsPageActivity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("MicSettingsPageActivity")) {
                intent = new Intent(context, MicSettingsPageActivity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("CinematicActivity")) {
                intent = new Intent(context, CinematicActivity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("ScoutModeActivity")) {
                intent = new Intent(context, ScoutModeActivity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("MixerActivity")) {
                intent = new Intent(context, MixerActivity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("SpkConfigurationActivity")) {
                intent = new Intent(context, SpkConfigurationActivity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("SpkCalibrationActivity")) {
                intent = new Intent(context, SpkCalibrationActivity.class);
            } else if (mLastDeviceActivity.getShortClassName().contains("UserProfileActivity")) {
                intent = new Intent(context, UserProfileActivity.class);
            } else {
                intent = new Intent(context, DeviceMainActivity.class);
            }
            // The remembered page is used once; the next call without a new store opens
            // DeviceMainActivity.
            mLastDeviceActivity = null;
        } else {
            intent = new Intent(context, DeviceMainActivity.class);
        }

        // CLEAR_TOP removes the activities stacked above an existing instance of the target, and
        // NO_USER_ACTION keeps the current activity's onUserLeaveHint from firing for this switch.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
    }

    /**
     * shows resources page, bringing it to the front if it already exists
     * 
     * @param context
     */
    public static void showResourcesPage(Context context) {
        // Remembers the current device-flow page before leaving it, so the devices tab can return
        // to it later.
        storeMainTabActivity(context);
        Intent intent = new Intent(context, ResourcesActivity.class);
        // Without CLEAR_TOP, an existing ResourcesActivity is only brought forward, and the
        // activities above it stay in the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
    }

    /**
     * shows alarm page, bringing it to the front if it already exists
     * 
     * @param context
     */
    public static void showAlarmPage(Context context) {
        // The same remembering as in showResourcesPage happens before switching to the alarm tab.
        storeMainTabActivity(context);
        Intent intent = new Intent(context, AlarmPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);

    }
    
    /**
     * store last user used top activity to determine where to go after switching tab
     * @param context
     */
    private static void storeMainTabActivity(Context context) {
        // retrieve the top activity
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Reads the top activity of the most recent task; index 0 is read without a check, so at
        // least one running task is assumed.
        List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
        ComponentName componentInfo = taskInfoList.get(0).topActivity;

        String relatedActivityNames[] = { "DeviceMainActivity", "BatteryActivity", "RemoteActivity", "SettingsActivity",
                "BluetoothActivity", "SpkProfileSelectionActivity", "SpkProfileSelection2Activity", "SpkProfileSelection3Activity",
                "MicProfileSelectionActivity", "SpkSettingsPageActivity", "MicSettingsPageActivity", "CinematicActivity",
                "ScoutModeActivity", "MixerActivity", "SpkConfigurationActivity", "SpkSetupActivity",
                "CalibrationPageMobileActivity", "MicLocationMobileActivity", "UserProfileActivity"};
        // The first listed name contained in the top activity's short class name causes it to be
        // stored. If none matches, the field keeps its previous value, so going from
        // ResourcesActivity to the alarm tab does not erase a remembered device page.
        for (String activityName : relatedActivityNames) {
            if (componentInfo.getShortClassName().contains(activityName)) {
                mLastDeviceActivity = componentInfo;
                break;
            }
        }
        return;
    }

    protected void showAlarmTriggeredPage(Intent alarmIntent) {
        Activity activity = mParentActivity.get();
        if (activity != null) {
            // The caller's intent is retargeted to AlarmTriggeredActivity, so its action and
            // extras are carried over to the started page.
            alarmIntent.setClass(activity, AlarmTriggeredActivity.class);
            activity.startActivity(alarmIntent);
        }
    }

}// EOC
