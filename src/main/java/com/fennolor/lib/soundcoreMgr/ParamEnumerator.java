/*
 * Maps a feature and an index to one of that feature's parameters. Small features use fixed
 * arrays, where array order is index order. Graphic EQ, voice FX and mic EQ instead count ordinals
 * forward from their enable entry. Any other feature, or an index out of range, gives the invalid
 * entry.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * The parameters of each feature, in the counts the manager's GetNumParams and GetNumParams_VIP
 * report. Indexes past a feature's named parameters give the invalid entry.
 */
final class ParamEnumerator {

	/**
	 * Index 0 of each array is the feature's switch, and later entries follow in the order listed.
	 */
	private static final etParam[] CMSS3D = { etParam.eParamCMSS3D_Enable,
			etParam.eParamCMSS3D_Immersionlevel };
	private static final etParam[] CRYSTALIZER = { etParam.eParamCrystalizer_Enable,
			etParam.eParamCrystalizer_Level };
	private static final etParam[] DIALOG_PLUS = { etParam.eParamDialogPlus_Enable,
			etParam.eParamDialogPlus_Strength };
	private static final etParam[] SMART_VOLUME = { etParam.eParamSmartVolume_Enable,
			etParam.eParamSmartVolume_Mode, etParam.eParamSmartVolume_Strength };
	private static final etParam[] XBASS = { etParam.eParamXBass_Enable,
			etParam.eParamXBass_Freq_Hz, etParam.eParamXBass_Strength };
	private static final etParam[] BASS_MANAGEMENT = { etParam.eParamBassMgt_Enable,
			etParam.eParamBassMgt_Freq_Hz, etParam.eParamBassMgt_SpeakerSizeFCLFE,
			etParam.eParamBassMgt_SpeakerSizeFLFR, etParam.eParamBassMgt_SpeakerSizeRLRR,
			etParam.eParamBassMgt_SpeakerSizeSLSR };

	/**
	 * These arrays hold the voice and microphone features of etParamVIP.
	 */
	private static final etParamVIP[] NOISE_REDUCTION = { etParamVIP.eParamVIPNoiseReduction_Enable };
	private static final etParamVIP[] MIC_SMART_VOLUME = { etParamVIP.eParamVIPMicSVM_Enable,
			etParamVIP.eParamVIPMicSVM_Strength };
	private static final etParamVIP[] AEC = { etParamVIP.eParamVIPACE_Enable };
	private static final etParamVIP[] VOICE_FOCUS = { etParamVIP.eParamVIPVoiceFocus_Enable,
			etParamVIP.eParamVIPVoiceFocusWedgeAngle };

	private ParamEnumerator() {
	}

	static etParam enumParam(etContext context, etFeature feature, int i) {
		etParam[] params = null;
		switch (feature) {
		case eFeature_Effects_CMSS3D:
			params = CMSS3D;
			break;
		case eFeature_Effects_Crystalizer:
			params = CRYSTALIZER;
			break;
		case eFeature_Effects_DialogPlus:
			params = DIALOG_PLUS;
			break;
		case eFeature_Effects_SmartVolume:
			params = SMART_VOLUME;
			break;
		case eFeature_Effects_XBass:
			params = XBASS;
			break;
		case eFeature_Effects_BassManagement:
			params = BASS_MANAGEMENT;
			break;
		// For example, i = 0 gives eParamEQ_Enable and i = 11 gives the twelfth entry from it. i =
		// 12 falls through to the invalid entry.
		case eFeature_Effects_GraphicEQ:
			// EQ_Enable, EQ_Preamp_Gain and the ten bands follow each other
			if (i >= 0 && i < 12)
				return etParam.values()[etParam.eParamEQ_Enable.ordinal() + i];
			// params stays null here, so an out-of-range EQ index reaches the invalid return
			// below.
			break;
		default:
			break;
		}
		// A negative index is caught here too, so a null array or any out-of-range i gives
		// eParam_Invalid rather than an exception.
		if (params == null || i < 0 || i >= params.length)
			return etParam.eParam_Invalid;
		return params[i];
	}

	static etParamVIP enumParamVIP(etContext context, etFeature feature, int i) {
		etParamVIP[] params = null;
		switch (feature) {
		case eFeature_Effects_NoiseReduction:
			params = NOISE_REDUCTION;
			break;
		case eFeature_Effects_MicSmartVolume:
			params = MIC_SMART_VOLUME;
			break;
		case eFeature_Effects_AEC:
			params = AEC;
			break;
		case eFeature_Effects_VoiceFocus:
			params = VOICE_FOCUS;
			break;
		// VFX_Enable has ordinal 2, so i = 0 through 8 gives ordinals 2 through 10, ending at
		// eParamVIPVFX_ContourDepth.
		case eFeature_Effects_VoiceFX:
			// VFX_Enable and the eight voice parameters follow each other
			if (i >= 0 && i < 9)
				return etParamVIP.values()[etParamVIP.eParamVIPVFX_Enable.ordinal() + i];
			break;
		// MicEQ_Enable has ordinal 15, so i = 8 gives ordinal 23, eParamVIPMicEQ_Gain7.
		case eFeature_Effects_MicEQ:
			// MicEQ_Enable and the eight gains follow each other
			if (i >= 0 && i < 9)
				return etParamVIP.values()[etParamVIP.eParamVIPMicEQ_Enable.ordinal() + i];
			break;
		default:
			break;
		}
		if (params == null || i < 0 || i >= params.length)
			return etParamVIP.eParamVIP_Invalid;
		return params[i];
	}
}
