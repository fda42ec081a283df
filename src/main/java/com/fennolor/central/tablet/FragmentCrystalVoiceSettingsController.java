/*
 * Keeps four mic effect checkboxes and the device's enable parameters in step. FEATURES, PARAMS,
 * SWITCHES and INFO_BUTTONS are parallel, so index i names one effect in all four. A tap sends the
 * matching SetParamValue. show adds an observer on DeviceControl and asks for each parameter, and
 * the observer posts each GetParamCallback to the main looper to set the boxes. The Info buttons
 * call the Listener given through setListener, if one is set.
 */
package com.fennolor.central.tablet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fennolor.central.AppServices;
import com.fennolor.central.R;
import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParamVIP;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetParamCallback;

import java.util.Observable;
import java.util.Observer;

/**
 * The CrystalVoice (microphone) switches of the active mic profile: voice FX, noise reduction,
 * echo cancellation and mic smart volume, by index 0-3, each with an Info button. A tap goes to the
 * speaker; while shown, the speaker's values set the switches without being sent back. Replies
 * arrive off the UI thread and are applied on it.
 */
public class FragmentCrystalVoiceSettingsController {
    /**
     * All four arrays must keep the same length and order. For example, index 2 ties together
     * eFeature_Effects_AEC, eParamVIPACE_Enable, the echoCancellationEnable switch and the
     * echoCancellationInfo button.
     */
    private static final etFeature[] FEATURES = {
        etFeature.eFeature_Effects_VoiceFX, etFeature.eFeature_Effects_NoiseReduction,
        etFeature.eFeature_Effects_AEC, etFeature.eFeature_Effects_MicSmartVolume
    };
    private static final etParamVIP[] PARAMS = {
        etParamVIP.eParamVIPVFX_Enable, etParamVIP.eParamVIPNoiseReduction_Enable,
        etParamVIP.eParamVIPACE_Enable, etParamVIP.eParamVIPMicSVM_Enable
    };
    private static final int[] SWITCHES = {
        R.id.voiceFxEnable, R.id.noiseReductionEnable, R.id.echoCancellationEnable, R.id.micSmartVolumeEnable
    };
    private static final int[] INFO_BUTTONS = {
        R.id.voiceFxInfo, R.id.noiseReductionInfo, R.id.echoCancellationInfo, R.id.micSmartVolumeInfo
    };

    public interface Listener {
        void showCrystalVoiceSettingInfo(int type);
    }

    private final DeviceControl mDevice = AppServices.instance().deviceServices().deviceControl();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CheckBox[] mSwitches = new CheckBox[SWITCHES.length];
    private Listener mListener = null;

    private final CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            for (int i = 0; i < mSwitches.length; i++) {
                if (button == mSwitches[i]) {
                    // The checked state is sent as 1 or 0 in the standard context, for the feature
                    // and parameter at the tapped switch's index.
                    mDevice.lib().SetParamValue(etContext.eContext_Standard, FEATURES[i], PARAMS[i], isChecked ? 1 : 0);
                }
            }
        }
    };

    private final Observer mDeviceObserver = new Observer() {
        public void update(Observable o, Object arg) {
            // Other notifications from DeviceControl are ignored. A reply may hold several
            // parameters, and any that are not in PARAMS match nothing.
            if (arg instanceof GetParamCallback) {
                final GetParamCallback reply = (GetParamCallback) arg;
                mHandler.post(new Runnable() {
                    public void run() {
                        for (int r = 0; r < reply.count(); r++) {
                            for (int i = 0; i < PARAMS.length; i++) {
                                if (reply.param(r) == PARAMS[i]) {
                                    // The listener is detached while the value is applied, so a
                                    // reply does not trigger SetParamValue and echo back to the
                                    // device; any nonzero value counts as enabled.
                                    mSwitches[i].setOnCheckedChangeListener(null);
                                    mSwitches[i].setChecked(reply.value(r) != 0);
                                    mSwitches[i].setOnCheckedChangeListener(mCheckedListener);
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    public FragmentCrystalVoiceSettingsController(View panel, Context context) {
        for (int i = 0; i < SWITCHES.length; i++) {
            // Copied into a final local because the anonymous click listener must capture a fixed
            // value on each pass, so each Info button reports its own switch's index.
            final int type = i;
            mSwitches[i] = (CheckBox) panel.findViewById(SWITCHES[i]);
            mSwitches[i].setOnCheckedChangeListener(mCheckedListener);
            panel.findViewById(INFO_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With no listener set, or after removeListener, a tap on an Info button does
                    // nothing.
                    if (mListener != null) {
                        mListener.showCrystalVoiceSettingInfo(type);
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

    /**
     * The observer is added before the requests, so the replies reach this controller.
     */
    public void show() {
        mDevice.addObserver(mDeviceObserver);
        for (int i = 0; i < PARAMS.length; i++) {
            mDevice.lib().GetParamValue(etContext.eContext_Standard, FEATURES[i], PARAMS[i]);
        }
    }

    public void hide() {
        // After this call, replies no longer reach the switches, though a reply already posted to
        // the handler still runs.
        mDevice.deleteObserver(mDeviceObserver);
    }
}
