package com.fennolor.lib.soundcoreMgr;

/**
 * Parameters of module 151 (Dolby decoder and dynamic range). The ordinal is the parameter id sent
 * to the device.
 */
public enum etParamDDD {
        eParamDDDDecoder_Enable,
        eParamDDDPrologic_Enable,
        eParamDDDOutput_Config,
        eParamDDDLFE_Enable,
        eParamDDDDual_Mono_Mode,
        eParamDDDSteroe_DownMix_Mode,
        eParamDDDDynamicRange,
        eParamDDDDynamicRange_Scale_Hi,
        eParamDDDDynamicRange_Scale_Lo,
        eParam_Invalid,
        eParam_Last,
}
