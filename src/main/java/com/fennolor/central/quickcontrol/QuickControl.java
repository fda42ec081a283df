package com.fennolor.central.quickcontrol;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.HardwareControl;
import com.fennolor.central.device.QuickControlSettings;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.utility.CtUtilityErrorSim;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.logic.device.DeviceEvent;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.util.Observable;
import java.util.Observer;

/**
 * 	Main interface for Quick Control layer.
 */
public class QuickControl implements QuickControlInterface, Observer {
	private static final String TAG = "QuickControl";
	private static final boolean ENABLE_DEFAULT = true;
	/**
	 * mView and mContext are static, so every new QuickControl replaces the view and context seen
	 * by all instances.
	 */
	private static QuickControlView mView = null;

	/**
	 * Shared by every RefreshTask. It is reset to 0 only after a query or refresh has run.
	 */
	public static int REFRESH_TIME = 0;
	private static Context mContext = null;
	private DeviceServices mDeviceServices = null;
	private boolean mEnable = false;
	private CtSoundCoreManager mServices;
	private ControlMethod mControlMethod = null;
	
	/**
	 * 	Check if Quick Controls is supported by the OS
	 * 
	 * 	@return true if it is supported
	 * 
	 */
	public static boolean isSupported() {
		// HONEYCOMB is API level 11. On older systems, onEnable and canShow do nothing beyond
		// returning.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return (true);
		} else {
			return (false);
		}
	}

	
	
	/**
	 * 	The QuickControl constructor.
	 * 	@param context The context this QuickControl is being bound to.
	 * 	@param dServices the {@link DeviceServices} to be associated with this object.
	 */
	public QuickControl(Context context, DeviceServices dServices) {
		CtUtilityLogger.v(TAG, "constructor call");
		mContext = context;
		mDeviceServices = dServices;
		// loadEnable reads mContext, so the context has to be stored first.
		loadEnable();
		mServices = CtSoundCoreManager.instance();
		// Registers for sound-core manager events, which arrive through update().
		mServices.addObserver(this);
		mControlMethod = new PollingMethod(this);
		// The constructor does not call onEnable. The listener and control method stay inactive
		// until handleAppLaunch, handleBootCompleted or setEnable runs.
		mView = new QuickControlView(context);
	}
	
	
	
	/**
	 * 	Call this function when app is resumed, to handle detecting of application launch scenario.
	 */
	public void handleAppLaunch() {
		CtUtilityLogger.v(TAG, "handleAppLaunch()");
		onEnable();
	}
	
	
	
	/**
	 * 	Call this function on boot completed, to handle detection of boot completed scenario.
	 */
	public void handleBootCompleted() {
		CtUtilityLogger.v(TAG, "handleBootCompleted()");
		onEnable();
	}
	
	
	
	/**
	 * 	Gets the existing Enable/Disable setting of Quick Control
	 * 	@param context The context to use
	 * 	@return true if enabled, false if disabled
	 */
	public static boolean getEnabledSetting(Context context) {
		// Returns ENABLE_DEFAULT (true) until a value has been saved. The file and key must match
		// saveEnable.
		return (
			CtUtilitySharedPreference.getPreference(
					context, 
					"SBCentralPreference", 
					"Quick Control Enable", 
					ENABLE_DEFAULT)
		);
	}
	
	
	
	/**
	 * 	Load Enable and Disable flag value
	 */
	private void loadEnable() {
		mEnable = getEnabledSetting(mContext);
	}
	
	
	
	/**
	 * 	Save Enable and Disable flag value
	 */
	private void saveEnable() {
		// Same preference file and key as getEnabledSetting, so the next load sees this value.
		CtUtilitySharedPreference.setPreference(
				mContext, 
				"SBCentralPreference", 
				"Quick Control Enable", 
				mEnable);
	}
	
	
	
	/**
	 * 	Set this to true to enable Quick Settings
	 * 	@param enable - true to enable Quick Settings
	 * 
	 */
	public void setEnable(boolean enable) {
		CtUtilityLogger.v(TAG, "setEnable() - enable: " + enable);
		mEnable = enable;
		// The flag is set and saved before onEnable applies it, so listener state and the stored
		// setting agree.
		saveEnable();
		onEnable();
	}
	
	
	
	/**
	 * 	Check if Quick Settings is enabled by user.
	 */
	public boolean isEnabled() {
		return (mEnable);
	}
	
	
	
	/**
	 * 	Call when DeviceServices need to be started if Quick Controls is enabled.
	 * 	Completes the enabling of Quick Control listener
	 * 
	 */
	private void onEnable() {
		CtUtilityLogger.v(TAG, "onEnable()");
		
		if (isSupported() == true) {
			if (mEnable == true) {
				mDeviceServices.addListener(mDeviceServicesListener);
			} else {
				mDeviceServices.removeListener(mDeviceServicesListener);
			}
			mControlMethod.onEnable(mEnable);
			// Visibility is recomputed after the listener and control method have taken the new
			// flag.
			onShowOrHideQuickControl();
		}
	}
	
	
	
	public void simulateError(CtUtilityErrorSim.SIMULATED_ERROR_EVENT error) {
		// A no-op unless error simulation is enabled.
		if (CtUtilityErrorSim.isErrorSimulationEnabled() == true) {
			mDeviceServices.simulateError(error);
		}
	}
	
	
	
	/**
	 * 	Determine if Quick Control Notification should be shown
	 * 	@return true if Quick Control should be shown, false otherwise
	 * 
	 */
	public boolean canShow() {
		// The checks run in order. connectDevice, which actually talks to the device, is only
		// attempted when enabled and an active device exists.
		if (isSupported() == false) {
			return (false);
		} else if (mEnable == false) {
			// 	if Quick Control is disabled just return false
			return (false);
		} else if (mDeviceServices.getActiveDevice() == null) {
			// 	if there is no active device, do not need to bring up session
			return (false);
		} else if (mDeviceServices.connectDevice() == false) {
			// 	if there was an issue trying to communicate with the device, do not bring up session
			return (false);
		} else {
			return (true);
		}
	}
	
	
	
	/**
	 * 	Sets the given button on the view and refreshes the notification.
	 * @param buttonId The button to update
	 */
	private void updateView(QuickControlViewButton buttonId)
	{ 	
		CtUtilityLogger.d(TAG, "updateView()");
		
		// Buttons without a case, such as BUTTON_REFRESH, set nothing, but the notification is
		// still refreshed below.
		switch (buttonId) {
		case BUTTON_SURROUND:
			setButton(QuickControlViewButton.BUTTON_SURROUND);
			break;
			
		case BUTTON_CRYSTALIZER:
			setButton(QuickControlViewButton.BUTTON_CRYSTALIZER);
			break;

		case BUTTON_BASS:
			setButton(QuickControlViewButton.BUTTON_BASS);
			break;
			
		case BUTTON_SMART_VOL:
			setButton(QuickControlViewButton.BUTTON_SMART_VOL);
			break;
			
		case BUTTON_DIALOG_PLUS:
			setButton(QuickControlViewButton.BUTTON_DIALOG_PLUS);			
			break;
			
		case BUTTON_EQUALIZER:
			setButton(QuickControlViewButton.BUTTON_EQUALIZER);			
			break;
			
		case BUTTON_FX:
			setButton(QuickControlViewButton.BUTTON_FX);			
			break;			
			
		default:
			break;
		}	
		// The notification is refreshed with the enable flag whatever button was set.
		mView.updateNotify(mEnable);
	}
	
	
	
	/**
	 * 	Sets the given button on the view.
	 */
	
	private void setButton(QuickControlViewButton buttonId){
		mView.setButton(buttonId);
	}
	
	
	/**
	 * 	Callback used to notify QuickControl that a button event in the view has occurred. 
	 */
	void onNotify(String target) {
		CtUtilityLogger.v(TAG, "onNotify() - target: " + target);
		try {
			// getButton throws IllegalArgumentException for an unknown target. It is caught below
			// and only logged.
			QuickControlViewButton id = getButton(target);
			if(QuickControlViewButton.BUTTON_REFRESH.targetName().equals(target))
			{		
				CtUtilityLogger.d(TAG, "onNotify() - REFRESH");
				mControlMethod.onRefresh();
			}
			else if(id.targetName().equalsIgnoreCase("Manual Refresh Button"))
			{		
				CtUtilityLogger.w(TAG, "onNotify() - invalid id");
			}
			else
			{
				// The hardware write happens here, and the follow-up refresh runs on a background
				// thread. An AsyncTask runs only once, so a new one is made per click.
				toggleButton(id);
				CtUtilityLogger.i(TAG, "calling refresh of control method from asynctask A");
				new RefreshTask().execute();
			}
		} catch (IllegalArgumentException e) {
			CtUtilityLogger.w(TAG, "onNotify()", e);
		}
	}
	
	
	class RefreshTask extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected Void doInBackground(Void... arg0) {
			// A positive REFRESH_TIME only grows by 100 here. The query or refresh runs when it is
			// zero or below, and then resets it to 0.
			if(REFRESH_TIME>0)
			{
				REFRESH_TIME=REFRESH_TIME+100;
				CtUtilityLogger.i(TAG, "calling from outside");
			}
			else
			{
				for(int i=0;i<REFRESH_TIME;i=i+10)
				{
					try {
						Thread.sleep(10L);
					} catch (InterruptedException e) {
					}			
				}
				CtUtilityLogger.i(TAG, "calling from inside");
				//if control is listening, query the settings from the hardware; otherwise refresh
				if(mControlMethod.isListening())
			 	   getQuickControlSettings().getQuickControlSettingsEnable();
				else
					mControlMethod.onRefresh();
				REFRESH_TIME=0;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			this.cancel(true);
		}
		
	}
	
	
	/**
	 * Never returns null. An unknown target throws IllegalArgumentException instead.
	 */
	public static QuickControlViewButton getButton(String target) {
		CtUtilityLogger.w(TAG, "Getting Button" + target);
		QuickControlViewButton control = QuickControlViewButton.get(target);
		if(control == null) {
			throw new IllegalArgumentException("invalid target: " + target);
		}
		
		return control;
	}

	
	
	/**
	 * 	Toggles the respective button's status (ie, Enable --> Disable)
	 * 
	 *  @param idbutton The button to toggle
	 */
	private void toggleButton(QuickControlViewButton idbutton) {
		// Needs both a hardware control and a working connection. Otherwise nothing is written and
		// visibility is re-evaluated.
		HardwareControl control = mDeviceServices.hardwareControl();
		if (control == null) {
			CtUtilityLogger.w(TAG, "toggleButton() - control is null");
        } else if (mDeviceServices.connectDevice() == true) {
			
			// Control is requested only if this app does not already hold it. It is released again
			// after the refresh, so prior ownership is kept.
			boolean forceControl = (mDeviceServices.isInControl() == false);
			if (forceControl == true) {
				mDeviceServices.requestControl();
			}
			
			if (QuickControlViewButton.BUTTON_SURROUND.targetName().equals(idbutton.targetName())) {
        	   // The new state is the inverse of what the view shows, not read from hardware. The
        	   // view is updated before the hardware write.
        	   boolean surround = !(mView.isSurroundEnabled()); 
        	   updateButtonState(getButton(QuickControlViewButton.BUTTON_SURROUND.targetName()),surround);
        	   checkListening();
        	   mDeviceServices.quickControlSettings().setSurroundEnable(surround);
        } else if (QuickControlViewButton.BUTTON_CRYSTALIZER.targetName().equals(idbutton.targetName())) {
        	   boolean crystalizer = !(mView.isCrystalizerEnabled());
               updateButtonState(getButton(QuickControlViewButton.BUTTON_CRYSTALIZER.targetName()),crystalizer);
               checkListening();
               mDeviceServices.quickControlSettings().setCrystalizerEnable(crystalizer);
        } else if (QuickControlViewButton.BUTTON_BASS.targetName().equals(idbutton.targetName())) {
        	   boolean bass = !(mView.isBassEnabled());
               updateButtonState(getButton(QuickControlViewButton.BUTTON_BASS.targetName()),bass);
               checkListening();
               mDeviceServices.quickControlSettings().setBassEnable(bass);
        } else if (QuickControlViewButton.BUTTON_SMART_VOL.targetName().equals(idbutton.targetName())) {
        	   boolean smartVol = !(mView.isSmartVolEnabled());
               updateButtonState(getButton(QuickControlViewButton.BUTTON_SMART_VOL.targetName()),smartVol);
               checkListening();
               mDeviceServices.quickControlSettings().setSmartVolumeEnable(smartVol);
        } else if (QuickControlViewButton.BUTTON_DIALOG_PLUS.targetName().equals(idbutton.targetName())) {
        	   boolean dialogPlus = !(mView.isDialogPlusEnabled());
               updateButtonState(getButton(QuickControlViewButton.BUTTON_DIALOG_PLUS.targetName()),dialogPlus);
               checkListening();
               mDeviceServices.quickControlSettings().setDialogPlusEnable(dialogPlus);
        } else if (QuickControlViewButton.BUTTON_EQUALIZER.targetName().equals(idbutton.targetName())) {
        	   boolean graphicEQ = !(mView.isEqualizerEnabled());
               updateButtonState(getButton(QuickControlViewButton.BUTTON_EQUALIZER.targetName()),graphicEQ);
               checkListening();
               mDeviceServices.quickControlSettings().setGraphicEQEnable(graphicEQ);
        } else if (QuickControlViewButton.BUTTON_FX.targetName().equals(idbutton.targetName())) {
        	boolean vfx = !(mView.isFxEnabled());
            updateButtonState(getButton(QuickControlViewButton.BUTTON_FX.targetName()),vfx);
            checkListening();
            mDeviceServices.quickControlSettings().setVoiceFXEnable(vfx);
        }
       
        // Runs before releaseControl, so the refresh happens while this app is still in control.
        mControlMethod.onRefresh();

        if(forceControl == true) {		// if we forced the control to this app, give it back
            mDeviceServices.releaseControl();
        }
	} else {
		CtUtilityLogger.w(TAG, "toggleHardwareButton() - cannot open device services!");
		onShowOrHideQuickControl();
	}
}
	   
	/**
	 * Refreshes only when the control method is not listening.
	 */
	public void checkListening(){
		if(!mControlMethod.isListening())
			     mControlMethod.onRefresh();
	}
	
	
	
	/**
	 * 	Method used to get the polling interval, in milliseconds.
	 * 	@return the polling interval
	 */
	public int getPollingInterval() {
		// -1 signals that the control method is not polling.
		if (mControlMethod instanceof PollingMethod) {
			return (((PollingMethod) mControlMethod).getPollingInterval());
		} else {
			CtUtilityLogger.w(TAG, "getPollingInterval() - not in polling mode!!");
			return (-1);
		}
	}
	
	
	
	/**
	 * 	Method used to set the polling interval, in milliseconds.
	 * 	@param intervalInMilliseconds the polling interval, in milliseconds.
	 */
	public void setPollingInterval(int intervalInMilliseconds) {
		CtUtilityLogger.v(TAG, "setPollingInterval() - intervalInMilliseconds: " + intervalInMilliseconds);
		// Ignored, with a warning, when the control method is not polling.
		if (mControlMethod instanceof PollingMethod) {
			((PollingMethod) mControlMethod).setPollingInterval(intervalInMilliseconds);
		} else {
			CtUtilityLogger.w(TAG, "setPollingInterval() - not in polling mode!!");
		}
	}
	
	
	
	/**
	 * 	Get the context associated with this class.
	 */
	public Context getContext() {
		return (mContext);
	}
	
	
	
	/**
	 * 	Used to connect to the Creative device for use by Quick Controls.
	 */
	public boolean connectDevice() {
		return (mDeviceServices.connectDevice());
	}
	
	
	
	/**
	 * 	Similar to connectDevice(), but does not connect, just gets a live object.
	 */
	public HardwareControl getHardwareControl() {
		return (mDeviceServices.hardwareControl());
	}
	
	
	

	/**
	 * 	Listener to the device services.
	 */
	private DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener() {
		/**
		 * 	Called when there is a device event.
		 *	@param event The event that occurred.
		 * 
		 */
		public void eventCallback(DeviceEvent event) {
			CtUtilityLogger.v(TAG, "eventCallback() - event: " + event);
			// Readiness, control revoke and disconnect all re-evaluate visibility. Other events
			// are only logged.
			switch (event) {
			/* we update quick control upon device ready event */
			case eDeviceEvent_DeviceReady:
			case eDeviceEvent_ControlRevoke:
			case eDeviceEvent_Disconnected:
				onShowOrHideQuickControl();
				break;
				
			default: 
				CtUtilityLogger.d(TAG, "eventCallback() - unhandled event: " + event);
				break;
			}
		}
	};
	
	
	
	/**
	 * 	Create/Open the quick controls notification.
	 * 
	 */
	@Override
	public void onShowOrHideQuickControl() {
		CtUtilityLogger.v(TAG, "onShowOrHideQuickControl()");
		// Computed once and given to both the control method and the view so they agree. canShow
		// may try to connect to the device.
		boolean show = canShow();
		mControlMethod.onShow(show);
		mView.updateNotify(show);
	}
	
	
	
	/**
	 * 	Get the Quick Control Settings
	 */
	public QuickControlSettings getQuickControlSettings() {
		return (mDeviceServices.quickControlSettings());
	}
	
	
	
	/**
	 * 	Sets the status of the button
	 * @param button 
	 * @param enable State of the button
	 */
	public void updateButtonState(QuickControlViewButton button, boolean enable){
		CtUtilityLogger.d(TAG, "Received Callback: "+button.targetName() +" to ON equal:"+enable);
		// The state is stored before updateView, which redraws and posts the notification.
		mView.setButtonState(button, enable);
		updateView(button);
	}
	
	
	
	@Override
	public DeviceServices getDeviceServices() {
		return mDeviceServices;
	}
	
	
	
	/**
	 * 	We are going to listen to the OSServices, to support BT connection responses
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Only wrapper events from the sound-core manager are handled. Anything else is ignored.
		if (observable.equals(mServices) == true) {
			if (data instanceof CtBluetoothDeviceManagerCallbackWrapper) {
				handleEvent((CtBluetoothDeviceManagerCallbackWrapper)data);
			}
		}
	}



	private void handleEvent(CtBluetoothDeviceManagerCallbackWrapper data) {
		if (data.getEvent() == CtBluetoothDeviceManagerEvents.BT_STATE_CHANGED) {
			// Param 0 is itself a wrapper whose param 0 holds the state. parseInt throws
			// NumberFormatException if it is not numeric.
			int state = Integer.parseInt(((CtBluetoothDeviceManagerCallbackWrapper)data.getParam(0)).getParam(0).toString());
			// Bluetooth turned off
			if (state == BluetoothAdapter.STATE_OFF) {
				//BT Service is disconnected
				onShowOrHideQuickControl();
			}
		}
		else if (data.getEvent() == CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED) {
			//Device is disconnected
			CtUtilityLogger.v(TAG, "handleEvent() - Device State Changed: Disconnected" );
			// Any device state change re-evaluates visibility, not only disconnects.
			onShowOrHideQuickControl();
		}
	}


}
