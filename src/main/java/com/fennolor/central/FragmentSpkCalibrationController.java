/*
 * Drives the room calibration page from device events. show registers an observer on the sound
 * core library and starts calibration set-up. The set-up-complete event fills the preset list and
 * the speaker spinner, and device input-stream replies report the active preset and the sweep tone
 * state. All three kinds of event become messages for a static handler, which calls the UI update
 * methods on the main thread. User actions go straight to the library, and the page shows their
 * result once the speaker replies; the controls stay disabled until set-up has completed.
 */
package com.fennolor.central;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.stRoomCalibrationInfo;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Binds the speaker calibration page to the speaker's room calibration: its presets by name, the
 * active one (a tap selects it, a long press renames it) and the sweep tone on a chosen speaker.
 * show starts the room calibration set-up; its presets are listed once the speaker has told them.
 */
public class FragmentSpkCalibrationController {
    private static final String TAG = "FragmentSpkCalibrationController";
    private static final int PRESET_NAME_MAX_LENGTH = 30;

    /**
     * These are the message what codes for the handler; SWEEP_TONE_STARTED is instead compared
     * with the state value carried in arg1.
     */
    private static final int INIT_COMPLETE_CALLBACK = 1;
    private static final int ACTIVE_PRESET_CALLBACK = 2;
    private static final int SWEEP_TONE_CALLBACK = 3;
    private static final int SWEEP_TONE_STARTED = 1;

    private final Context mContext;
    private final FragmentActivity mFragmentActivity;
    private final ProgressBar mProgressBar;
    private final TextView mNotAvailable;
    private final ListView mPresets;
    private final Spinner mSpeaker;
    private final ToggleButton mSweepTone;
    private final ArrayAdapter<String> mPresetsAdapter;
    private final ArrayAdapter<String> mSpeakerAdapter;
    private final DeviceServices mDeviceServices = AppServices.instance().deviceServices();

    /**
     * Set when the toggle starts a sweep and updated from the speaker's reported state, so hide
     * knows whether a stop is needed.
     */
    private boolean mIsSweeping = false;
    /**
     * The speaker index the sweep was started on, kept so that stop goes to that speaker even if
     * the spinner has changed since.
     */
    private int mSweepSpeaker = 0;

    /**
     * Replaced by each new controller's constructor, so events are delivered to the newest one.
     */
    private static StaticCallbackHandler sStaticCallbackHandler;

