/*
 * Shows the full-screen page for an alarm that has just fired. The alarm id comes from the
 * launching intent, and the matching setting is looked up. On a fresh launch the alarm is started,
 * then the name, the trigger time and the snooze and close buttons are shown. The activity
 * observes the shared alarm-clock logic singleton from onCreate until onDestroy, and finishes
 * itself when that logic reports a missed alarm or asks for the view to close. The ALARM_PLAYING
 * flag in the saved state keeps a recreated activity from starting the same alarm a second time.
 */
package com.fennolor.central.tablet;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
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

public class AlarmTriggeredActivity extends Activity implements Observer, View.OnClickListener
{
	private final static String TAG = "AlarmTriggeredActivityTablet";
	/**
	 * Bundle key that onSaveInstanceState sets to true; onCreate reads it to tell a recreation
	 * apart from a first launch.
	 */
	private static final String ALARM_PLAYING = "ALARM_PLAYING";
	
	private Button m_snoozeButton = null;
	private Button m_cancelButton = null;

	private CtAlarmClockAppLogic m_alarmClockAppLogic = null;
	private CtAlarmClockSettings m_alarmSettings = null;
	private CtAlarmClockSettingItem m_alarmSettingItem = null;
	/**
	 * Alarm id from the launching intent; it stays -1 until onCreate reads the extra.
	 */
	private int m_alarmTriggerID = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		CtUtilityLogger.v(TAG, "onCreate() event");
		// An intent without this extra yields -32768, and that value goes to the same setting
		// lookup as any other id.
		m_alarmTriggerID = getIntent().getIntExtra("com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_ID", -32768);
		
		// Both singletons are initialised before the alarm logic is used. The observer added here
		// is removed again in onDestroy.
		AppServices.instance().init(getApplicationContext());
		m_alarmClockAppLogic=CtAlarmClockAppLogic.instance();
		m_alarmClockAppLogic.init(getApplicationContext());
		m_alarmClockAppLogic.addObserver(this);
		
