/*
 * Shows the name and explanation of one setting, taken from two string arrays at the index that
 * newInstance stores in the arguments. Subclasses reuse the layout, arguments and sizing and
 * override only texts, pointing it at their own arrays, as DialogFragmentCrystalVoiceSettingsInfo
 * does.
 */
package com.fennolor.central.tablet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.central.R;

/**
 * Popup explaining one SBX setting, by its index in the SBX page (0 surround ... 4 dialog plus):
 * its name and what it does.
 */
public class DialogFragmentSBXSettingsInfo extends DialogFragment {
    private static final String PARAM_CURRENT_SETTING = "PARAM_CURRENT_SETTING";

    public static DialogFragmentSBXSettingsInfo newInstance(int index) {
        return withSetting(new DialogFragmentSBXSettingsInfo(), index);
    }

    /**
     * The method is generic so that a subclass factory such as
     * DialogFragmentCrystalVoiceSettingsInfo.newInstance gets its own type back from the shared
     * argument setup.
     */
    static <T extends DialogFragment> T withSetting(T dialog, int index) {
        Bundle args = new Bundle();
        args.putInt(PARAM_CURRENT_SETTING, index);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The string arrays of the setting names and of their explanations, in index order.
     */
    protected int[] texts() {
        return new int[] {R.array.sbx_setting_names, R.array.sbx_setting_infos};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.spk_settings_info_dialog, container);
        // The index must be valid in both arrays returned by texts(); an index past the end of
        // either array throws when the view is built.
        int index = getArguments().getInt(PARAM_CURRENT_SETTING);
        ((TextView) view.findViewById(R.id.setting_name)).setText(getResources().getStringArray(texts()[0])[index]);
        ((TextView) view.findViewById(R.id.setting_info)).setText(getResources().getStringArray(texts()[1])[index]);
        // A tap outside the popup dismisses it.
        getDialog().setCanceledOnTouchOutside(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.profile_info_popup_width),
                getResources().getDimensionPixelSize(R.dimen.profile_info_popup_height));
    }
}
