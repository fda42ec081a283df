/*
 * Builds the mixer rows once from the speaker's audio control list and keeps them in step with the
 * speaker in both directions. Slider moves and toggle taps are sent to the speaker through the
 * sound core library. show queries every level and mute state; the replies arrive through
 * mDeviceObserver, are posted to a static handler and land in updateLevelUI or updateMuteUI on the
 * main thread. Each control's index in the list is its id for requests, replies and the row
 * arrays. hide stops the observer and drops pending replies.
 */
package com.fennolor.central;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.GetAudioLevelCallback;
import com.fennolor.logic.device.GetAudioMuteCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Binds the mixer page to the speaker's audio controls: one row per control with its name, a
 * level slider (one step of the control's level per unit) and a mute toggle, each shown only when
 * the control has it. show asks the speaker for every level and mute state and follows its
 * replies until hide.
 */
public class FragmentMixerController {
    private static final String TAG = "FragmentMixerController";

    private final Context mContext;
    private final LinearLayout mControlsLayout;
    private final DeviceServices mDeviceServices = AppServices.instance().deviceServices();

    /**
     * Stays null until the library returns a list; a null result leaves it null, so the next show
     * tries again.
     */
    private ArrayList<stAudioControl> mControls = null;
    /**
     * Indexed by control id; the entry stays null for a control without volume (or, in mMutes,
     * without mute), and the update methods check for that before use.
     */
    private SeekBar[] mLevels;
    private ToggleButton[] mMutes;

    /**
     * Replaced by every new controller, like the handlers of the other pages: replies go to the
     * most recently built one.
     */
    private static StaticCallbackHandler sStaticCallbackHandler;

    /**
     * Device replies come on the device's notification thread; they are handed to the handler.
     */
    private final Observer mDeviceObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg instanceof GetAudioLevelCallback || arg instanceof GetAudioMuteCallback) {
                // Only level and mute replies are forwarded; the whole reply object travels as the
                // message's obj, with what left at 0.
                sStaticCallbackHandler.sendMessage(sStaticCallbackHandler.obtainMessage(0, arg));
            }
        }
    };

    /**
     * Holds the controller only weakly, so a queued reply does not keep a discarded controller and
     * its views alive; replies that arrive after it is collected are dropped.
     */
    static class StaticCallbackHandler extends Handler {
        private WeakReference<FragmentMixerController> mTarget;

        StaticCallbackHandler(FragmentMixerController target) {
            mTarget = new WeakReference<FragmentMixerController>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentMixerController target = mTarget.get();
            if (target == null) {
                return;
            }
            if (msg.obj instanceof GetAudioLevelCallback) {
                GetAudioLevelCallback level = (GetAudioLevelCallback) msg.obj;
                target.updateLevelUI(level.id(), level.level());
            } else if (msg.obj instanceof GetAudioMuteCallback) {
                GetAudioMuteCallback mute = (GetAudioMuteCallback) msg.obj;
                target.updateMuteUI(mute.id(), mute.mute());
            }
        }
    }

    public FragmentMixerController(View view) {
        // Replaces the shared handler, so replies observed by any controller are delivered to this
        // newest one.
        sStaticCallbackHandler = new StaticCallbackHandler(this);
        mContext = view.getContext();
        mControlsLayout = (LinearLayout) view.findViewById(R.id.mixerControls);
    }

    private CtSoundCoreManager lib() {
        return mDeviceServices.deviceControl().lib();
    }

    public void show() {
        CtUtilityLogger.d(TAG, "show()");
        if (mControls == null) {
            createControls();
        }
        // The observer is registered before the queries below so their replies are not missed.
        mDeviceServices.deviceControl().addObserver(mDeviceObserver);
        if (mControls != null) {
            for (int i = 0; i < mControls.size(); i++) {
                if (mControls.get(i).hasVolume()) {
                    // The list index, cast to byte, is the control id the library is asked with.
                    lib().getAudioLevel((byte) i);
                }
                if (mControls.get(i).hasMute()) {
                    lib().getAudioMute((byte) i);
                }
            }
        }
    }

    public void hide() {
        CtUtilityLogger.d(TAG, "hide()");
        mDeviceServices.deviceControl().deleteObserver(mDeviceObserver);
        // Dropping queued messages stops replies already posted from reaching the rows after the
        // page is hidden.
        sStaticCallbackHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Builds the rows once the speaker's audio controls are known (its features are queried).
     */
    private void createControls() {
        mControls = lib().getAllAudioControls();
        if (mControls == null) {
            return;
        }
        mLevels = new SeekBar[mControls.size()];
        mMutes = new ToggleButton[mControls.size()];
        String[] typeNames = mContext.getResources().getStringArray(R.array.mixer_control_types);
        LayoutInflater inflater = LayoutInflater.from(mContext);

        for (int i = 0; i < mControls.size(); i++) {
            final stAudioControl control = mControls.get(i);
            final byte id = (byte) i;
            View row = inflater.inflate(R.layout.mixer_control_item, mControlsLayout, false);

            String name = control.getCustomName();
            if (!control.hasCustomName() || name == null || name.isEmpty()) {
                int type = control.getType();
                // Types outside 1 to length-1 fall back to the first name. With five type names,
                // type 3 shows name 3, and type 7 or 0 shows name 0.
                name = typeNames[(type > 0 && type < typeNames.length) ? type : 0];
            }
            ((TextView) row.findViewById(R.id.mixerControlName)).setText(name);

            SeekBar level = (SeekBar) row.findViewById(R.id.mixerControlLevel);
            if (control.hasVolume()) {
                // The slider counts steps, not raw levels. With min -60, max 0 and step 2, the
                // maximum is 30, and progress 10 sends -60 + 10*2 = -40.
                level.setMax((control.getMaxLevel() - control.getMinLevel()) / step(control));
                level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Levels the speaker reports are set from code and not sent back.
                        if (fromUser) {
                            lib().setAudioLevel(id, (short) (control.getMinLevel() + progress * step(control)));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                mLevels[i] = level;
            } else {
                level.setVisibility(View.GONE);
            }

            ToggleButton mute = (ToggleButton) row.findViewById(R.id.mixerControlMute);
            if (control.hasMute()) {
                mute.setOnCheckedChangeListener(mMuteListener);
                // The id is stored as a boxed Byte so the shared mMuteListener can tell which
                // control a toggle belongs to; the cast in that listener depends on it.
                mute.setTag(id);
                mMutes[i] = mute;
            } else {
                mute.setVisibility(View.GONE);
            }
            mControlsLayout.addView(row);
        }
    }

    private final CompoundButton.OnCheckedChangeListener mMuteListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            lib().setAudioMute((Byte) buttonView.getTag(), isChecked);
        }
    };

    private static int step(stAudioControl control) {
        // A step size of zero or less is treated as 1, which keeps the division and multiplication
        // in the slider math valid.
        return control.getStepSize() > 0 ? control.getStepSize() : 1;
    }

    private void updateLevelUI(int id, int level) {
        // Replies for ids outside the arrays, or for controls without a slider, are ignored.
        if (mLevels != null && id >= 0 && id < mLevels.length && mLevels[id] != null) {
            stAudioControl control = mControls.get(id);
            // Inverse of the slider mapping: a reported -40 with min -60 and step 2 gives progress
            // 10, and a level between steps such as -39 truncates to 21/2 = 10.
            mLevels[id].setProgress((level - control.getMinLevel()) / step(control));
        }
    }

    private void updateMuteUI(int id, boolean mute) {
        if (mMutes != null && id >= 0 && id < mMutes.length && mMutes[id] != null) {
            // Detached so that showing the speaker's state does not send it back.
            mMutes[id].setOnCheckedChangeListener(null);
            mMutes[id].setChecked(mute);
            mMutes[id].setOnCheckedChangeListener(mMuteListener);
        }
    }
}
