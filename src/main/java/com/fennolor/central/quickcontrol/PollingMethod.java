package com.fennolor.central.quickcontrol;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.fennolor.central.device.QuickControlSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * 	Keeps Quick Control current by polling. While Quick Control is enabled, an alarm starts a
 * 	polling service at the chosen interval, and each run shows or hides the notification. While the
 * 	notification is shown, the effect states are read from the device and handed to the buttons.
 */
class PollingMethod implements ControlMethod, QuickControlSettings.Listener {
	private static final String TAG = "PollingMethod";
	private QuickControlInterface mQuickControl = null;
	private boolean mEnable = false;
	private boolean mListening = false;
	
	
	
	PollingMethod(QuickControlInterface quickControl) {
		mQuickControl = quickControl;
	}
	
	
	
	@Override
	public void onEnable(boolean enable) {
		CtUtilityLogger.v(TAG, "onEnable() - enable: " + enable);
		mEnable = enable;
		schedulePolling();
	}
	
	
	
	/**
	 * 	Listens to the device's answers while the notification is shown, and reads the states.
	 */
	@Override
	public synchronized void onShow(boolean show) {
		if (show != mListening) {
			mListening = show;
			if (show) {
				mQuickControl.getQuickControlSettings().addListener(this);
			} else {
				mQuickControl.getQuickControlSettings().removeListener(this);
			}
		}
		if (show) {
			onRefresh();
		}
	}
	
	
	
	/**
	 * 	Reads the states from the device; when not listening, first checks whether the
	 * 	notification can be shown.
	 */
	@Override
	public void onRefresh() {
		if (isListening()) {
			mQuickControl.getQuickControlSettings().getQuickControlSettingsEnable();
		} else {
			mQuickControl.onShowOrHideQuickControl();
		}
	}
	
	
	
	@Override
	public synchronized boolean isListening() {
		return (mListening);
	}
	
	
	
	/**
	 * 	@return the polling interval, in milliseconds
	 */
	public int getPollingInterval() {
		return (mQuickControl.getQuickControlSettings().getPollingInterval());
	}
	
	
	
	/**
	 * 	Saves the polling interval and polls at it from now on.
	 * 	@param intervalInMilliseconds the polling interval, in milliseconds
	 */
	public void setPollingInterval(int intervalInMilliseconds) {
		mQuickControl.getQuickControlSettings().setPollingInterval(intervalInMilliseconds);
		schedulePolling();
	}
	
	
	
	/**
	 * 	A device answer: shows the effect's state on its button.
	 */
	@Override
	public void updateEnable(QuickControlSettings.Effect effect, boolean enable) {
		QuickControlViewButton button;
		switch (effect) {
		case SURROUND:
			button = QuickControlViewButton.BUTTON_SURROUND;
			break;
		case CRYSTALIZER:
			button = QuickControlViewButton.BUTTON_CRYSTALIZER;
			break;
		case BASS:
			button = QuickControlViewButton.BUTTON_BASS;
			break;
		case SMART_VOLUME:
			button = QuickControlViewButton.BUTTON_SMART_VOL;
			break;
		case DIALOG_PLUS:
			button = QuickControlViewButton.BUTTON_DIALOG_PLUS;
			break;
		case GRAPHIC_EQ:
			button = QuickControlViewButton.BUTTON_EQUALIZER;
			break;
		default:
			button = QuickControlViewButton.BUTTON_FX;
			break;
		}
		mQuickControl.updateButtonState(button, enable);
	}
	
	
	
	/**
	 * 	Sets the repeating polling alarm while enabled, and cancels it otherwise.
	 */
	private void schedulePolling() {
		Context context = mQuickControl.getContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent poll = getPollingIntent(context);
		alarmManager.cancel(poll);
		if (mEnable) {
			int interval = getPollingInterval();
			CtUtilityLogger.v(TAG, "schedulePolling() - interval: " + interval);
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + interval, interval, poll);
		}
	}
	
	
	
	/**
	 * 	From Android 8 on, the alarm goes to QuickControlReceiver, which hands it to
	 * 	QuickControlPollingJobService; before, it starts QuickControlPollingService.
	 */
	private static PendingIntent getPollingIntent(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent intent = new Intent(context, QuickControlReceiver.class);
			intent.setAction(QuickControlReceiver.ACTION_POLL);
			return (PendingIntent.getBroadcast(context, 0, intent, 0));
		} else {
			return (PendingIntent.getService(context, 0, new Intent(context, QuickControlPollingService.class), 0));
		}
	}
}
