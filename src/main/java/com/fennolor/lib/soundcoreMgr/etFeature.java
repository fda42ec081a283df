/*
 * Features the manager handles. Ordinals follow declaration order, so eFeature_Effects_Crystalizer
 * is 0.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * eFeature_Last stays last: the manager rejects any feature ordered after it.
 */
public enum etFeature {
        eFeature_Effects_Crystalizer,
        eFeature_Effects_CMSS3D,
        eFeature_Effects_DialogPlus,
        eFeature_Effects_SmartVolume,
        eFeature_Effects_XBass,
        eFeature_Effects_BassManagement,
        eFeature_Effects_GraphicEQ,
        eFeature_Effects_LineNoiseReduction,
        eFeature_Effects_MicSmartVolume,
        eFeature_Effects_NoiseReduction,
        eFeature_Effects_VoiceFocus,
        eFeature_Effects_VoiceFX,
        eFeature_Effects_AEC,
        eFeature_Effects_DualMicEndFiring,
        eFeature_Effects_MicEQ,
        eFeature_DolbyDigital,
        eFeature_DynamicRangeCompression,
        eFeature_Calibrator,
        eFeature_SweepTone,
        eFeature_MasterControl,
        eFeature_RoomCalibration,
        /**
         * eFeature_Invalid is ordered before eFeature_Last, so the check against eFeature_Last
         * does not reject it.
         */
        eFeature_Invalid,
        eFeature_Last,
}
