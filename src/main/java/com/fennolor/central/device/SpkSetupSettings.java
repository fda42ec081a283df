/*
 * Drives the device's white-noise speaker test and reads and writes each speaker's polarity. Test
 * requests build a channel mask from SPEAKER_TYPE ordinals and, when the library accepts them,
 * tell the test listeners, which live in their own set apart from the base class's polarity
 * listeners. Polarity setters update the local inverted mask and send calibrator parameters;
 * getSpeakerPolaritySettings asks for all eight, and handle turns each reply back into a speaker,
 * updates the mask and tells the polarity listeners. The mask and the test listener set are only
 * touched inside methods synchronized on this object.
 */
package com.fennolor.central.device;

import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.stParamEx;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetParamCallback;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The speaker test (white noise on one or more speakers) and the speaker polarities of the
 * polarity wizard. A speaker is the channel bit of its SPEAKER_TYPE ordinal. The device reports
 * nothing back for a test, so test listeners hear of each start and stop when it is sent. A
 * speaker's polarity is the calibrator parameter eParamCalibrator_ChannelPolarity<speaker> (1 =
 * inverted); the last values set or reported are kept as a mask of the inverted speakers' bits.
 */
public class SpkSetupSettings extends DeviceSettings<SpkSetupSettings.SpkPolarityListener> {
    /**
     * A test plays until it is stopped.
     */
    private static final int TEST_DURATION_UNTIL_STOPPED = 0;
    /**
     * Bit n is set when the speaker with ordinal n is inverted; e.g. inverted CENTER (2) and
     * SIDE_RIGHT (7) give 4 + 128 = 132. It starts at 0, all normal, until a polarity is set or
     * reported.
     */
    private int mInverted = 0;

    public enum SPEAKER_TYPE {
        FRONT_LEFT,
        FRONT_RIGHT,
        CENTER,
        SUBWOOFER,
        REAR_LEFT,
        REAR_RIGHT,
        SIDE_LEFT,
        SIDE_RIGHT
    }

    public interface SpkPolarityListener {
        void updateFrontLeftSpeakerPolarity(boolean isInverse);
        void updateFrontRightSpeakerPolarity(boolean isInverse);
        void updateCenterSpeakerPolarity(boolean isInverse);
        void updateSubwooferSpeakerPolarity(boolean isInverse);
        void updateRearLeftSpeakerPolarity(boolean isInverse);
        void updateRearRightSpeakerPolarity(boolean isInverse);
        void updateSideLeftSpeakerPolarity(boolean isInverse);
        void updateSideRightSpeakerPolarity(boolean isInverse);
        void cancelPolarityCalibration();
    }

    public interface SpkTestListener {
        void updateSpeakerTestStarted(SPEAKER_TYPE speakerType);
        void updateMultiSpeakerTestStarted(ArrayList<SPEAKER_TYPE> speakerTypes);
        void updateSpeakerTestStopped();
    }

    private final HashSet<SpkTestListener> mTestListeners = new HashSet<SpkTestListener>();

    public SpkSetupSettings(DeviceControl dc) {
        super(dc);
    }

    public void addSpkPolarityListener(SpkPolarityListener listener) {
        addListener(listener);
    }

    public void removeSpkPolarityListener(SpkPolarityListener listener) {
        removeListener(listener);
    }

    public synchronized void addSpkTestListener(SpkTestListener listener) {
        mTestListeners.add(listener);
    }

    public synchronized void removeSpkTestListener(SpkTestListener listener) {
        mTestListeners.remove(listener);
    }

    private synchronized ArrayList<SpkTestListener> testListeners() {
        // A copy, so listeners can add or remove themselves while being called without changing
        // the set being iterated.
        return new ArrayList<SpkTestListener>(mTestListeners);
    }

    @Override
    synchronized void cleanupListeners() {
        super.cleanupListeners();
        // Test listeners are outside the base class's set, so they must be cleared here as well.
        mTestListeners.clear();
    }

    public boolean supportWhiteNoiseControl() {
        return lib().supportWhiteNoiseControl();
    }

    public void startSpeakerTest() {
        ArrayList<SPEAKER_TYPE> all = new ArrayList<SPEAKER_TYPE>();
        for (SPEAKER_TYPE speaker : SPEAKER_TYPE.values()) {
            all.add(speaker);
        }
        // All eight speakers give channel mask 0xFF, and listeners hear a multi-speaker start
        // rather than a single one.
        startMultiSpeakerTest(all);
    }

    public void startSpeakerTest(SPEAKER_TYPE speakerType) {
        // A single speaker is the bit of its ordinal, e.g. SUBWOOFER (3) is 8; listeners are told
        // only when the library reports the start succeeded.
        if (lib().startWhiteNoiseControl(1 << speakerType.ordinal(), TEST_DURATION_UNTIL_STOPPED)) {
            for (SpkTestListener listener : testListeners()) {
                listener.updateSpeakerTestStarted(speakerType);
            }
        }
    }

    public void startMultiSpeakerTest(ArrayList<SPEAKER_TYPE> speakerTypes) {
        int channelMask = 0;
        for (SPEAKER_TYPE speaker : speakerTypes) {
            // Duplicates set the same bit; an empty list sends mask 0.
            channelMask |= 1 << speaker.ordinal();
        }
        if (lib().startWhiteNoiseControl(channelMask, TEST_DURATION_UNTIL_STOPPED)) {
            for (SpkTestListener listener : testListeners()) {
                listener.updateMultiSpeakerTestStarted(speakerTypes);
            }
        }
    }

