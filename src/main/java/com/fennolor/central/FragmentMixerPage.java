/*
 * Hosts the mixer controls through a controller built in createLayout from the root view. onResume
 * shows the controller and onPause hides it, both only once the layout exists.
 * redrawMainItemLayout makes the root view visible.
 */
package com.fennolor.central;

import android.view.View;

import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentMixerPage extends BaseSizeDetectionFragment {
  private static final String TAG = "FragmentMixerPage";
  private FragmentMixerController mMixerFragmentController = null;
  /**
   * Guards the lifecycle callbacks so they don't touch the controller before createLayout has run.
   */
  private boolean mLayoutCreated = false;
  
  public static FragmentMixerPage newInstance(int sectionNumber) {
	FragmentMixerPage fragment = new FragmentMixerPage();
	// Passes both a mobile and a tablet layout to the base class, unlike pages that pass one.
	BaseSizeDetectionFragment.initNewInstance(fragment, sectionNumber, R.layout.fragment_mixer_mobile, R.layout.fragment_mixer_tablet);
    return fragment;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    CtUtilityLogger.d(TAG, "onResume()");
    if (mLayoutCreated) {
      if (mMixerFragmentController != null) {
        mMixerFragmentController.show();
      }
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();
    CtUtilityLogger.d(TAG, "onPause()");
    if (mLayoutCreated) {
      if (mMixerFragmentController != null) {
        mMixerFragmentController.hide();
      }
    }
  }
  
  @Override
  protected void createLayout(View rootView) {
    CtUtilityLogger.i(TAG, "createLayout()");
	AppServices.instance().init(getActivity().getApplicationContext());
	// A new controller is built from the root view each time createLayout runs.
	mMixerFragmentController = new FragmentMixerController(rootView);
	mLayoutCreated = true;
  }  

  @Override
  protected void redrawMainItemLayout() {
	 CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
	 // The root view is made visible here, when the main layout is redrawn.
	 getView().setVisibility(View.VISIBLE);
  }
}
