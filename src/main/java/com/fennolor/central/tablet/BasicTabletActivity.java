/*
 * Base for tablet pages that carry the three-tab bottom bar. initView sets the layout and then
 * hands it to a BottomBarController, which highlights the current tab and wires the other two. The
 * back key goes to that controller first and falls through to the default handling only if the
 * controller does not consume it. The static show helpers forward to the controller's static
 * navigation, so callers need no instance.
 */
package com.fennolor.central.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

import com.fennolor.central.BottomBarTab;

/**
 * Base activity for tablet pages with a bottom bar
 */
public abstract class BasicTabletActivity extends Activity 
{
	protected BottomBarController mBottomBarController;
	
	protected Button mDevicesButton;
	protected Button mResourcesButton;
	protected Button mAlarmButton;
	
	/**
	 * Sets the content view first because initBottomBar finds the buttons by id in that layout.
	 * Subclasses must call this before any key event, because onKeyDown uses mBottomBarController.
	 */
	protected void initView(int layoutResId, BottomBarTab tabId) {
		setContentView (layoutResId);
		
		mBottomBarController = new BottomBarController(this);
		mBottomBarController.initBottomBar(tabId);
	}
	
	@Override
    public boolean onKeyDown (final int keyCode, final KeyEvent event)
    {
    	boolean bHandled = false;
    	
        switch(keyCode)
        {
        	case KeyEvent.KEYCODE_BACK:       
                if ( mBottomBarController.handleBackKeyPressed() )
                {
	                bHandled = true;
                }
                break;
        }
        
        if (!bHandled)
        {
            bHandled = super.onKeyDown( keyCode, event );
        }
        
        return( bHandled );
    }

	public static void showDevicesPage(Context context, int startPage) {
		BottomBarController.showDevicesPage(context, startPage);
	}
	
	public static void showDevicesPage(Context context) {
		BottomBarController.showDevicesPage(context);
	}
	
	public static void showResourcesPage(Context context) {
		BottomBarController.showResourcesPage(context);
	}
	
	public static void showAlarmPage(Context context) {
		BottomBarController.showAlarmPage(context);
	}

	/**
	 * The controller retargets this intent to AlarmTriggeredActivity while keeping its extras.
	 */
	protected void showAlarmTriggeredPage(Intent intent) {
		mBottomBarController.showAlarmTriggeredPage(intent);
	}
	
	//Use the app's class loader so parcelables in the saved state can be read
	@Override
	public void onRestoreInstanceState (Bundle savedInstanceState)
    {
		savedInstanceState.setClassLoader(getClass().getClassLoader());
		super.onRestoreInstanceState(savedInstanceState);
	} 
}
