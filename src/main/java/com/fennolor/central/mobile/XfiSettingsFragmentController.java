/*
 * Binds five checkboxes to the matching effect switches of QuickControlSettings in both
 * directions. A user tap reaches the shared checked listener, which finds the box by identity and
 * calls the matching set...Enable method. Between show and hide the controller is a settings
 * listener, and each updateEnable is posted to the main looper, where the box is set with its
 * listener detached. show must be called for the boxes to reflect the device, and hide must be
 * called before the page goes away so the settings object stops calling back.
 */
package com.fennolor.central.mobile;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fennolor.central.AppServices;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.QuickControlSettings;

/**
 * The SBX page's switches: surround, crystalizer, bass, smart volume and dialog plus of the active
 * profile. A tap goes to the speaker; the speaker's answers set the switches without being sent
 * back. Answers arrive off the UI thread and are applied on it.
 */
public class XfiSettingsFragmentController implements QuickControlSettings.Listener {

    private final DeviceServices mServices = AppServices.instance().deviceServices();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final CheckBox mSurround;
    private final CheckBox mCrystalizer;
    private final CheckBox mBass;
    private final CheckBox mSmartVolume;
    private final CheckBox mDialogPlus;

    /**
     * One listener serves all five boxes and compares the button by reference, so a button that is
     * not one of the five fields is ignored.
     */
    private final CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            QuickControlSettings settings = mServices.quickControlSettings();
            if (button == mSurround) {
                settings.setSurroundEnable(isChecked);
            } else if (button == mCrystalizer) {
                settings.setCrystalizerEnable(isChecked);
            } else if (button == mBass) {
                settings.setBassEnable(isChecked);
            } else if (button == mSmartVolume) {
                settings.setSmartVolumeEnable(isChecked);
            } else if (button == mDialogPlus) {
                settings.setDialogPlusEnable(isChecked);
            }
        }
    };

    public XfiSettingsFragmentController(View panel) {
        // Each id must name a CheckBox inside panel, or the cast or the setOnCheckedChangeListener
        // call below fails when the controller is built.
        mSurround    = (CheckBox) panel.findViewById(R.id.surroundEnable);
        mCrystalizer = (CheckBox) panel.findViewById(R.id.crystalizerEnable);
        mBass        = (CheckBox) panel.findViewById(R.id.bassEnable);
        mSmartVolume = (CheckBox) panel.findViewById(R.id.smartVolumeEnable);
        mDialogPlus  = (CheckBox) panel.findViewById(R.id.dialogPlusEnable);

        mSurround.setOnCheckedChangeListener(mCheckedListener);
        mCrystalizer.setOnCheckedChangeListener(mCheckedListener);
        mBass.setOnCheckedChangeListener(mCheckedListener);
        mSmartVolume.setOnCheckedChangeListener(mCheckedListener);
        mDialogPlus.setOnCheckedChangeListener(mCheckedListener);
    }

    /**
     * The listener is added before the request, so the answers reach this controller.
     */
    public void show() {
        mServices.quickControlSettings().addListener(this);
        mServices.quickControlSettings().getQuickControlSettingsEnable();
    }

    public void hide() {
        mServices.quickControlSettings().removeListener(this);
    }

    @Override
    public void updateEnable(final QuickControlSettings.Effect effect, final boolean enable) {
        // The work is posted to the main looper because a CheckBox may only be changed on the UI
        // thread; an answer that is already queued still runs after hide.
        mHandler.post(new Runnable() {
            public void run() {
                CheckBox box = getCheckBox(effect);
                if (box != null) {
                    // Detaching the listener while the state is set keeps a device answer from
                    // firing onCheckedChanged and being sent back to the speaker as a new set
                    // call; the listener is restored right after.
                    box.setOnCheckedChangeListener(null);
                    box.setChecked(enable);
                    box.setOnCheckedChangeListener(mCheckedListener);
                }
            }
        });
    }

    /**
     * Null for the effects this page does not show (EQ, voice FX).
     */
    private CheckBox getCheckBox(QuickControlSettings.Effect effect) {
        switch (effect) {
            case SURROUND:
                return mSurround;
            case CRYSTALIZER:
                return mCrystalizer;
            case BASS:
                return mBass;
            case SMART_VOLUME:
                return mSmartVolume;
            case DIALOG_PLUS:
                return mDialogPlus;
            default:
                return null;
        }
    }
}
