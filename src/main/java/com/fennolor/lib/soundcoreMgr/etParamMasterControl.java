/*
 * The constants keep declaration order, so eParamMasterVolume has ordinal 1.
 */
package com.fennolor.lib.soundcoreMgr;

public enum etParamMasterControl {
        eParamDummy,
        eParamMasterVolume,
        eParamDummy02,
        eParamDummy03,
        eParamOutputSpeakerConfig,
        eParam_Invalid,
        eParam_Last,
}
