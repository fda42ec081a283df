/*
 * Reacts to two broadcasts: boot completion starts Quick Control through AppServices, and the
 * ACTION_POLL alarm set by PollingMethod is forwarded to QuickControlPollingJobService. Any other
 * action is only logged.
 */
package com.fennolor.central.quickcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennolor.central.AppServices;
import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * 	Starts Quick Control when the device has booted, and hands each polling alarm to
 * 	QuickControlPollingJobService (see PollingMethod).
 */
public class QuickControlReceiver extends BroadcastReceiver {
	private static final String TAG = "QuickControlReceiver";
	static final String ACTION_POLL = "com.fennolor.central.quickcontrol.intent.ACTION_POLL";
	
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		CtUtilityLogger.v(TAG, "onReceive() - action: " + intent.getAction());
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// AppServices is initialised with the receiver's context before quickControl() is
			// used, because after boot no activity may have done it yet.
			AppServices.instance().init(context);
			AppServices.instance().quickControl().handleBootCompleted();
		} else if (ACTION_POLL.equals(intent.getAction())) {
			QuickControlPollingJobService.enqueueWork(context, intent);
		}
	}
}
