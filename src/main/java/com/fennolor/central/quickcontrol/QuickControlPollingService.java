/*
 * Does the same refresh as the polling job, but as an IntentService. Each queued intent is handled
 * in turn on one worker thread, which initializes the app's shared services with the application
 * context and then has Quick Control decide again whether to show or hide its notification.
 */
package com.fennolor.central.quickcontrol;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.fennolor.central.AppServices;
import com.fennolor.lib.utility.CtUtilityLogger;

public class QuickControlPollingService extends IntentService {
private static final String TAG = "QuickControlPollingService";
	
    public QuickControlPollingService(String name) {
		super(name);
	}
    public QuickControlPollingService() {
		super("com.fennolor.central.quickcontrol.QuickControlPollingService");
    }
    public void onCreate() {
		CtUtilityLogger.i(TAG, "onCreate()");
		
        super.onCreate();
        
	}
    public void onDestroy() {
		CtUtilityLogger.i(TAG, "onDestroy()");
		
        super.onDestroy();
    }
	@Override
	protected void onHandleIntent(Intent intent) {
		CtUtilityLogger.i(TAG, "Service onHandleIntent()!");
		AppServices.instance().init(this.getApplicationContext());
		AppServices.instance().quickControl().onShowOrHideQuickControl();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null because this service is started with intents, not bound.
		return null;
	}
}
