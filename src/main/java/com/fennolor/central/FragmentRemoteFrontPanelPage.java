/*
 * Hosts front-panel controls through a controller built in createLayout. onResume and onPause are
 * forwarded to the controller once it exists. redrawMainItemLayout logs the shorter side and makes
 * the root view visible.
 */
package com.fennolor.central;

import android.view.View;

import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentRemoteFrontPanelPage extends BaseSizeDetectionFragment
{
	private static final String TAG = "FragmentRemoteFrontPanelPage";
	private RemoteFrontPanelController mRemoteFrontPanelController = null;
	/**
	 * Guards onResume and onPause against reaching the controller before createLayout has run.
	 */
	private boolean mLayoutCreated = false;

	public static FragmentRemoteFrontPanelPage newInstance(
			int sectionNumber)
	{
		FragmentRemoteFrontPanelPage fragment = new FragmentRemoteFrontPanelPage();
		BaseSizeDetectionFragment.initNewInstance(fragment, sectionNumber,
				R.layout.fragment_remote_tablet);
		return fragment;
	}

	protected void createLayout(View rootView)
	{
		this.mRemoteFrontPanelController = new RemoteFrontPanelController(rootView);
		this.mLayoutCreated = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		CtUtilityLogger.i(TAG, "onResume()");
		if (mLayoutCreated)
		{
			this.mRemoteFrontPanelController.onResume();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		CtUtilityLogger.i(TAG, "onPause()");
		if (mLayoutCreated)
		{
			this.mRemoteFrontPanelController.onPause();
		}
	}

	@Override
	protected void redrawMainItemLayout()
	{
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		// Only logged; for example, 1024x768 gives 768.
		int shorterSizeLen = mFragmentWidth > mFragmentHeight ? mFragmentHeight
				: mFragmentWidth;
		CtUtilityLogger.i(TAG, "shorterSizeLen:" + shorterSizeLen);

		// Visibility is set on each redraw, after the size is logged.
		getView().setVisibility(View.VISIBLE);
	}

}
