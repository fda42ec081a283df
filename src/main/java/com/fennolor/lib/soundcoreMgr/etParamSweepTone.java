package com.fennolor.lib.soundcoreMgr;

/**
 * Parameters of module 73; eParamSweepTone_Duration has id 1.
 */
public enum etParamSweepTone {
        eParamSweepTone_Undefined,
        eParamSweepTone_Duration,
        eParam_Last,
}
