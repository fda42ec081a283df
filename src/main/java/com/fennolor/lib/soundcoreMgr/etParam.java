package com.fennolor.lib.soundcoreMgr;

/**
 * Parameters of module 150. The ordinal is the parameter id sent to the device, so inserting an
 * entry shifts every later id. The graphic EQ entries stay contiguous from EQ_Enable to
 * EQ_Band9_Gain, as do the calibrator entries.
 */
public enum etParam {
        eParamCMSS3D_Enable,
        eParamCMSS3D_Immersionlevel,
        eParamCrystalizer_Enable,
        eParamCrystalizer_Level,
        eParamDialogPlus_Enable,
        eParamDialogPlus_Strength,
        eParamSmartVolume_Enable,
        eParamSmartVolume_Mode,
        eParamSmartVolume_Strength,
        eParamXBass_Enable,
        eParamXBass_Freq_Hz,
        eParamXBass_Strength,
        eParamBassMgt_Enable,
        eParamBassMgt_Freq_Hz,
        eParamBassMgt_SpeakerSizeFCLFE,
        eParamBassMgt_SpeakerSizeFLFR,
        eParamBassMgt_SpeakerSizeRLRR,
        eParamBassMgt_SpeakerSizeSLSR,
        eParamSubwoofer_Boost,
        eParamEQ_Enable,
        eParamEQ_Preamp_Gain,
        eParamEQ_Band0_Gain,
        eParamEQ_Band1_Gain,
        eParamEQ_Band2_Gain,
        eParamEQ_Band3_Gain,
        eParamEQ_Band4_Gain,
        eParamEQ_Band5_Gain,
        eParamEQ_Band6_Gain,
        eParamEQ_Band7_Gain,
        eParamEQ_Band8_Gain,
        eParamEQ_Band9_Gain,
        eParamCalibrator_CenterEQEnable,
        eParamCalibrator_ChannelDelaySideRight,
        eParam_Invalid,
        eParam_Last,
}
