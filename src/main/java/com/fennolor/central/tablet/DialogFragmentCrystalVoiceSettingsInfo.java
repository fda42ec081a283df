package com.fennolor.central.tablet;

import com.fennolor.central.R;

/**
 * Popup explaining one CrystalVoice setting, by its index in the CrystalVoice page (see
 * FragmentCrystalVoiceSettingsController).
 */
public class DialogFragmentCrystalVoiceSettingsInfo extends DialogFragmentSBXSettingsInfo {

    public static DialogFragmentCrystalVoiceSettingsInfo newInstance(int type) {
        return withSetting(new DialogFragmentCrystalVoiceSettingsInfo(), type);
    }

    @Override
    protected int[] texts() {
        return new int[] {R.array.crystalvoice_setting_names, R.array.crystalvoice_setting_infos};
    }
}
