package com.fennolor.lib.soundcoreMgr;

/**
 * Parameters of module 143; eParamSpkEq_Enable has id 0.
 */
public enum etParamRoomCalibration {
        eParamSpkEq_Enable,
        eParam_Invalid,
        eParam_Last,
}
