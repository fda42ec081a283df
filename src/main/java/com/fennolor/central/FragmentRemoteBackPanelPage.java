/*
 * Hosts back-panel controls through a controller built in createLayout. onResume re-initialises
 * the controller once it exists, onPause only logs, and redrawMainItemLayout only logs the shorter
 * side. Each time state is saved, the page also marks itself as visible to the user.
 */
package com.fennolor.central;

import android.os.Bundle;
import android.view.View;

import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentRemoteBackPanelPage extends BaseSizeDetectionFragment
{
	private static final String TAG = "FragmentRemoteBackPanelPage";
	private RemoteBackPanelController mRemoteBackPanelController = null;
	/**
	 * Stops onResume from calling reinit before createLayout has built the controller.
	 */
	private boolean mLayoutCreated = false;

	public static FragmentRemoteBackPanelPage newInstance(int sectionNumber)
	{
		FragmentRemoteBackPanelPage fragment = new FragmentRemoteBackPanelPage();
		BaseSizeDetectionFragment.initNewInstance(fragment, sectionNumber, R.layout.fragment_back_panel);
		return fragment;
	}
	
	@Override
	protected void createLayout(View rootView)
	{
		mRemoteBackPanelController = new RemoteBackPanelController(rootView);
		mLayoutCreated = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		CtUtilityLogger.i(TAG, "onResume()");
		if (mLayoutCreated)
		{
			mRemoteBackPanelController.reinit();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		CtUtilityLogger.i(TAG, "onPause()");
	}

	@Override
	protected void redrawMainItemLayout()
	{
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		// Only logged; for example, an 800x600 fragment logs 600.
		int shorterSizeLen = mFragmentWidth > mFragmentHeight ? mFragmentHeight : mFragmentWidth;
		CtUtilityLogger.i(TAG, "shorterSizeLen:" + shorterSizeLen);
	}
	
	@Override  
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Runs after the base class has saved its state, and sets the user-visible hint on every
		// save.
		setUserVisibleHint(true);
	}
}
