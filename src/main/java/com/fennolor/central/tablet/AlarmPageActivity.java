/*
 * Shows the alarm list, a header with the next enabled alarm's time, and an add button. Adding or
 * tapping a row prepares AlarmServices' current alarm and opens the settings activity. A long
 * press offers a context menu whose first item deletes the alarm. An AlarmServices listener is
 * registered in onResume and removed in onPause, and it refreshes the list and header while the
 * page is in front. On a configuration change the page rebuilds itself from the bundle kept in
 * mSavedInstanceState.
 */
package com.fennolor.central.tablet;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.central.AlarmServices;
import com.fennolor.central.AppServices;
import com.fennolor.central.BottomBarTab;
import com.fennolor.central.R;
import com.fennolor.lib.utility.CtUtilityView;

public class AlarmPageActivity extends BasicTabletActivity  {

	private static final String TAG = "AlarmPageActivity";
	
	/**
	 * Static, so it is shared by every instance of the activity and holds the bundle from the most
	 * recent onCreate.
	 */
	private static Bundle mSavedInstanceState;
	
	// Menu
	private final static int DELETE = 0;
    private final static int CANCEL = 1;
    
	private AlarmServices mAlarmServices;
    private ListView mAlarmListView;
    private AlarmListAdapter mAlarmListAdapter;
    private Button mAddAlarmButton;
    private TextView mNextAlarmInfo;
    private TextView mHour;
    private TextView mMinute;
    private TextView mAmPm;
    private FrameLayout mHourFrame;
    private FrameLayout mMinuteFrame;
    
    AlarmServices.Listener mListener = null;
    
