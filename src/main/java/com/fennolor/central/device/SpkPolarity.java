package com.fennolor.central.device;

/**
 * The polarity of one speaker, as handed to SpkSetupSettings.setSpeakerPolarities.
 */
public class SpkPolarity {
    final SpkSetupSettings.SPEAKER_TYPE mSpeaker;
    final boolean mInverted;

    public SpkPolarity(SpkSetupSettings.SPEAKER_TYPE speaker, boolean inverted) {
        mSpeaker = speaker;
        mInverted = inverted;
    }
}
