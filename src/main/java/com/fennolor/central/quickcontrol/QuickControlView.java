/*
 * Shows a row of audio-control buttons inside an ongoing notification and keeps an on/off flag for
 * each control. The constructor builds one RemoteViews layout: each installed button gets a click
 * PendingIntent that starts QuickControlService with the button's target name, and is recorded in
 * mButtonInfo. The notification is then built around that layout. Callers change a flag with
 * setButtonState, recolour that button's status view with setButton, and post or remove the
 * notification with updateNotify. Bass and equalizer have flags but no buttons, so setButton only
 * logs a warning for them.
 */
package com.fennolor.central.quickcontrol;

import static com.fennolor.central.quickcontrol.QuickControlViewButton.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.fennolor.central.R;
import com.fennolor.lib.utility.CtUtilityIDGenerator;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;

public class QuickControlView {
    private static final String TAG = "QuickControlView";

    private Context mContext;
    private NotificationManager mNotificationManager = null;
    private Notification mNotification = null;
    private RemoteViews mRemoteLayout;
    private ArrayList<ButtonInfo> mButtonInfo = new ArrayList<ButtonInfo>();

	/**
	 * Together with notificationTag this identifies the notification, so notify and cancel in
	 * updateNotify must use the same pair to replace or remove the one posted earlier.
	 */
	public static int notificationId = CtUtilityIDGenerator.NOTIFICATION_ID_QUICK_CONTROL;
	public static String notificationTag = "com.fennolor.central.quickcontrol";
	
	/** Button state flags */
	private boolean SurroundEnabled = false;
	/**
	 * All flags start false, so isButtonOn reports every control as off until setButtonState
	 * changes it.
	 */
	private boolean CrystalizerEnabled = false;
	private boolean BassEnabled = false;
	private boolean SmartVolEnabled = false;
	private boolean DialogPlusEnabled = false;
	private boolean EqualizerEnabled = false;
	private boolean FXEnabled = false;

    public QuickControlView(Context context) {
    	mContext = context;
    	mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// create an instance of remoteview
    	mRemoteLayout = new RemoteViews(mContext.getPackageName(), R.layout.quick_control);

        // Install our actions for this view
        installButton(R.id.button_fx, R.id.status_fx, BUTTON_FX);
        // Only these five targets get views and click intents; BUTTON_BASS, BUTTON_EQUALIZER and
        // BUTTON_REFRESH are never added to mButtonInfo, so findButton returns null for them.
        installButton(R.id.button_crystalizer, R.id.status_crystalizer, BUTTON_CRYSTALIZER);
        installButton(R.id.button_surround, R.id.status_surround, BUTTON_SURROUND);
        installButton(R.id.button_smartvol, R.id.status_smartvol, BUTTON_SMART_VOL);
        installButton(R.id.button_dialogplus, R.id.status_dialogplus, BUTTON_DIALOG_PLUS);
        
        // Setup an ongoing notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		// The buttons are installed on mRemoteLayout before it is handed to the builder, so the
		// layout already carries its click intents when the notification is built.
		builder.setContentIntent(getContentIntent());
		builder.setSmallIcon(R.drawable.quick_control_notification);
		// Ongoing and not auto-cancelled, so the user cannot swipe it away and tapping it does not
		// remove it; only updateNotify(false) takes it down.
		builder.setOngoing(true);
		builder.setContent(mRemoteLayout);
		builder.setAutoCancel(false);
		mNotification = builder.build();
    }

    @Override
    public void finalize() {
    	CtUtilityLogger.d(TAG, "finalize() - reached");
    }
    
    // dummy pending intent
    PendingIntent getContentIntent() {
		Intent notificationIntent = new Intent("");
		// Request code 0 with a plain service intent; this is the tap action for the notification
		// body, separate from the per-button intents.
		return PendingIntent.getService(mContext, 0, notificationIntent, 0);
	}
    
