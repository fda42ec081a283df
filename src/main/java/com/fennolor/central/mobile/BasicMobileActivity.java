/*
 * Base for mobile screens that carry a bottom tab bar. initView sets the layout and builds a
 * BottomBarController for the selected tab, and the back key and page navigation helpers are
 * delegated to that controller. A subclass must call initView before a back key press can arrive,
 * because onKeyDown uses the controller.
 */
package com.fennolor.central.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.fennolor.central.BottomBarTab;

public abstract class BasicMobileActivity extends FragmentActivity
{
	protected BottomBarController mBottomBarController;

	protected void initView(int res, BottomBarTab selectedTab)
	{
	    setContentView(res);
	    mBottomBarController = new BottomBarController(this);
	    mBottomBarController.initView(selectedTab);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The controller sees back first; the default handling runs only if the controller does
		// not consume it.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			if (mBottomBarController.handleBackKeyPressed())
				return true;

		return super.onKeyDown(keyCode, event);
	}

	public static void showDevicesPage(Context context, int startPage)
	{
		BottomBarController.showDevicesPage(context, startPage);
	}

	public static void showDevicesPage(Context context)
	{
		BottomBarController.showDevicesPage(context);
	}

	public static void showResourcesPage(Context context)
	{
		BottomBarController.showResourcesPage(context);
	}

	public static void showAlarmPage(Context context)
	{
		BottomBarController.showAlarmPage(context);
	}

	protected void showAlarmTriggeredPage(Intent result)
	{
	    mBottomBarController.showAlarmTriggeredPage(result);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    // Set before super so that parcelled objects in the saved state load with this app's class
	    // loader.
	    savedInstanceState.setClassLoader(getClass().getClassLoader());
	    super.onRestoreInstanceState(savedInstanceState);
	}
}
