/*
 * Tablet page for CrystalVoice settings that hands its view to
 * FragmentCrystalVoiceSettingsController. createLayout builds the controller and a listener;
 * onResume attaches that listener and shows the controller, and onPause detaches it and hides the
 * controller. When the controller asks for setting info, the listener opens an info dialog for the
 * given type.
 */
package com.fennolor.central.tablet;

import android.content.Context;
import android.view.View;

import com.fennolor.central.AppServices;
import com.fennolor.central.BaseSizeDetectionFragment;
import com.fennolor.central.R;
import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentCrystalVoiceSettingsPage
		extends
			BaseSizeDetectionFragment {
	private static final String				TAG								= "FragmentCrystalVoiceSettingsPage";


	private FragmentCrystalVoiceSettingsController mCrystalVoiceSettingsFragmentController = null;
	/**
	 * Created in createLayout but attached only in onResume and removed in onPause, so info
	 * requests reach this page only while it is resumed.
	 */
	private FragmentCrystalVoiceSettingsController.Listener mCrystalVoiceControllerListener;
	private DialogFragmentCrystalVoiceSettingsInfo	mCrystalVoiceSettingInfoDialog;
	private Context									mViewContext;

	private boolean									mLayoutCreated					= false;

	public static FragmentCrystalVoiceSettingsPage newInstance(int index) {
		FragmentCrystalVoiceSettingsPage f = new FragmentCrystalVoiceSettingsPage();
		initNewInstance(f, index, R.layout.fragment_crystalvoice_settings_tablet);
		return f;
	}

	@Override
	public void onResume() {
		super.onResume();
		CtUtilityLogger.d(TAG, "onResume()");
		// Both checks keep resume from running before createLayout has built the controller.
		if (mLayoutCreated && mCrystalVoiceSettingsFragmentController != null) {
			mCrystalVoiceSettingsFragmentController.setListener(mCrystalVoiceControllerListener);
			mCrystalVoiceSettingsFragmentController.show();	
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.d(TAG, "onPause()");
		if(mLayoutCreated && mCrystalVoiceSettingsFragmentController != null) {
			mCrystalVoiceSettingsFragmentController.removeListener();
			mCrystalVoiceSettingsFragmentController.hide();
		}
	}

	@Override
	protected void createLayout(View view) {
		CtUtilityLogger.i(TAG, "createLayout()");
		// init app services
		AppServices.instance().init(getActivity().getApplicationContext());

		// The view's own context is passed to the controller here, not the activity.
		mViewContext = view.getContext();
		mCrystalVoiceSettingsFragmentController = new FragmentCrystalVoiceSettingsController(view, mViewContext);
		
		// Passes the requested info type straight to showCrystalVoiceSettingInfoDialog.
		mCrystalVoiceControllerListener = new FragmentCrystalVoiceSettingsController.Listener() {  
			@Override
			public void showCrystalVoiceSettingInfo(int type) {
				showCrystalVoiceSettingInfoDialog(type);
			}
		};
		
		mLayoutCreated = true;
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		getView().setVisibility(View.VISIBLE);
	}
	
	/**
	 * Each call builds a fresh dialog for the type and shows it under a fixed tag in this
	 * fragment's manager. The previous reference is dropped, so repeated calls show one more
	 * dialog each time.
	 */
	public void showCrystalVoiceSettingInfoDialog(final int type) {
		mCrystalVoiceSettingInfoDialog = null;
		mCrystalVoiceSettingInfoDialog = DialogFragmentCrystalVoiceSettingsInfo.newInstance(type);
		mCrystalVoiceSettingInfoDialog.show(getFragmentManager(),"DialogFragmentCrystalVoiceSettingsInfo");
	}
	
}
