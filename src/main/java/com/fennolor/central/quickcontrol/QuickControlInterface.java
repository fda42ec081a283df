package com.fennolor.central.quickcontrol;

import android.content.Context;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.HardwareControl;
import com.fennolor.central.device.QuickControlSettings;

/**
 * 	Interface definition for use by QuickControl, to communicate to other necessary interfaces.
 */
interface QuickControlInterface {
	
	
	
	/**
	 * 	Get the context associated with this interface.
	 * 	@return the Context associated with this interface.
	 */
	public Context getContext();
	
	
	
	/**
	 * 	Used to connect to the Creative device for use by Quick Controls.
	 * 	@return false if there was an issue connecting.
	 */
	public boolean connectDevice();
	
	
	
	/**
	 * 	The Device Services associated with this interface.
	 */
	public DeviceServices getDeviceServices();
	
	
	
	/**
	 * 	Interface to the Hardware Controls.
	 */
	public HardwareControl getHardwareControl();
	
	
	
	/**
	 * 	Call this when it is determined that the quick control should be shown or hidden
	 */
	public void onShowOrHideQuickControl();
	
	
	
	/**
	 * 	Get the Quick Control Settings
	 */
	public QuickControlSettings getQuickControlSettings();
	
	
	
	/**
	 * 	Update button state
	 */
	public void updateButtonState(QuickControlViewButton button , boolean enable);
	
	
	
	/**
	 * 	Is quick control enabled
	 * 	@return true if quick control is enabled
	 */
	public boolean isEnabled();
}
