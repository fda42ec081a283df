/*
 * Receives intents sent when a Quick Control notification button is pressed and passes the
 * button's target name to the app's QuickControl instance on the IntentService worker thread.
 * Intents with another action or without a target extra are ignored. If the app's services report
 * no initialization, the notification is dismissed instead of acting on the button.
 */
package com.fennolor.central.quickcontrol;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fennolor.central.AppServices;
import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * 	Service to handle button clicks from the Quick Control notification area.
 */
public class QuickControlService extends IntentService {
	private static final String TAG = "QuickControlService";
	private static final String WORKER_THREAD_NAME = "QuickControlService thread";
	
    /**
     * 	Target name for the Quick Control action Intent.
     */
    public static final String QUICK_CONTROL_TARGET = "Target";
    
    /**
     * 	The intent action for QuickControl
     */
    public static final String INTENT_ACTION_QUICK_CONTROL = "com.fennolor.central.intent.ACTION_QUICK_CONTROL";
	
    /**
     * 	Construct a QuickControlService.
     */
	public QuickControlService() {
		// Names the single worker thread on which IntentService handles intents one at a time.
		super(WORKER_THREAD_NAME);
	}
	
	
	
    @Override
    public void onCreate() {
        super.onCreate();
    	CtUtilityLogger.v(TAG, "onCreate()");
		
	}
	
    
    
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    	CtUtilityLogger.v(TAG, "onDestroy()");
    }
    
    
    
	@Override
	protected void onHandleIntent(Intent intent) {
    	CtUtilityLogger.v(TAG, "onHandleIntent()");
		String target = null;
		
		if (INTENT_ACTION_QUICK_CONTROL.equals(intent.getAction())) {
			target = intent.getStringExtra(QUICK_CONTROL_TARGET);
			if (target != null) {
				
				CtUtilityLogger.d(TAG, "onHandleIntent() - QUICK_CONTROL_TARGET: " + target);

				//	only notify if App is initialized
				
				if (AppServices.instance().getInitCount() <= 0){
						// An init count of zero or less means the shared services are not set up,
						// so the press is not acted on and the notification is removed.
						CtUtilityLogger.i(TAG, "check B");
						
			            NotificationManager notificationManager = (NotificationManager)
			    				getSystemService(Context.NOTIFICATION_SERVICE);
			    			// The tag and id must match those the notification was posted with, or
			    			// the cancel has no effect.
			    			notificationManager.cancel(QuickControlView.notificationTag, QuickControlView.notificationId);
					
				} else {
					CtUtilityLogger.i(TAG, "check C");
					CtUtilityLogger.i(TAG, "notifying " + target);
					QuickControl quickControl = AppServices.instance().quickControl();
					if (quickControl != null) {
						quickControl.onNotify(target);
					}
				}
			}
		}
	}
}