		m_alarmSettings = new CtAlarmClockSettings(getApplicationContext());
		// A null result takes the else branch, which hands the id to handleOrphanAlarm and
		// finishes without ever building the screen.
		m_alarmSettingItem=m_alarmSettings.getAssociatedAlarmSetting(m_alarmTriggerID);
		if ( m_alarmSettingItem != null )
		{
			// Example: after a rotation the saved bundle holds ALARM_PLAYING = true, so
			// bFreshLaunch becomes false, startAlarm is skipped, and only the screen is rebuilt.
			boolean bFreshLaunch = true;
        	if (savedInstanceState != null)
        	{
        		bFreshLaunch = !savedInstanceState.getBoolean(ALARM_PLAYING);
        	}
        	
        	if ( bFreshLaunch )
        	{
        		m_alarmClockAppLogic.startAlarm( m_alarmSettingItem );
        	}

     		initTriggerScreen();
		}
		else
		{			
			m_alarmClockAppLogic.handleOrphanAlarm(m_alarmTriggerID);				
			finish();	
		}
	}
	
	/**
	 * Requires m_alarmSettingItem to be non-null; onCreate calls it only after that check.
	 */
	private void initTriggerScreen()
	{
		setContentView (R.layout.alarm_triggered_view_mobile);
		m_snoozeButton = (Button)findViewById (R.id.alarmTriggeredViewSnoozeBtn);
		m_cancelButton = (Button)findViewById (R.id.alarmTriggeredViewCloseBtn);		
		m_snoozeButton.setOnClickListener (this);
		m_cancelButton.setOnClickListener (this);
		
		// A max count of -1 means unlimited snoozes
		if (m_alarmSettingItem.isSnoozeEnabled() &&
				(m_alarmSettingItem.getSnoozeMaxCount() == -1 ||
				m_alarmSettingItem.getSnoozeCount() < m_alarmSettingItem.getSnoozeMaxCount()))
		{
			m_snoozeButton.setVisibility(View.VISIBLE);
		}
		else
		{
			m_snoozeButton.setVisibility(View.INVISIBLE);
		}
		TextView mainTV = (TextView) this.findViewById(R.id.alarmTriggeredName);
		TextView secondaryTV = (TextView) this.findViewById(R.id.alarmTriggeredTime);
		mainTV.setText(m_alarmSettingItem.getName());
		// The "hh:mm a" pattern gives a 12-hour time with an AM/PM marker.
		secondaryTV.setText(CtUtilityTime.getDateTimeString(m_alarmSettingItem.getTriggerTime(), "hh:mm a"));
		
		//To turn the screen on and display even when keyguard is shown
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, 
		        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
		        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	@Override
	public void onRestart()
	{
		super.onRestart();
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public void onPause()
	{
		super.onPause();
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy ();
		// Without this, the singleton logic would keep a reference to this finished activity and
		// keep calling update on it.
		m_alarmClockAppLogic.deleteObserver(this);
		CtUtilityView.unbindReferences (findViewById(R.id.layout_root));
	}
	@Override
    public void onConfigurationChanged(Configuration config) 
    {
        super.onConfigurationChanged(config);
    }
	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		// Set on every save, so any later recreation that gets this bundle skips startAlarm in
		// onCreate.
		outState.putBoolean(ALARM_PLAYING, true);
		super.onSaveInstanceState( outState );
	}
	@Override
	public boolean onKeyDown (final int keyCode, final KeyEvent event)
    {
    	boolean bHandled = false;
    	
        switch(keyCode)
        {
	        // Back is consumed here and never reaches super, so the screen can only be left
	        // through its buttons or an observer event.
	        case KeyEvent.KEYCODE_BACK:
	            bHandled = true;
	            break;
        }
        
        if (!bHandled)
        {
            bHandled = super.onKeyDown( keyCode, event );
        }
        
        return( bHandled );
    }
	
	/**
	 * Get current system time 
	 * @return current time
	 */
	public static Calendar getCurrentTime()
	{
		return Calendar.getInstance();
	}

	@Override
	public void onClick (View view)
	{
		switch (view.getId() )
		{
			case R.id.alarmTriggeredViewCloseBtn:
				{
	           		// Close stops the alarm, refreshes the service notification so it matches the
	           		// new alarm state, then finishes.
	           		m_alarmClockAppLogic.stopAlarm(m_alarmSettingItem);	           		
	           		CentralService.updateNotification( getApplicationContext(), m_alarmClockAppLogic );
					finish();
				}
				break;
				
			case R.id.alarmTriggeredViewSnoozeBtn:
				{
					m_alarmClockAppLogic.snoozeAlarm(m_alarmSettingItem);
					// The toast fills msg_alarm_snoozed with this item's snooze length in minutes.
					CtUtilityToast.MessageBox(getApplicationContext(), String.format(getString(R.string.msg_alarm_snoozed),m_alarmSettingItem.getSnoozeDurationMinutes()));
	           		finish();
				}
				break;
				
			default:
				break;
		}
	}
	
	@Override
	public void update (Observable observable, Object data)
	{
		// Ignores notifications from any other Observable and any payload that is not the callback
		// wrapper type.
		if ( m_alarmClockAppLogic.equals(observable) &&
			 CtAlarmClockAppLogicCallbackWrapper.class.isInstance (data) )
		{
			CtAlarmClockAppLogicCallbackWrapper callback = (CtAlarmClockAppLogicCallbackWrapper)data;
			
			switch ( callback.getEvent() )
			{
			case MISS_ALARM_NOTIFICATION:
				CtUtilityLogger.v( TAG, "MISS_ALARM_NOTIFICATION callback" );
				// Posts a missed-alarm notification for this item before the general notification
				// refresh.
				CentralService.missAlarmNotification( getApplicationContext(), m_alarmSettingItem, m_alarmClockAppLogic );
				CentralService.updateNotification( getApplicationContext(), m_alarmClockAppLogic );
				finish();
				break;
			case CLOSE_ALARM_TRIGGER_VIEW:
				CtUtilityLogger.v( TAG, "CLOSE_ALARM_TRIGGER_VIEW callback" );
				CentralService.updateNotification( getApplicationContext(), m_alarmClockAppLogic );
				finish();
				
				break;
			default:
				break;
			}
		}
	}

	//Use the app's class loader so parcelables in the saved state can be read
	@Override
	public void onRestoreInstanceState (Bundle savedInstanceState)
    {
		savedInstanceState.setClassLoader(getClass().getClassLoader());
	}

}
