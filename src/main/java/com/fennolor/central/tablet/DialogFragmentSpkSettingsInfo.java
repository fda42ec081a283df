/*
 * Shows a popup without a title that names one speaker configuration setting and explains it.
 * newInstance stores the setting number in the arguments and onCreate reads it back, defaulting to
 * 0. onCreateView inflates the view and has initSettingInfo fill both texts from string resources.
 */
package com.fennolor.central.tablet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.central.R;
import com.fennolor.central.device.SpkConfigurationSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

public class DialogFragmentSpkSettingsInfo extends DialogFragment {
	private static final String TAG = "DialogFragmentSpkSettingsInfo";
	/**
	 * Bundle key for the setting number, written by newInstance and read in onCreate.
	 */
	private static final String PARAM_CURRENT_SETTING = "PARAM_CURRENT_SETTING";

    View mView;
    private TextView settingName;
    private TextView settingInfo;

    private int mCurrentSetting;
    
    public static DialogFragmentSpkSettingsInfo newInstance(int currentSetting) {
    	DialogFragmentSpkSettingsInfo f = new DialogFragmentSpkSettingsInfo();

         // Supply the current setting as an argument.
         Bundle args = new Bundle();
         args.putInt(PARAM_CURRENT_SETTING, currentSetting);
         f.setArguments(args);

         return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtUtilityLogger.d(TAG,"onCreate()");
        
        //set as popup without title
        setStyle(STYLE_NO_TITLE, 0);
        
        // Get current setting
        mCurrentSetting = (getArguments() != null ? getArguments().getInt(PARAM_CURRENT_SETTING) : 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.spk_settings_info_dialog, container);
        settingName = (TextView) mView.findViewById(R.id.setting_name);
        settingInfo = (TextView) mView.findViewById(R.id.setting_info);
        
        // Runs after both text views are looked up, since initSettingInfo writes to them.
        initSettingInfo();
        
        getDialog().setCanceledOnTouchOutside(true);
        
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the same width resource as the profile popup but its own height, applied on each
        // resume once the dialog window exists.
        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.profile_info_popup_width), getResources().getDimensionPixelSize(R.dimen.profile_info_popup_height));
    }

    
    private void initSettingInfo() {
    	// The stored number is mapped to a setting through lookup. Each of the three recognised
    	// settings gets its own name and info strings.
    	switch (SpkConfigurationSettings.Setting.lookup(mCurrentSetting)) {
    	case MALCOLM_SUBFEATURE_DIRECT_MODE:
    		settingName.setText(R.string.speaker_configuration_direct_mode);
    		settingInfo.setText(R.string.speaker_configuration_direct_mode_info);
    		break;
    	case MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT:
    		settingName.setText(R.string.speaker_configuration_spdif_in_direct);
    		settingInfo.setText(R.string.speaker_configuration_spdif_in_direct_info);
    		break;
    	case MALCOLM_SUBFEATURE_POWER_ADAPTER_HIGH_WATTAGE:
    		settingName.setText(R.string.speaker_configuration_power_adapter_high_wattage);
    		settingInfo.setText(R.string.speaker_configuration_power_adapter_high_wattage_info);
    		break;
    	// Any other setting hides both texts, so the popup shows no text.
    	default:
    		settingName.setVisibility(View.GONE);
    		settingInfo.setVisibility(View.GONE);
    		break;
    	}
    }
}
