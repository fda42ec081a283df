/*
 * Drives the speaker's master volume and mute through MasterVolumeMute. Updates reach the panel
 * through MasterVolumeMute.Listener, which packs each value into a message for the static handler,
 * and the handler calls updateVolumeUI or updateMuteUI on its own thread. onResume registers the
 * listener, initializes MasterVolumeMute once and asks for a refresh. onPause unregisters the
 * listener, drops any queued updates and disables the volume buttons again, so the next refresh
 * must enable them.
 */
package com.fennolor.central;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.device.MasterVolumeMute;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

/**
 * The remote's front panel: volume down, mute and volume up of the speaker's master control, one
 * step a press. The buttons are enabled once the speaker has told its volume and mute state, so a
 * press always starts from the speaker's own level.
 */
public class RemoteFrontPanelController {
    private static final String TAG = "RemoteFrontPanelController";
    /**
     * Message codes that the handler uses to tell a volume level from a mute state.
     */
    private static final int VOLUME_CALLBACK = 1;
    private static final int MUTE_CALLBACK = 2;

    private final TextView mVolumeValue;
    private final Button mVolumeDown;
    private final Button mVolumeUp;
    private final ToggleButton mMute;
    private final MasterVolumeMute mMasterVolumeMute;

    /**
     * Static and replaced by each new controller, so a listener's messages land on the newest
     * controller's handler.
     */
    private static StaticCallbackHandler sStaticCallbackHandler;

    private final MasterVolumeMute.Listener mMasterVolumeMuteListener = new MasterVolumeMute.Listener() {
        @Override
        public void progressBarLevelUpdate(int level) {
            // The level rides in arg1; arg2 is unused.
            sStaticCallbackHandler.sendMessage(sStaticCallbackHandler.obtainMessage(VOLUME_CALLBACK, level, 0));
        }

        @Override
        public void masterMuteUpdate(boolean mute) {
            // The boolean is encoded as 1 or 0 in arg1 and decoded as arg1 != 0 in handleMessage.
            sStaticCallbackHandler.sendMessage(sStaticCallbackHandler.obtainMessage(MUTE_CALLBACK, mute ? 1 : 0, 0));
        }
    };

    static class StaticCallbackHandler extends Handler {
        private WeakReference<RemoteFrontPanelController> mTarget;

        StaticCallbackHandler(RemoteFrontPanelController target) {
            mTarget = new WeakReference<RemoteFrontPanelController>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            RemoteFrontPanelController target = mTarget.get();
            // A message that arrives after the controller has been collected is dropped.
            if (target == null) {
                return;
            }
            if (msg.what == VOLUME_CALLBACK) {
                target.updateVolumeUI(msg.arg1);
            } else if (msg.what == MUTE_CALLBACK) {
                target.updateMuteUI(msg.arg1 != 0);
            }
        }
    }

    public RemoteFrontPanelController(View view) {
        // Bound to the looper of the constructing thread, which is where handleMessage runs.
        sStaticCallbackHandler = new StaticCallbackHandler(this);
        mMasterVolumeMute = new MasterVolumeMute(AppServices.instance().deviceServices());

        mVolumeValue = (TextView) view.findViewById(R.id.remoteVolumeValue);
        mVolumeDown = (Button) view.findViewById(R.id.remoteVolumeDown);
        mVolumeUp = (Button) view.findViewById(R.id.remoteVolumeUp);
        mMute = (ToggleButton) view.findViewById(R.id.remoteMute);

        View.OnClickListener volumeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decided by view identity, so any view other than mVolumeUp steps down.
                int step = (v == mVolumeUp) ? 1 : -1;
                // Steps from the stored progress and shows whatever setVolumeProgress returns.
                // Example: progress 10 and Up calls setVolumeProgress(11) and displays its result.
                // updateVolumeUI also re-enables the buttons.
                updateVolumeUI(mMasterVolumeMute.setVolumeProgress(mMasterVolumeMute.getVolumeProgress() + step));
            }
        };
        mVolumeDown.setOnClickListener(volumeListener);
        mVolumeUp.setOnClickListener(volumeListener);
        mMute.setOnCheckedChangeListener(mMuteListener);
        // Volume buttons stay off until the first updateVolumeUI call.
        setButtonsEnabled(false);
    }

    private final CompoundButton.OnCheckedChangeListener mMuteListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mMasterVolumeMute.setMute(isChecked);
        }
    };

    public void onResume() {
        CtUtilityLogger.d(TAG, "onResume()");
        mMasterVolumeMute.addListener(mMasterVolumeMuteListener);
        // Guards against initializing again on every resume.
        if (!mMasterVolumeMute.isInited()) {
            mMasterVolumeMute.init();
        }
        // Rechecked on every resume, since support for master mute comes from MasterVolumeMute.
        mMute.setEnabled(mMasterVolumeMute.hasMasterMute());
        // Replies go to the listener registered just above and then through the handler.
        mMasterVolumeMute.refresh();
    }

    public void onPause() {
        CtUtilityLogger.d(TAG, "onPause()");
        mMasterVolumeMute.removeListener(mMasterVolumeMuteListener);
        // A null token removes every pending message, so no update queued before the pause reaches
        // the UI afterwards.
        sStaticCallbackHandler.removeCallbacksAndMessages(null);
        setButtonsEnabled(false);
    }

    private void setButtonsEnabled(boolean enabled) {
        // Both volume buttons need the caller's flag and speaker support for master volume.
        mVolumeDown.setEnabled(enabled && mMasterVolumeMute.hasMasterVolume());
        mVolumeUp.setEnabled(enabled && mMasterVolumeMute.hasMasterVolume());
    }

    private void updateVolumeUI(int progress) {
        // Each volume report, including the one returned after a local press, re-enables the
        // buttons.
        mVolumeValue.setText(String.format(mVolumeValue.getResources().getString(R.string.remote_volume_mask), progress));
        setButtonsEnabled(true);
    }

    private void updateMuteUI(boolean mute) {
        // Detached so that showing the speaker's state does not send it back.
        mMute.setOnCheckedChangeListener(null);
        mMute.setChecked(mute);
        mMute.setOnCheckedChangeListener(mMuteListener);
    }
}
