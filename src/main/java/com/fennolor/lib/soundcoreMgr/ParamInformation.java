/*
 * Gives the range, step and default for a parameter. Ordinal ranges pick out gains, the smart
 * volume mode gets a fixed range, and all other parameters are classed by the suffix of their
 * name.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Range, step and default of each parameter: switches 0/1, the smart volume mode one of the three
 * modes, gains in dB, frequencies in Hz, and levels from 0 to 1.
 */
final class ParamInformation {

	private ParamInformation() {
	}

	static stParamInfo getParamInfo(etContext context, etFeature feature, etParam param) {
		// eParam_Invalid and eParam_Last give null.
		if (param.compareTo(etParam.eParam_Invalid) >= 0)
			return null;
		if (param == etParam.eParamSmartVolume_Mode)
			return new stParamInfo(stParamInfo.THX_DynamX_SVM_MODE_NORMAL,
					stParamInfo.THX_DynamX_SVM_MODE_NIGHT, 1, stParamInfo.THX_DynamX_SVM_MODE_NORMAL);
		// This covers every ordinal from the preamp gain through band 9 gain.
		if (param.compareTo(etParam.eParamEQ_Preamp_Gain) >= 0
				&& param.compareTo(etParam.eParamEQ_Band9_Gain) <= 0)
			return gain();
		return byName(param.name());
	}

	static stParamInfo getParamInfoVIP(etContext context, etFeature feature, etParamVIP param) {
		if (param.compareTo(etParamVIP.eParamVIP_Invalid) >= 0)
			return null;
		// Gain0 through Gain7 come next, because Invalid and Last were already refused.
		if (param.compareTo(etParamVIP.eParamVIPMicEQ_Gain0) >= 0)
			return gain();
		return byName(param.name());
	}

	private static stParamInfo gain() {
		return new stParamInfo(-12.0f, 12.0f, 0.5f, 0.0f);
	}

	private static stParamInfo byName(String name) {
		// For example, eParamXBass_Freq_Hz gives 20 to 250 Hz in steps of 10, default 80, while
		// eParamXBass_Strength gives 0 to 1 in steps of 0.01.
		if (name.endsWith("_Enable") || name.contains("SpeakerSize") || name.endsWith("_Boost"))
			return new stParamInfo(0.0f, 1.0f, 1.0f, 0.0f);
		if (name.endsWith("_Hz"))
			return new stParamInfo(20.0f, 250.0f, 10.0f, 80.0f);
		return new stParamInfo(0.0f, 1.0f, 0.01f, 0.5f);
	}
}
