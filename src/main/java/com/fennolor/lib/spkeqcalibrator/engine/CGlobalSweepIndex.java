package com.fennolor.lib.spkeqcalibrator.engine;

/**
 * The pass that calibration files belong to, one for the whole process: 0 is the verification
 * pass, n the n-th sweep (Filename puts its files in the folder sweep(n-1)).
 */
public class CGlobalSweepIndex {
	private static final CGlobalSweepIndex sInstance = new CGlobalSweepIndex();
	private int mIndex = 0;

	private CGlobalSweepIndex() {}

	public static CGlobalSweepIndex instance() {
		return sInstance;
	}

	public int getIndex() {
		return mIndex;
	}
}