    public void stopSpeakerTest() {
        // Stopped is reported only when the library reports success.
        if (lib().stopWhiteNoiseControl()) {
            for (SpkTestListener listener : testListeners()) {
                listener.updateSpeakerTestStopped();
            }
        }
    }

    /**
     * The wizard is offered when the device can play test noise.
     */
    public boolean supportSpeakerSetup() {
        return lib().supportWhiteNoiseControl();
    }

    /**
     * Tells the polarity listeners to drop the wizard's unapplied changes.
     */
    public void cancelSpeakerPolarityCalibration() {
        for (SpkPolarityListener listener : listeners()) {
            // mInverted is left as it is.
            listener.cancelPolarityCalibration();
        }
    }

    /**
     * True when the speaker is inverted.
     */
    public synchronized boolean currentSpeakerPolarity(SPEAKER_TYPE speakerType) {
        return (mInverted & (1 << speakerType.ordinal())) != 0;
    }

    private synchronized void keepPolarity(SPEAKER_TYPE speakerType, boolean inverted) {
        // Sets or clears just this speaker's bit, leaving the others.
        mInverted = inverted ? (mInverted | (1 << speakerType.ordinal())) : (mInverted & ~(1 << speakerType.ordinal()));
    }

    private static etParam polarityParam(SPEAKER_TYPE speakerType) {
        // Relies on etParam declaring the eight channel polarity constants consecutively from
        // FrontLeft in SPEAKER_TYPE order, so CENTER (2) maps to the constant two after
        // ChannelPolarityFrontLeft; handle undoes the same offset.
        return etParam.values()[etParam.eParamCalibrator_ChannelPolarityFrontLeft.ordinal() + speakerType.ordinal()];
    }

    /**
     * Asks the device for each speaker's polarity; the replies reach the polarity listeners.
     */
    public void getSpeakerPolaritySettings() {
        stParamEx params = new stParamEx(SPEAKER_TYPE.values().length);
        for (SPEAKER_TYPE speaker : SPEAKER_TYPE.values()) {
            // Slots are indexed by speaker ordinal, which fills every slot because the request is
            // sized to the enum.
            params.feature[speaker.ordinal()] = etFeature.eFeature_Calibrator;
            params.param[speaker.ordinal()] = polarityParam(speaker);
        }
        lib().GetParamValues(etContext.eContext_Standard, params);
    }

    public void setSpeakerPolarity(SPEAKER_TYPE speakerType, boolean inverted) {
        // The local mask changes before the request is sent, whatever the device then does;
        // polarity listeners hear nothing until a reply.
        keepPolarity(speakerType, inverted);
        lib().SetParamValue(etContext.eContext_Standard, etFeature.eFeature_Calibrator, polarityParam(speakerType),
                inverted ? 1 : 0);
    }

    public void setSpeakerPolarities(ArrayList<SpkPolarity> polarities) {
        stParamEx params = new stParamEx(polarities.size());
        for (int i = 0; i < params.numParam; i++) {
            // Every entry updates the mask and goes into one batch; for a speaker listed twice the
            // later entry decides the mask, and an empty list sends a request with no parameters.
            keepPolarity(polarities.get(i).mSpeaker, polarities.get(i).mInverted);
            params.feature[i] = etFeature.eFeature_Calibrator;
            params.param[i] = polarityParam(polarities.get(i).mSpeaker);
            params.value[i] = polarities.get(i).mInverted ? 1 : 0;
        }
        lib().SetParamValues(etContext.eContext_Standard, params);
    }

    private void notifyPolarity(SPEAKER_TYPE speaker, boolean inverted) {
        for (SpkPolarityListener listener : listeners()) {
            switch (speaker) {
                case FRONT_LEFT:
                    listener.updateFrontLeftSpeakerPolarity(inverted);
                    break;
                case FRONT_RIGHT:
                    listener.updateFrontRightSpeakerPolarity(inverted);
                    break;
                case CENTER:
                    listener.updateCenterSpeakerPolarity(inverted);
                    break;
                case SUBWOOFER:
                    listener.updateSubwooferSpeakerPolarity(inverted);
                    break;
                case REAR_LEFT:
                    listener.updateRearLeftSpeakerPolarity(inverted);
                    break;
                case REAR_RIGHT:
                    listener.updateRearRightSpeakerPolarity(inverted);
                    break;
                case SIDE_LEFT:
                    listener.updateSideLeftSpeakerPolarity(inverted);
                    break;
                case SIDE_RIGHT:
                    listener.updateSideRightSpeakerPolarity(inverted);
                    break;
            }
        }
    }

    @Override
    void handle(Object arg) {
        if (arg instanceof GetParamCallback) {
            GetParamCallback reply = (GetParamCallback) arg;
            for (int i = 0; i < reply.count(); i++) {
                // The reverse of polarityParam, an offset from FrontLeft's ordinal; a non-etParam
                // reply gives -1, and the range check drops any etParam outside the eight polarity
                // constants.
                int speaker = reply.param(i) instanceof etParam ? ((etParam) reply.param(i)).ordinal()
                        - etParam.eParamCalibrator_ChannelPolarityFrontLeft.ordinal() : -1;
                if (speaker >= 0 && speaker < SPEAKER_TYPE.values().length) {
                    // The mask is updated before listeners are told, so currentSpeakerPolarity
                    // already gives the new value inside their callbacks.
                    keepPolarity(SPEAKER_TYPE.values()[speaker], reply.value(i) != 0);
                    notifyPolarity(SPEAKER_TYPE.values()[speaker], reply.value(i) != 0);
                }
            }
        }
    }
}