    /** Combines view and button initialization
     *
     */
    private void installButton(int viewId, int statusId, QuickControlViewButton target) {
    	// Each button is recorded for later lookup first, then wired to its click action.
    	CtUtilityLogger.v(TAG, "installButton() - target: " + target.targetName());
        addButton(viewId, statusId, target);
        addPendingIntent(viewId, target);
    }
    
    /** Add the buttons to the button array to keep track of
     * all buttons and its properties
     *
     */
    private void addButton(int viewId, int statusId, QuickControlViewButton target) {
    	ButtonInfo button = new ButtonInfo();
    	button.viewId = viewId;
    	button.statusId = statusId;
    	button.target = target;
		mButtonInfo.add(button);
    }
    
    /** Clicking the button starts the quick control service
     * with the name of the button's target
     *
     */
    private void addPendingIntent(int viewId, QuickControlViewButton target){
    	// The target name goes in as a string extra, which QuickControlViewButton.get can turn
    	// back into the enum.
    	Intent intent = new Intent(QuickControlService.INTENT_ACTION_QUICK_CONTROL);
		intent.putExtra(QuickControlService.QUICK_CONTROL_TARGET, target.targetName());
    	// The view id is used as the request code because PendingIntents with the same action and
    	// request code are treated as one, and extras are not compared. With request code 0 for
    	// every button, all five would share the first button's target.
    	PendingIntent pendingIntent = PendingIntent.getService(mContext, viewId, intent, 0);
    	mRemoteLayout.setOnClickPendingIntent(viewId, pendingIntent);
    }
    
    public void updateNotify(boolean isShow) {
    	CtUtilityLogger.v(TAG, "updateNotify() - enable: " + isShow);

    	if (isShow) {
    		// Posting again under the same tag and id replaces the notification already shown
    		// instead of adding a second one.
    		mNotificationManager.notify(notificationTag, notificationId, mNotification);
        } else {
        	mNotificationManager.cancel(notificationTag, notificationId);
        }
    }

    /** Shows or hides the button controls
     *
     */
    public void setEnableControls(boolean enable) {
    	CtUtilityLogger.v(TAG, "setEnableControls() - enable:" + enable);
		
		// INVISIBLE rather than GONE, so the hidden buttons keep their space in the layout. The
		// status views are not touched and stay visible.
		int bvis = enable ? View.VISIBLE : View.INVISIBLE;
		
		mRemoteLayout.setViewVisibility(R.id.button_surround, bvis);
		mRemoteLayout.setViewVisibility(R.id.button_crystalizer, bvis);
		mRemoteLayout.setViewVisibility(R.id.button_smartvol, bvis);
		mRemoteLayout.setViewVisibility(R.id.button_dialogplus, bvis);
		mRemoteLayout.setViewVisibility(R.id.button_fx, bvis);
    }
    
    /** Find the ButtonInfo struct associated with the {@code target}
     *
     */
    private ButtonInfo findButton(QuickControlViewButton target) {
    	int length = mButtonInfo.size();
    	ButtonInfo button = null, result = null;
    	
    	// Linear search over the installed buttons that returns the first whose target matches;
    	// null when the target was never installed.
    	for (int i = 0; i < length; i++){
    		button = mButtonInfo.get(i);
    		if (button.target.equals(target)){
    			result = button;
    			break;
    		}
    	}
		return result;
    }
    
    /** Set the correct state for the button
     *
     * @param target The button to update
     */
    public void setButton(QuickControlViewButton target) {
		int bcolor;
		// isButtonOn runs before the lookup, so BUTTON_REFRESH throws from there before the null
		// check below is reached.
		boolean flag = isButtonOn(target);
		ButtonInfo button = findButton(target);

		if (button != null) {
			bcolor = flag ? R.color.quick_control_active_color : R.color.quick_control_passive_color;
			// Only the status view's background changes: active colour when the flag is true,
			// passive colour otherwise. The button view itself is left as is.
			mRemoteLayout.setInt(button.statusId, "setBackgroundResource", bcolor);
    	} else {
    		// Reached for BUTTON_BASS and BUTTON_EQUALIZER, which have flags but no installed
    		// view.
    		CtUtilityLogger.w(TAG, "setButton() - target not shown: " + target);
    	}
    }
    
