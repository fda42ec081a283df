/*
 * Runs queued background work that initializes the app's shared services with the application
 * context and then has Quick Control decide again whether its notification is shown or hidden.
 * Callers submit work through the static enqueueWork helper, which routes it to this class.
 */
package com.fennolor.central.quickcontrol;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.fennolor.central.AppServices;
import com.fennolor.lib.utility.CtUtilityLogger;

public class QuickControlPollingJobService extends JobIntentService{
	
	/**
	 * JobIntentService expects one fixed job id per service class, so every enqueue uses this
	 * value.
	 */
	private static final int JOB_ID = 2;
	private static final String TAG = "QuickControlPollingJobService";
	
	
	
    /**
     * 	Construct a QuickControlPollingJobService.
     */
	
    public QuickControlPollingJobService() {
		
	}
	
	
	public static void enqueueWork(Context context, Intent intent) {
		enqueueWork(context, QuickControlPollingJobService.class, JOB_ID, intent);
	}
	
	
	
	@Override
    public void onCreate() {
		CtUtilityLogger.i(TAG, "onCreate()");
		
        super.onCreate();
        
	}
    public void onDestroy() {
		CtUtilityLogger.i(TAG, "onDestroy()");
		
        super.onDestroy();
    }
    
    
    
	@Override
	protected void onHandleWork(Intent intent) {
		CtUtilityLogger.i(TAG, "Service onHandleIntent()!");
		
		AppServices.instance().init(this.getApplicationContext());
		AppServices.instance().quickControl().onShowOrHideQuickControl();
	}
}
