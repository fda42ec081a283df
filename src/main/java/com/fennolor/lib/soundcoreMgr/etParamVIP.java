/*
 * Lists voice and microphone parameters whose ordinals are their ids. ParamEnumerator and
 * ParamInformation rely on this order.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Parameters of module 149 (voice and microphone). The ordinal is the parameter id sent to the
 * device.
 */
public enum etParamVIP {
        eParamVIPACE_Enable,
        eParamVIPNoiseReduction_Enable,
        /**
         * Ordinal 2. It and the eight entries after it (ordinals 3 to 10) form the voice FX run.
         */
        eParamVIPVFX_Enable,
        eParamVIPVFX_Format1Freq,
        eParamVIPVFX_Format2Freq,
        eParamVIPVFX_Format3Freq,
        eParamVIPVFX_PitchModulation,
        eParamVIPVFX_EnvelopeModulation,
        eParamVIPVFX_PitchVariability,
        eParamVIPVFX_QuiverDepth,
        eParamVIPVFX_ContourDepth,
        eParamVIPVoiceFocus_Enable,
        eParamVIPVoiceFocusWedgeAngle,
        eParamVIPMicSVM_Enable,
        eParamVIPMicSVM_Strength,
        /**
         * Ordinal 15, followed by the eight gains at ordinals 16 to 23, which ParamInformation
         * treats as gains.
         */
        eParamVIPMicEQ_Enable,
        eParamVIPMicEQ_Gain0,
        eParamVIPMicEQ_Gain1,
        eParamVIPMicEQ_Gain2,
        eParamVIPMicEQ_Gain3,
        eParamVIPMicEQ_Gain4,
        eParamVIPMicEQ_Gain5,
        eParamVIPMicEQ_Gain6,
        eParamVIPMicEQ_Gain7,
        /**
         * These two give no parameter info.
         */
        eParamVIP_Invalid,
        eParamVIP_Last,
}