    public boolean isSurroundEnabled() {
		return SurroundEnabled;
	}

	public void setSurroundEnabled(boolean enabled) {
		this.SurroundEnabled = enabled;
	}

	public boolean isCrystalizerEnabled() {
		return CrystalizerEnabled;
	}

	public void setCrystalizerEnabled(boolean enabled) {
		this.CrystalizerEnabled = enabled;
	}

	public boolean isBassEnabled() {
		return BassEnabled;
	}

	public void setBassEnabled(boolean enabled) {
		this.BassEnabled = enabled;
	}

	public boolean isSmartVolEnabled() {
		return SmartVolEnabled;
	}

	public void setSmartVolEnabled(boolean enabled) {
		this.SmartVolEnabled = enabled;
	}

	public boolean isDialogPlusEnabled() {
		return DialogPlusEnabled;
	}

	public void setDialogPlusEnabled(boolean enabled) {
		this.DialogPlusEnabled = enabled;
	}

	public boolean isEqualizerEnabled() {
		return EqualizerEnabled;
	}

	public void setEqualizerEnabled(boolean enabled) {
		this.EqualizerEnabled = enabled;
	}

	public boolean isFxEnabled() {
		return FXEnabled;
	}

	public void setFxEnabled(boolean enabled) {
		this.FXEnabled = enabled;
	}

   /** Returns the current state of the button
     *
     * @param target The button to look for
     * @return True if it is tuned 'ON'
     */
    public boolean isButtonOn(QuickControlViewButton target) {
    	// Matches on targetName strings rather than enum identity; the names are all distinct, so
    	// each target hits exactly one branch. BUTTON_REFRESH matches none and falls through to
    	// the exception, and a null target fails on target.targetName().
    	if (BUTTON_SURROUND.targetName().equals(target.targetName())) {
    		return isSurroundEnabled();
    	} else if (BUTTON_CRYSTALIZER.targetName().equals(target.targetName())) {
    		return isCrystalizerEnabled();
    	} else if (BUTTON_BASS.targetName().equals(target.targetName())) {
    		return isBassEnabled();
    	} else if (BUTTON_SMART_VOL.targetName().equals(target.targetName())) {
    		return isSmartVolEnabled();
    	} else if (BUTTON_DIALOG_PLUS.targetName().equals(target.targetName())) {
    		return isDialogPlusEnabled();
    	} else if (BUTTON_EQUALIZER.targetName().equals(target.targetName())) {
    		return isEqualizerEnabled();
    	} else if (BUTTON_FX.targetName().equals(target.targetName())) {
    		return isFxEnabled();
    	} else {
    		throw new RuntimeException("not a correct button");
    	}
    }
    
    public void setButtonState(QuickControlViewButton target, Boolean flag) {
    	// Same matching as isButtonOn, but an unmatched target such as BUTTON_REFRESH is silently
    	// ignored. A null flag fails when unboxed for any matched target.
    	if (BUTTON_SURROUND.targetName().equals(target.targetName())) {
    		setSurroundEnabled(flag);
    	} else if (BUTTON_CRYSTALIZER.targetName().equals(target.targetName())) {
    		setCrystalizerEnabled(flag);
    	} else if (BUTTON_BASS.targetName().equals(target.targetName())) {
    		setBassEnabled(flag);
    	} else if (BUTTON_SMART_VOL.targetName().equals(target.targetName())) {
    		setSmartVolEnabled(flag);
    	} else if (BUTTON_DIALOG_PLUS.targetName().equals(target.targetName())) {
    		setDialogPlusEnabled(flag);
    	} else if (BUTTON_EQUALIZER.targetName().equals(target.targetName())) {
    		setEqualizerEnabled(flag);
    	} else if (BUTTON_FX.targetName().equals(target.targetName())) {
    		setFxEnabled(flag);
    	}
    }
    
    /**
     * Links a clickable view, the view whose background shows the state, and the target they
     * control.
     */
    class ButtonInfo {
    	int viewId;
    	int statusId;
    	QuickControlViewButton target;
    }
}