    // method for updating gui elements
    private Runnable action = new Runnable() {
		public void run() {
			mAlarmListAdapter.updateAlarmList();
			showNextActiveAlarm();
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        AlarmPageActivity.mSavedInstanceState = savedInstanceState;
        
        initView(R.layout.alarm_page_view, BottomBarTab.alarm);
        
        // Set UI
        mHourFrame = (FrameLayout) findViewById(R.id.hourFrame);
        mMinuteFrame = (FrameLayout) findViewById(R.id.minuteFrame);
        mNextAlarmInfo = (TextView) findViewById(R.id.dateDisplay);
        mHour = (TextView) findViewById(R.id.hourText);
        mMinute = (TextView) findViewById(R.id.minuteText);
        mAmPm = (TextView) findViewById(R.id.ampmText);
        mAddAlarmButton = (Button) findViewById(R.id.addAlarmButton);
        mAlarmListView = (ListView) findViewById(R.id.alarmList);
        mAlarmListView.setFocusable(true);
        mAlarmListView.setClickable(true);
        // A transparent cache colour hint lets the list's background show through while it
        // scrolls.
        mAlarmListView.setCacheColorHint(0);

        // The service container is initialised before alarmServices() is read from it.
        AppServices.instance().init(getApplicationContext());
        mAlarmServices = AppServices.instance().alarmServices();
        mAlarmListAdapter = new AlarmListAdapter(mAlarmServices);
        mAlarmListView.setAdapter(mAlarmListAdapter);
        
        // set listeners for our buttons
        mAddAlarmButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        addAlarm();
                    }
                }
        );
        
        mAlarmListView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int p, long id){
                    editAlarm(p);
                }
            }
        );
        
        // Registering a context menu to context menu list
        registerForContextMenu(mAlarmListView);
        // The time frames stay hidden until showNextActiveAlarm finds an enabled alarm.
        mHourFrame.setVisibility(View.GONE);
        mMinuteFrame.setVisibility(View.GONE);
        
        mListener = new AlarmServices.Listener() {
            // Update the views on the UI thread
            public void updateNextActiveAlarm(){
                runOnUiThread(action);
            }
            public void onAlarmListChanged(){
                // Unlike updateNextActiveAlarm, this calls the adapter directly on whichever
                // thread delivers the callback.
                mAlarmListAdapter.updateAlarmList();
            }        
            public void onAlarmToneStopped() {}
        };

    }
    
    @Override
    public void onStart(){
        super.onStart();
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        // Alarms are refreshed before the listener is added and the header drawn, so both reflect
        // current data.
        mAlarmServices.refreshAlarms();
        mAlarmServices.addListener(mListener);
        showNextActiveAlarm();
    }
    
    @Override
    public void onPause(){
        super.onPause();
        // Removing the listener here stops callbacks while the page is not in the foreground and
        // keeps it from being registered twice on the next onResume.
        mAlarmServices.removeListener(mListener);
    }
    
    @Override
    public void onStop(){
        super.onStop();
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        CtUtilityView.unbindReferences(this.findViewById(R.id.layout_root));
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity handles configuration changes itself. It rebuilds its views by running
        // onCreate again with the bundle stored in mSavedInstanceState, then runs onStart and
        // onResume to refresh the list and register the listener. The listener registered for the
        // views being replaced is removed first.
        mAlarmServices.removeListener(mListener);
        onCreate(mSavedInstanceState);
        this.onStart();
        this.onResume();
    }

    public void addAlarm() {
        // The new alarm gets the default name from resources and becomes the current alarm before
        // the settings screen opens.
        mAlarmServices.currentAlarm().createNewAlarm(getString(R.string.default_alarm_name));
        showAlarmSettingsActivity();
    }

    public void editAlarm(int position) {
        mAlarmServices.currentAlarm().editAlarm(position);
        showAlarmSettingsActivity();
    }
    
    public void deleteAlarm(int position) {
        AlarmServices alarmServices = AppServices.instance().alarmServices();
        alarmServices.deleteAlarm(alarmServices.getAlarm(position));
        // The header is recalculated here since the deleted alarm may have been the next one due.
        showNextActiveAlarm();
    }

    private void showAlarmSettingsActivity(){
        Intent intent = new Intent(getApplicationContext(), AlarmSettingsPageActivity.class);
        // An existing settings activity is brought forward instead of stacking another, and the
        // switch happens without a transition animation.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
    
    private void showNextActiveAlarm() {
        // The result is indexed as hour, minute and AM/PM marker. Null means no alarm is enabled.
        String[] alarmTime = mAlarmServices.getNextEnabledAlarmTriggerTime();
        
        if (alarmTime != null) {
            // The header uses two lines at 20 sp when a time is shown, and the single no-alarm
            // message at 35 sp.
            mNextAlarmInfo.setText(getString(R.string.next_active_alarm) + " \n " + mAlarmServices.getRelativeNextEnabledAlarmTriggerDate());
            mNextAlarmInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            mHour.setText(alarmTime[0]);
            mMinute.setText(alarmTime[1]);
            mAmPm.setText(alarmTime[2]);
            mHourFrame.setVisibility(View.VISIBLE);
            mMinuteFrame.setVisibility(View.VISIBLE);
        }
        else {
            mNextAlarmInfo.setText(R.string.no_active_alarm);
            mNextAlarmInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
            mHourFrame.setVisibility(View.GONE);
            mMinuteFrame.setVisibility(View.GONE);
        } 
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        switch (v.getId()) {
        case R.id.alarmList:
            // Retrieve the AdapterContextMenuInfo for current position
            AdapterView.AdapterContextMenuInfo menuContext = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The pressed row's position selects the alarm whose name becomes the menu header.
            int arrayId = menuContext.position;

            // Create Menu Header
            menu.setHeaderTitle(AppServices.instance().alarmServices().getAlarm(arrayId).name());

            //Create Menu Items
            String[] menuItems = getResources().getStringArray(R.array.menu);

            for (int i = 0; i < menuItems.length; i++) {
                // Each item's id and order are its array index, which onContextItemSelected
                // compares against DELETE and CANCEL.
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }   

            break;
        default:
            break;
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        // Only DELETE acts on this position; CANCEL and any other item simply close the menu, and
        // returning true marks the selection as handled.
        int arrayId = info.position;

        switch (menuItemIndex) {
        case DELETE:
            deleteAlarm(arrayId);
            break;
        case CANCEL:
            break;
        default:
            break;
        }
        return true;
    }
    
    @Override 
    public void onRestoreInstanceState(Bundle savedInstance){
        // Setting the app's class loader lets Parcelable values of the app's own classes in the
        // bundle be read when it is unparcelled.
        savedInstance.setClassLoader(this.getClass().getClassLoader());
        super.onRestoreInstanceState(savedInstance);
    }

}
