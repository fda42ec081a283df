/*
 * Tablet page for EQ settings that hands its inflated view to FragmentEQSettingsController. It
 * builds the controller in createLayout and then shows or hides it as the fragment resumes and
 * pauses.
 */
package com.fennolor.central.tablet;

import android.view.View;

import com.fennolor.central.AppServices;
import com.fennolor.central.BaseSizeDetectionFragment;
import com.fennolor.central.R;
import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentEQSettingsPage extends BaseSizeDetectionFragment {
	
	private static final String			TAG								= "FragmentEQSettingsPage";

	private FragmentEQSettingsController mEQSettingsFragmentController = null;
	
	private boolean						mLayoutCreated					= false;
	
	public  static FragmentEQSettingsPage newInstance(int index) {
		FragmentEQSettingsPage f = new FragmentEQSettingsPage();
		initNewInstance(f, index, R.layout.fragment_eq_settings_tablet);
		return f;
	}

	@Override
	public void onResume() {
		super.onResume();
		CtUtilityLogger.d(TAG, "onResume()");
		// The checks keep show from being called before createLayout has built the controller.
		if (mLayoutCreated && mEQSettingsFragmentController != null) {
			mEQSettingsFragmentController.show();
			
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.d(TAG, "onPause()");
		if(mLayoutCreated && mEQSettingsFragmentController != null) {
			// Hides the controller on pause so it can be shown again on the next resume.
			mEQSettingsFragmentController.hide();
		}
	}
	
	@Override
	protected void createLayout(View view) {
		CtUtilityLogger.i(TAG, "createLayout()");
		// init app services
		AppServices.instance().init(getActivity().getApplicationContext());
		
		// Gets the activity as its context, unlike the CrystalVoice page, which passes the view's
		// context.
		mEQSettingsFragmentController = new FragmentEQSettingsController(view, getActivity());
		mLayoutCreated = true;
	}
	

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		// Makes the root view visible when the base class asks for a redraw.
		getView().setVisibility(View.VISIBLE);
	}

}
