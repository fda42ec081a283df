/*
 * Full-screen alarm page opened with an alarm id in its intent. It looks up the matching alarm
 * setting, starts the alarm through the shared alarm logic, and offers snooze and close. If no
 * setting matches the id, the logic is told to handle an orphan alarm and the page finishes at
 * once. The page observes the logic from onCreate to onDestroy and closes itself on
 * MISS_ALARM_NOTIFICATION or CLOSE_ALARM_TRIGGER_VIEW. A saved-state flag keeps a recreated page
 * from starting the alarm a second time.
 */
package com.fennolor.central.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.CentralService;
import com.fennolor.central.R;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogicCallbackWrapper;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;
import com.fennolor.logic.alarmClock.CtAlarmClockSettings;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class AlarmTriggeredActivity extends Activity implements Observer, OnClickListener{
	
	private static final String TAG = "AlarmTriggeredActivityMobile";
	
	/**
	 * Bundle key that onSaveInstanceState always sets to true, marking that an earlier instance
	 * already started the alarm.
	 */
	private static final String ALARM_PLAYING = "ALARM_PLAYING";
	
	private Button m_snoozeButton = null;
	private Button m_cancelButton = null;
	private CtAlarmClockAppLogic m_alarmClockAppLogic = null;
	private CtAlarmClockSettings m_alarmSettings = null;
	private CtAlarmClockSettingItem m_alarmSettingItem = null;
	private int m_alarmTriggerID = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		//Always call superclass method first
		super.onCreate(savedInstanceState);
		CtUtilityLogger.v(TAG, "onCreate() event");
		
		Intent intent = getIntent();
		// -32768 is used when the extra is missing; the lookup below then decides whether any
		// setting matches.
		m_alarmTriggerID = intent.getIntExtra("com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_ID", -32768);
        AppServices.instance().init(getApplicationContext());
		m_alarmClockAppLogic = CtAlarmClockAppLogic.instance();
		m_alarmClockAppLogic.init(getApplicationContext());
		m_alarmClockAppLogic.addObserver(this);
		m_alarmSettings = new CtAlarmClockSettings(getApplicationContext());
		m_alarmSettingItem = m_alarmSettings.getAssociatedAlarmSetting(m_alarmTriggerID);
		
		if (m_alarmSettingItem != null){
			// On first launch there is no saved state, so the alarm starts; a page recreated after
			// onSaveInstanceState reads true and skips startAlarm.
			boolean alarmPlaying = (savedInstanceState != null) ? savedInstanceState.getBoolean(ALARM_PLAYING) : false;
			if (alarmPlaying == false) {
				//Turn on alarm
				m_alarmClockAppLogic.startAlarm(m_alarmSettingItem);
			}
			
			//Initialize view
			initTriggerScreen();
		}else{
			//No alarm item for this trigger: let the app logic handle the orphan alarm
			m_alarmClockAppLogic.handleOrphanAlarm(m_alarmTriggerID);
			finish();
		}
    }
	
	private void initTriggerScreen() {
		setContentView(R.layout.alarm_triggered_view_mobile);
		
		m_snoozeButton = (Button)findViewById(R.id.alarmTriggeredViewSnoozeBtn);
		m_cancelButton = (Button)findViewById(R.id.alarmTriggeredViewCloseBtn);
		
		m_snoozeButton.setOnClickListener(this);
		m_cancelButton.setOnClickListener(this);

		// A max count of -1 means no limit. Example: with a max of 3 and 2 snoozes so far the
		// button shows, and with 3 it is hidden; INVISIBLE still keeps its space in the layout.
		if (m_alarmSettingItem.isSnoozeEnabled() 
				&& (m_alarmSettingItem.getSnoozeMaxCount() == -1 
					|| m_alarmSettingItem.getSnoozeCount() < m_alarmSettingItem.getSnoozeMaxCount())) {//Do not show snooze if max snooze reached
			m_snoozeButton.setVisibility(View.VISIBLE);
		} else {
			m_snoozeButton.setVisibility(View.INVISIBLE);
		}
		
		TextView tvAlarmName = (TextView) findViewById(R.id.alarmTriggeredName);
		TextView tvAlarmTime = (TextView) findViewById(R.id.alarmTriggeredTime);		
		tvAlarmName.setText(m_alarmSettingItem.getName());
		// Shows the stored trigger time in 12-hour form with AM/PM.
		tvAlarmTime.setText(CtUtilityTime.getDateTimeString(m_alarmSettingItem.getTriggerTime(), "hh:mm a"));
		
		// Lets the page turn the screen on and appear over the lock screen.
		this.getWindow().setFlags(LayoutParams.FLAG_TURN_SCREEN_ON|LayoutParams.FLAG_SHOW_WHEN_LOCKED, 
                LayoutParams.FLAG_TURN_SCREEN_ON|LayoutParams.FLAG_SHOW_WHEN_LOCKED);				
	}

	@Override
	public void onStart(){
		//Always call superclass method first
		super.onStart();
	}
	
	@Override
	public void onRestart(){
		//Always call superclass method first
		super.onRestart();
	}
	
	@Override
	public void onResume(){	
		//Always call superclass method first
		super.onResume();
	}
		
	@Override
	public void onPause(){
		//Always call superclass method first
		super.onPause();
	}
	
	@Override
	public void onStop(){
		//Always call superclass method first
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    m_alarmClockAppLogic.deleteObserver(this);
	    CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}	
	
	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
	 }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(ALARM_PLAYING, true);
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    savedInstanceState.setClassLoader(getClass().getClassLoader());
	}

	  @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	// Back is swallowed, so the page can be left only through snooze, close, or a
	        	// logic callback.
	        	return true;	//Disable onBack key press
	        }
	        return super.onKeyDown(keyCode, event);
	    }	
	  
		public static Calendar getCurrentTime(){
			return Calendar.getInstance();
		}	
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.alarmTriggeredViewSnoozeBtn:
					m_alarmClockAppLogic.snoozeAlarm(m_alarmSettingItem);
					// The toast fills the item's snooze length in minutes into the string
					// resource.
					CtUtilityToast.MessageBox(getApplicationContext(), String.format(getString(R.string.msg_alarm_snoozed), 
							m_alarmSettingItem.getSnoozeDurationMinutes()));
					finish();
					break;		
					
				case R.id.alarmTriggeredViewCloseBtn:
					// Unlike snooze, this path also refreshes the notification before closing the
					// page.
					m_alarmClockAppLogic.stopAlarm(m_alarmSettingItem);	
					CentralService.updateNotification(getApplicationContext(), m_alarmClockAppLogic);
					finish();
					break;				
			}
		}
		
		
		@Override
		public void update(Observable observable, Object data) {
			if (m_alarmClockAppLogic.equals(observable)){
	    		if(CtAlarmClockAppLogicCallbackWrapper.class.isInstance(data))
	    	    {
	    			CtAlarmClockAppLogicCallbackWrapper result = (CtAlarmClockAppLogicCallbackWrapper) data;
	    			switch(result.getEvent()){
	    				case MISS_ALARM_NOTIFICATION:
	    					CtUtilityLogger.v(TAG, "MISS_ALARM_NOTIFICATION callback");
	    					// Reports the missed alarm for the item shown on this page, refreshes
	    					// the notification, then closes the page.
	    					CentralService.missAlarmNotification(getApplicationContext(), m_alarmSettingItem, m_alarmClockAppLogic);
	    					CentralService.updateNotification(getApplicationContext(), m_alarmClockAppLogic);
	    					finish();	//Close alarm trigger page
	    					break;
	    				case CLOSE_ALARM_TRIGGER_VIEW:
	    					CtUtilityLogger.v(TAG, "CLOSE_ALARM_TRIGGER_VIEW callback");
	    					CentralService.updateNotification(getApplicationContext(), m_alarmClockAppLogic);
	    					finish();
	    					break;
	    				default:
	    					break;
	    			}
	    	    }
			}
		}
		
}
