package com.fennolor.central.device;

import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.logic.device.GetAudioLevelCallback;
import com.fennolor.logic.device.GetAudioMuteCallback;

import java.util.ArrayList;

/**
 * The speaker's master volume and mute: the first audio control that is neither a source nor a
 * recording control. Volume is shown as a progress of 0 to getSeekBarRange(), one step of the
 * control's level per unit.
 */
public class MasterVolumeMute extends DeviceSettings<MasterVolumeMute.Listener> {
    private stAudioControl mControl = null;
    private byte mId = -1;
    private boolean mInited = false;
    private int mProgress = 0;
    private boolean mMute = false;

    public interface Listener {
        void progressBarLevelUpdate(int level);
        void masterMuteUpdate(boolean mute);
    }

    public MasterVolumeMute(DeviceServices services) {
        super(services.deviceControl());
    }

    /**
     * Finds the master control once the device's audio controls are known; isInited stays false
     * until then.
     */
    public void init() {
        ArrayList<stAudioControl> controls = lib().getAllAudioControls();
        if (controls != null) {
            for (int i = 0; i < controls.size(); i++) {
                if (!controls.get(i).isSource() && !controls.get(i).isRecording()) {
                    mControl = controls.get(i);
                    mId = (byte) i;
                    break;
                }
            }
            mInited = true;
        }
    }

    public boolean isInited() {
        return mInited;
    }

    public void reset() {
        mControl = null;
        mId = -1;
        mInited = false;
        mProgress = 0;
        mMute = false;
    }

    public boolean hasMasterVolume() {
        return mControl != null && mControl.hasVolume();
    }

    public boolean hasMasterMute() {
        return mControl != null && mControl.hasMute();
    }

    /**
     * No device reports itself as an Evo, so this is always false.
     */
    public boolean isEvo() {
        return false;
    }

    private int step() {
        return mControl.getStepSize() > 0 ? mControl.getStepSize() : 1;
    }

    public int getSeekBarRange() {
        return hasMasterVolume() ? (mControl.getMaxLevel() - mControl.getMinLevel()) / step() : 0;
    }

    public int getVolumeProgress() {
        return mProgress;
    }

    public boolean getMute() {
        return mMute;
    }

    /**
     * Sends the level for the progress, kept within the range, and returns the progress applied.
     */
    public int setVolumeProgress(int progress) {
        if (hasMasterVolume()) {
            mProgress = Math.max(0, Math.min(progress, getSeekBarRange()));
            lib().setAudioLevel(mId, (short) (mControl.getMinLevel() + mProgress * step()));
        }
        return mProgress;
    }

    public void setMute(boolean mute) {
        if (hasMasterMute()) {
            mMute = mute;
            lib().setAudioMute(mId, mute);
        }
    }

    /**
     * Asks the device for the level and the mute state; the answers reach the listeners.
     */
    public void refresh() {
        if (hasMasterVolume()) {
            lib().getAudioLevel(mId);
        }
        if (hasMasterMute()) {
            lib().getAudioMute(mId);
        }
    }

    @Override
    void handle(Object arg) {
        if (arg instanceof GetAudioLevelCallback && ((GetAudioLevelCallback) arg).id() == mId && hasMasterVolume()) {
            mProgress = (((GetAudioLevelCallback) arg).level() - mControl.getMinLevel()) / step();
            for (Listener listener : listeners()) {
                listener.progressBarLevelUpdate(mProgress);
            }
        } else if (arg instanceof GetAudioMuteCallback && ((GetAudioMuteCallback) arg).id() == mId) {
            mMute = ((GetAudioMuteCallback) arg).mute();
            for (Listener listener : listeners()) {
                listener.masterMuteUpdate(mMute);
            }
        }
    }
}
