/*
 * Builds absolute paths for the calibration engine's output files and creates the folders they go
 * in. Every public XxxFilename method passes a type constant, a channel and an extension constant
 * to getPath, which hands them to buildPath. buildPath joins a root (external storage or the app
 * cache dir), the configurable sFileFolder, a per-pass subfolder from Path(), a base name, a
 * channel tag and an extension. The static fields sUseExternalFolder and sFileFolder are shared by
 * createFolders and buildPath, so changing them between the two makes returned paths point at
 * folders that were never created.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Filename {
    private static final String SWEEP_DIR = "sweep";
    private static final String VERIFY_DIR = "verify";
	private static String sFileFolder = "RoomCalibration/Default";
	private static boolean sUseExternalFolder = false;
	
	/**
	 * Each type constant is an index into mFilename, so the values must stay contiguous from 0 and
	 * in the same order as that array.
	 */
	public final static int
		eTypekSweep = 0,
		eTypekRaw = 1,
		eTypekIntermediate = 2,
		eTypekCorrection = 3,
		eTypekSimulatedResponse = 4,
		eTypekMicrophone = 5,
		eTypekMicSweep = 6,
		eTypekSignatureSound = 7,
		eTypekCoefReal = 8,
		eTypekCoefImag = 9,
		eTypekVerifySweep = 10,
		eTypekVerifyRaw = 11,
		eTypekCoefComp = 12,
		eTypekSweepFloat = 13,
		eTypekSweepFloatNormalize = 14,
		eTypekSweepAnalyse = 15,
		eTypekSweepNormalize = 16,
		eTypekDataCoefComp = 17,
		eTypekRawPreMic = 18,
		eTypekPreAutoSmoothCorrection= 19;
	
	/**
	 * Indexed by the eTypek constants; a new type needs its base name appended here at the
	 * position equal to its constant, or buildPath returns the wrong name or throws
	 * ArrayIndexOutOfBoundsException.
	 */
	final static String[] mFilename = {
		"sweep",
		"raw",
		"intermediate",
		"correction",
		"simulated_response",
		"microphone",
		"micsweep",
		"signature",
		"coef_re",
		"coef_im",
		"vsweep",
		"verify",
		"coef_comp",
		"sweepFloat",
		"sweepFloatNormalize",
		"sweepAnalyse",
		"sweepNormalize",
		"datacoef_comp",
		"premic",
		"preautosmooth_correction"
	};
	/**
	 * Indexed by the eExtk constants below, e.g. eExtkWav = 3 selects ".wav".
	 */
	final static String[] ext = {
		".frd",
		".m",
		".txt",
		".wav",
        ".bin"
	};
	/**
	 * Indexed directly by the channel argument, so per-channel types accept only ch 0 ("_l") or 1
	 * ("_r"); any other value throws ArrayIndexOutOfBoundsException.
	 */
	final static String[] tag = {
		"_l",
		"_r"
	};
	
	public final static int
		eExtkFRD = 0,
		eExtkMatlab = 1,
		eExtkTxt = 2,
		eExtkWav = 3,
		eExtkBin = 4;
	
	/**
	 * Overwritten by createFolders with the number of sweepN folders it creates; starts at 1.
	 */
	public static int mMaxSweep = 1;

	private Filename() {}

	public static void setUseExternalFolder(boolean bEnable) {
		sUseExternalFolder = bEnable;
	}
	
	public static void setOutputFolder(String sFolder) {
		sFileFolder = sFolder;
	}	
	
	/**
	 * Defaults to channel 0 and .frd; used only for shared types, where buildPath drops the
	 * channel tag anyway.
	 */
	private static String getPath(Context context, int kType) {
		return getPath(context, kType, 0, eExtkFRD);
	}
	
	/**
	 * Creates root/sFileFolder/verify plus sweep0 .. sweep(iMaxSweep-1), matching the folders
	 * Path() can select for sweep indexes 0 .. iMaxSweep. mkdirs also creates missing parents, and
	 * its result is not checked. An iMaxSweep of 0 creates only the verify folder; a negative
	 * value throws NegativeArraySizeException.
	 */
	public static void createFolders(Context context, int iMaxSweep) {

		mMaxSweep = iMaxSweep;
		File[] sweepFiles = new File[mMaxSweep];
		File verifyFile;

		// The root chosen here must be the same one buildPath() uses. Call setUseExternalFolder and
		// setOutputFolder before this method.
		if(sUseExternalFolder) {
			
			verifyFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + sFileFolder + "/" + VERIFY_DIR);
			
			for(int i = 0; i < mMaxSweep; ++i) {
				sweepFiles[i] = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + sFileFolder + "/" + SWEEP_DIR + i);
			}
			
		} else {
			
			verifyFile = new File(context.getCacheDir().getAbsolutePath() + "/" + sFileFolder + "/" + VERIFY_DIR);
			
			for(int i = 0; i < mMaxSweep; ++i) {
				sweepFiles[i] = new File(context.getCacheDir().getAbsolutePath() + "/" + sFileFolder + "/" + SWEEP_DIR + i);
			}
			
		}
		
		verifyFile.mkdirs();
		
		for(int i = 0; i < mMaxSweep; ++i) {
			sweepFiles[i].mkdirs();
		}
		
	}
	
	
	private static String getPath(final Context context, int kType, int ch, int ext) {
		
		return buildPath(context, kType, ch, ext);
	}
	
	// Sweep index 0 is the verification pass; others map to sweep folders starting at 0
	private static final String Path() {
		// Example: index 3 gives "sweep2", index 1 gives "sweep0", index 0 gives "verify".
		final int i = CGlobalSweepIndex.instance().getIndex();
		return i != 0 ? (SWEEP_DIR + (i - 1)) : VERIFY_DIR;
	}

	public static String SweepFilename(final Context context, final int ch) {
		return getPath(context, eTypekSweep, ch, eExtkWav);
	}

	public static String RawFilename(final Context context, final int ch) {
		return RawFilename(context, ch, eExtkFRD);
	}
	
	public static String RawFilename(final Context context, final int ch, final int ext) {
		return getPath(context, eTypekRaw, ch, ext);
	}
	
	public static String IntermediateFilename(final Context context, final int ch) {
		return IntermediateFilename(context, ch, eExtkFRD);
	}
	
	public static String IntermediateFilename(final Context context, final int ch, final int ext) {
		return getPath(context, eTypekIntermediate, ch, ext);
	}
	
	public static String CorrectionFilename(final Context context, final int ch) {
		return CorrectionFilename(context, ch, eExtkFRD);
	}
	
	public static String CorrectionFilename(final Context context, final int ch, final int ext) {
		return getPath(context, eTypekCorrection, ch, ext);
	}
	
	public static String SimulatedResponseFilename(final Context context, final int ch) {
		return SimulatedResponseFilename(context, ch, eExtkFRD);
	}
	
	public static String SimulatedResponseFilename(final Context context, final int ch, final int ext) {
		return getPath(context, eTypekSimulatedResponse, ch, ext);
	}
	
	public static String MicrophoneFilename(final Context context) {
		return getPath(context, eTypekMicrophone);
	}
	
	public static String MicSweepFilename(final Context context) {
		// Channel 0 only fills the parameter; mic sweep is a shared type, so no tag is added.
		return getPath(context, eTypekMicSweep, 0, eExtkWav);
	}
	
	public static String SignatureSoundFilename(final Context context) {
		return getPath(context, eTypekSignatureSound);
	}
	
	public static String CoefRealFilename(final Context context, final int ch) {
		return getPath(context, eTypekCoefReal, ch, eExtkTxt);
	}
	
	public static String CoefImagFilename(final Context context, final int ch) {
		return getPath(context, eTypekCoefImag, ch, eExtkTxt);
	}
	
	public static String VRawFilename(final Context context, final int ch) {
		return VRawFilename(context, ch, eExtkFRD);
	}
	
	public static String VRawFilename(final Context context, final int ch, final int ext) {
		return getPath(context, eTypekVerifyRaw, ch, ext);
	}
	
	public static String VSweepFilename(final Context context, final int ch) {
		return getPath(context, eTypekVerifySweep, ch, eExtkWav);
	}
	
	public static String CoefCompressedFilename(final Context context, final int ch) {
		return getPath(context, eTypekCoefComp, ch, eExtkTxt);
	}
	
	public static String SweepFloatFilename(final Context context, final int ch) {
		return getPath(context, eTypekSweepFloat, ch, eExtkTxt);
	}
	
	public static String SweepFloatNormalizeFilename(final Context context, final int ch) {
		return getPath(context, eTypekSweepFloatNormalize, ch, eExtkTxt);
	}
	
	public static String SweepAnalyseFilename(final Context context, final int ch) {
		return getPath(context, eTypekSweepAnalyse, ch, eExtkFRD);
	}
	
	public static String SweepNormalizeFilename(final Context context, final int ch) {
		return getPath(context, eTypekSweepNormalize, ch, eExtkFRD);
	}
	
	public static String DataCoefCompressedFilename(final Context context, final int ch) {
		return getPath(context, eTypekDataCoefComp, ch, eExtkTxt);
	}

    /**
     * Same base name and channel tag as DataCoefCompressedFilename; only the extension differs
     * (.bin instead of .txt).
     */
    public static String DataCoefCompressedBinFilename(final Context context, final int ch) {
        return getPath(context, eTypekDataCoefComp, ch, eExtkBin);
    }
	
	public static String RawPreMicFilename(final Context context, final int ch) {
		return getPath(context, eTypekRawPreMic, ch, eExtkFRD);
	}
	
	
	public static String PreAutoSmoothCorrectionFilename(final Context context, final int ch) {
		return PreAutoSmoothCorrectionFilename(context, ch, eExtkFRD);
	}
	
	public static String PreAutoSmoothCorrectionFilename(final Context context, final int ch, final int ext) {
		return getPath(context, eTypekPreAutoSmoothCorrection, ch, ext);
	}
	
	/**
	 * The subfolder is read from the global sweep index at call time, so the same call returns
	 * different paths for different passes.
	 */
	private static final String buildPath(final Context context, int kType, int ch, int kExt) {
		// Microphone, mic sweep and signature files are shared by both channels
		boolean one4All = false;
		switch(kType) {
		case eTypekMicrophone:
		case eTypekMicSweep:
		case eTypekSignatureSound:
			one4All = true;
			break;
		}//switch
		
		// Example: internal storage, default folder, sweep index 0, CorrectionFilename(ctx, 1)
		// gives <cacheDir>/RoomCalibration/Default/verify/correction_r.frd, while
		// MicrophoneFilename gives .../verify/microphone.frd.
		if(sUseExternalFolder) {
			return joinPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + sFileFolder + "/" + 
			Path() + "/", mFilename[kType], one4All ? "" : tag[ch], ext[kExt]);
		} else {
			return joinPath(context.getCacheDir().getAbsolutePath() + "/" + sFileFolder + "/" + 
					Path() + "/", mFilename[kType], one4All ? "" : tag[ch], ext[kExt]);
		}
	}
	
	private static String joinPath(String somePath, String sType, String sChannel, 
			String sExt) {
		return(somePath + sType + sChannel + sExt);
	}
	
    public static void Remove(String SoundResFile) {
    }

}