    /**
     * The room calibration replies come from the device manager, on its notification thread.
     */
    private final Observer mDeviceObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg == CtSoundCoreManager.EVENT.INIT_ROOM_CALIBRATION_COMPLETE) {
                sStaticCallbackHandler.sendEmptyMessage(INIT_COMPLETE_CALLBACK);
            } else if (arg instanceof CtBluetoothDeviceManagerCallbackWrapper
                    && ((CtBluetoothDeviceManagerCallbackWrapper) arg).getEvent()
                    == CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM) {
                CtBluetoothDeviceManagerCallbackWrapper reply = (CtBluetoothDeviceManagerCallbackWrapper) arg;
                // Parameter 0 identifies the reply and parameter 1 carries its value; only the two
                // command numbers below are forwarded, each with the value in arg1.
                int command = ((Number) reply.getParam(0)).intValue();
                if (command == 54) {
                    int preset = ((Number) reply.getParam(1)).intValue();
                    sStaticCallbackHandler.sendMessage(sStaticCallbackHandler.obtainMessage(ACTIVE_PRESET_CALLBACK, preset, 0));
                } else if (command == 51) {
                    int state = ((Number) reply.getParam(1)).intValue();
                    sStaticCallbackHandler.sendMessage(sStaticCallbackHandler.obtainMessage(SWEEP_TONE_CALLBACK, state, 0));
                }
            }
        }
    };

    /**
     * Holds the controller weakly so pending messages do not keep it alive; once it is collected,
     * messages do nothing.
     */
    static class StaticCallbackHandler extends Handler {
        private WeakReference<FragmentSpkCalibrationController> mTarget;

        StaticCallbackHandler(FragmentSpkCalibrationController target) {
            mTarget = new WeakReference<FragmentSpkCalibrationController>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentSpkCalibrationController target = mTarget.get();
            if (target == null) {
                return;
            }
            switch (msg.what) {
                case INIT_COMPLETE_CALLBACK:
                    target.updatePresetsUI();
                    break;
                case ACTIVE_PRESET_CALLBACK:
                    target.updateActivePresetUI(msg.arg1);
                    break;
                case SWEEP_TONE_CALLBACK:
                    target.updateSweepToneUI(msg.arg1 == SWEEP_TONE_STARTED);
                    break;
                default:
                    break;
            }
        }
    }

    public FragmentSpkCalibrationController(View view, FragmentActivity activity) {
        sStaticCallbackHandler = new StaticCallbackHandler(this);
        mContext = view.getContext();
        mFragmentActivity = activity;

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mNotAvailable = (TextView) view.findViewById(R.id.calibrationNA);
        mPresets = (ListView) view.findViewById(R.id.calibrationPresets);
        mSpeaker = (Spinner) view.findViewById(R.id.calibrationSpeaker);
        mSweepTone = (ToggleButton) view.findViewById(R.id.calibrationSweepTone);

        mPresetsAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice);
        mPresets.setAdapter(mPresetsAdapter);
        mPresets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                lib().setRoomCalibrationPreset(position);
                // Selecting only sends the request; the checked row is set when the speaker's
                // reply to this query arrives.
                lib().getActiveRoomCalibrationPreset();
            }
        });
        mPresets.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                renamePreset(position);
                // Returning true consumes the long press, so it is not also handled as a tap that
                // would select the preset.
                return true;
            }
        });

        mSpeakerAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
        mSpeakerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpeaker.setAdapter(mSpeakerAdapter);
        mSweepTone.setOnCheckedChangeListener(mSweepToneListener);

        // The progress bar shows only during set-up, and nothing can be used until updatePresetsUI
        // enables the controls.
        mProgressBar.setVisibility(View.GONE);
        setControlsEnabled(false);
    }

    private CtSoundCoreManager lib() {
        return mDeviceServices.deviceControl().lib();
    }

    public void show() {
        CtUtilityLogger.d(TAG, "show()");
        // The observer is registered before initRoomCalibration so the completion event is not
        // missed.
        lib().addObserver(mDeviceObserver);
        if (lib().supportRoomCalibration()) {
            mNotAvailable.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            lib().initRoomCalibration();
        } else {
            // Without room calibration support no set-up is started, so the controls stay
            // disabled.
            mNotAvailable.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        CtUtilityLogger.d(TAG, "hide()");
        lib().deleteObserver(mDeviceObserver);
        sStaticCallbackHandler.removeCallbacksAndMessages(null);
        // A sweep started from this page does not outlive it.
        if (mIsSweeping) {
            lib().stopRoomCalibrationSweepTone(mSweepSpeaker);
            // Resets the toggle with its listener detached, so no second stop request is sent.
            updateSweepToneUI(false);
        }
    }

    private void setControlsEnabled(boolean enabled) {
        mPresets.setEnabled(enabled);
        mSpeaker.setEnabled(enabled);
        mSweepTone.setEnabled(enabled);
    }

    private final CompoundButton.OnCheckedChangeListener mSweepToneListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // getSelectedItemPosition returns -1 when the spinner has nothing selected; the
                // first speaker is used then.
                mSweepSpeaker = Math.max(0, mSpeaker.getSelectedItemPosition());
                mIsSweeping = true;
                lib().startRoomCalibrationSweepTone(mSweepSpeaker);
            } else {
                mIsSweeping = false;
                lib().stopRoomCalibrationSweepTone(mSweepSpeaker);
            }
        }
    };

    private String presetName(int index) {
        String name = lib().getRoomCalibrationPresetInfo(index).getName();
        // Presets without a name are shown through the mask with a 1-based number, so index 0
        // reads as preset 1.
        return (name == null || name.isEmpty())
                ? String.format(mContext.getString(R.string.calibration_preset_mask), index + 1) : name;
    }

    /**
     * The presets and the speakers are known: list them and ask which preset is active.
     */
    private void updatePresetsUI() {
        mProgressBar.setVisibility(View.GONE);
        mPresetsAdapter.clear();
        for (int i = 0; i < lib().getRoomCalibrationNumPresets(); i++) {
            mPresetsAdapter.add(presetName(i));
        }
        mPresetsAdapter.notifyDataSetChanged();

        stRoomCalibrationInfo setup = lib().getRoomCalibrationSetupParam();
        // Sweep targets are all channels plus all subwoofers: 5 channels and 1 subwoofer give six
        // spinner entries numbered 1 to 6. Without set-up info the spinner is empty.
        int speakers = (setup != null) ? setup.getNumChannels() + setup.getNumSubwoofers() : 0;
        mSpeakerAdapter.clear();
        for (int i = 0; i < speakers; i++) {
            mSpeakerAdapter.add(String.format(mContext.getString(R.string.calibration_speaker_mask), i + 1));
        }
        mSpeakerAdapter.notifyDataSetChanged();

        setControlsEnabled(true);
        // Overrides the enable just above, since a sweep needs at least one speaker to target.
        mSweepTone.setEnabled(speakers > 0);
        // The active preset is asked for after the list is refilled, because the reply checks a
        // row only when its index is within the list.
        lib().getActiveRoomCalibrationPreset();
    }

    private void updateActivePresetUI(int index) {
        if (index >= 0 && index < mPresetsAdapter.getCount()) {
            mPresets.setItemChecked(index, true);
        }
    }

    private void updateSweepToneUI(boolean started) {
        // Follows the speaker's reported state, so a sweep that the speaker stopped is not stopped
        // again on hide.
        mIsSweeping = started;
        // Detached so that showing the speaker's state does not send it back.
        mSweepTone.setOnCheckedChangeListener(null);
        mSweepTone.setChecked(started);
        mSweepTone.setOnCheckedChangeListener(mSweepToneListener);
    }

    private void renamePreset(final int index) {
        final DialogFragmentRename dialog = DialogFragmentRename.newInstance(presetName(index),
                PRESET_NAME_MAX_LENGTH, R.string.rename);
        dialog.setListener(new DialogFragmentRename.Listener() {
            @Override
            public void onNameChanged(String name) {
                lib().setRoomCalibrationPresetName(index, name);
                // Rebuilding the lists reads the new name back from the library and asks for the
                // active preset again, which restores the checked row after the clear.
                updatePresetsUI();
            }

            @Override
            public void onDialogDismissed() {
                // Clearing the listener on dismissal releases the anonymous listener, which refers
                // to this controller.
                dialog.setListener(null);
            }
        });
        dialog.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentRename");
    }
}
