package com.fennolor.central.tablet;

import android.view.View;

import com.fennolor.central.R;
import com.fennolor.central.mobile.XfiSettingsFragmentController;

/**
 * The tablet SBX page's switches, as on the phone (surround, crystalizer, bass, smart volume,
 * dialog plus), each with an Info button that asks the listener to explain it by its index 0-4.
 */
public class FragmentSBXSettingsController extends XfiSettingsFragmentController {
    private static final int[] INFO_BUTTONS = {
        R.id.surroundInfo, R.id.crystalizerInfo, R.id.bassInfo, R.id.smartVolumeInfo, R.id.dialogPlusInfo
    };

    public interface Listener {
        void showSBXSettingInfo(int index);
    }

    private Listener mListener = null;

    public FragmentSBXSettingsController(View root) {
        super(root);
        for (int index = 0; index < INFO_BUTTONS.length; index++) {
            final int setting = index;
            root.findViewById(INFO_BUTTONS[index]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.showSBXSettingInfo(setting);
                    }
                }
            });
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void removeListener() {
        mListener = null;
    }
}
