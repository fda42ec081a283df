/*
 * A fragment that shows the explanatory text for one speaker configuration setting, which is
 * identified by an int. newInstance stores the int in the fragment arguments, onCreate reads it
 * back, and onCreateView inflates the layout, sets the matching text and hides the image. Only
 * three settings have text; any other value leaves the layout's own text unchanged.
 */
package com.fennolor.central.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.central.R;
import com.fennolor.central.device.SpkConfigurationSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentSpkConfigurationSettingsInfoPage extends Fragment {
    private static final String TAG = "FragmentSpkConfigurationSettingsInfoPage"; 
    
    private int mSettingInfo;
    private ImageView mImageView;
    private TextView mTextView;
    
    public static FragmentSpkConfigurationSettingsInfoPage newInstance(int settingInfo) {
        FragmentSpkConfigurationSettingsInfoPage fragment = new FragmentSpkConfigurationSettingsInfoPage();
        Bundle args = new Bundle();
        // Keeping the value in the arguments rather than a field lets it survive when the system
        // recreates the fragment.
        args.putInt("settingInfo", settingInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtUtilityLogger.d(TAG, "onCreate()");
        
        // Without arguments the setting falls back to 0.
        mSettingInfo = (getArguments() != null) ? getArguments().getInt("settingInfo") : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_info_mobile, container, false);
    
        mImageView = (ImageView) rootView.findViewById(R.id.profile_image);
        mTextView = (TextView) rootView.findViewById(R.id.profile_info_text);

        // Must come after the TextView is looked up, since setSettingInfoText writes to mTextView.
        setSettingInfoText();
        mImageView.setVisibility(View.GONE);
        return rootView;
    }

    private void setSettingInfoText() {
        CtUtilityLogger.d(TAG, "setSettingInfoText()");
        SpkConfigurationSettings.Setting setting = SpkConfigurationSettings.Setting.lookup(mSettingInfo);
        
        switch(setting) {
        case MALCOLM_SUBFEATURE_DIRECT_MODE :
            mTextView.setText(R.string.speaker_configuration_direct_mode_info);
            break;
        case MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT :
            mTextView.setText(R.string.speaker_configuration_spdif_in_direct_info);
            break;
        case MALCOLM_SUBFEATURE_POWER_ADAPTER_HIGH_WATTAGE :
            mTextView.setText(R.string.speaker_configuration_power_adapter_high_wattage_info);
            break;
        // Unlisted settings leave the text as the layout defines it.
        default :
            break;
        }
    }
}
