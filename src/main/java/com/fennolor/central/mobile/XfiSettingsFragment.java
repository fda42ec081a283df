/*
 * Inflates the settings layout and builds a new XfiSettingsFragmentController around it on each
 * onCreateView. The controller is shown on resume and hidden on pause; the null checks cover a
 * resume or pause with no view created yet.
 */
package com.fennolor.central.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.central.AppServices;
import com.fennolor.central.PageFragment;
import com.fennolor.central.R;

/**
 * Page fragment whose view and controller are built with each view, also when restored from saved
 * state.
 */
public class XfiSettingsFragment extends PageFragment
{  
    private XfiSettingsFragmentController mXfiSettingsFragmentController = null;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        AppServices.instance().init(getActivity().getApplicationContext());
        
        View view = inflater.inflate(R.layout.fragment_sbx_settings_mobile, container, false);
        
        // Each new view replaces the previous controller, so show and hide act on the controller
        // of the current view.
        mXfiSettingsFragmentController = new XfiSettingsFragmentController(view);
        
        return view;
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        if(mXfiSettingsFragmentController!=null){
            mXfiSettingsFragmentController.show();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if(mXfiSettingsFragmentController!=null){
            mXfiSettingsFragmentController.hide();
        }
    }


}
