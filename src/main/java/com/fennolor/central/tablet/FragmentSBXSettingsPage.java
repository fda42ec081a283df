/*
 * Tablet page that builds a FragmentSBXSettingsController over its root view and opens a settings
 * info dialog whenever the controller asks for one. createLayout creates the controller and its
 * listener; onResume attaches that listener and shows the controller, and onPause removes the
 * listener and hides it, so the controller reports back only while the page is resumed.
 */
package com.fennolor.central.tablet;

import android.content.Context;
import android.view.View;

import com.fennolor.central.AppServices;
import com.fennolor.central.BaseSizeDetectionFragment;
import com.fennolor.central.R;
import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentSBXSettingsPage extends BaseSizeDetectionFragment {
    private static final String TAG = "FragmentSBXSettingsPage";
    private Context mViewContext;
    private FragmentSBXSettingsController.Listener mSBXControllerListener;
    private FragmentSBXSettingsController mSBXSettingsFragmentController = null;
    private DialogFragmentSBXSettingsInfo mSBXSettingInfoDialog;
    /**
     * Keeps onResume and onPause from touching the controller until createLayout has built it.
     */
    private boolean mLayoutCreated = false;

    public static FragmentSBXSettingsPage newInstance(int itemIndex) {
        FragmentSBXSettingsPage fragment = new FragmentSBXSettingsPage();
        initNewInstance(fragment, itemIndex, R.layout.fragment_sbx_settings_tablet);
        return fragment;
    }

    public void onResume() {
        super.onResume();
        CtUtilityLogger.d(TAG, "onResume()");
        if (this.mLayoutCreated && this.mSBXSettingsFragmentController != null) {
            this.mSBXSettingsFragmentController.setListener(this.mSBXControllerListener);
            this.mSBXSettingsFragmentController.show();
        }
    }

    public void onPause() {
        super.onPause();
        CtUtilityLogger.d(TAG, "onPause()");
        if (this.mLayoutCreated && this.mSBXSettingsFragmentController != null) {
            this.mSBXSettingsFragmentController.removeListener();
            this.mSBXSettingsFragmentController.hide();
        }
    }

    protected void createLayout(View baseRootView) {
        CtUtilityLogger.i(TAG, "createLayout()");

        AppServices.instance().init(getActivity().getApplicationContext());

        this.mViewContext = baseRootView.getContext();
        this.mSBXSettingsFragmentController = new FragmentSBXSettingsController(baseRootView);
        // The listener only forwards the controller's index to showSBXSettingInfoDialog; it is
        // attached in onResume, not here.
        this.mSBXControllerListener = new FragmentSBXSettingsController.Listener() {
            public void showSBXSettingInfo(int index) {
                FragmentSBXSettingsPage.this.showSBXSettingInfoDialog(index);
            }
        };
        this.mLayoutCreated = true;
    }

    protected void redrawMainItemLayout() {
        CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
        getView().setVisibility(View.VISIBLE);
    }

    /**
     * A fresh dialog is built for each request with the given index and shown through this
     * fragment's manager under a fixed tag; the previous instance is only dropped from the field.
     */
    public void showSBXSettingInfoDialog(int index) {
        this.mSBXSettingInfoDialog = null;
        this.mSBXSettingInfoDialog = DialogFragmentSBXSettingsInfo.newInstance(index);
        this.mSBXSettingInfoDialog.show(getFragmentManager(), "DialogFragmentSBXSettingsInfo");
    }
}
