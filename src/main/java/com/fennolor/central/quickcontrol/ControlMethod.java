package com.fennolor.central.quickcontrol;

/**
 * 	How Quick Control keeps the notification's buttons in step with the device.
 */
interface ControlMethod {
	
	
	
	/**
	 * 	Quick Control has been enabled or disabled.
	 * 	@param enable true if enabled
	 */
	public void onEnable(boolean enable);
	
	
	
	/**
	 * 	The notification has been shown or hidden.
	 * 	@param show true if shown
	 */
	public void onShow(boolean show);
	
	
	
	/**
	 * 	Bring the button states up to date with the device.
	 */
	public void onRefresh();
	
	
	
	/**
	 * 	@return true while the device's answers reach the buttons
	 */
	public boolean isListening();
}
