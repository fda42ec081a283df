/*
 * Static numeric helpers: gain/decibel conversion, int clamping, min/max and the peak absolute
 * value over float buffers.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

public class Utils {
	
	/**
	 * Gain 2 gives about 6.02 dB; gain 0 gives negative infinity.
	 */
	static float GainToDb(float kGain) {
		return 20.0f * (float)Math.log10(kGain);
	}
	
	static float DbTogain(float kDb) {
		return (float)Math.pow(10, kDb / 20.0f);
	}
	
	/**
	 * Going by the code, `lower` is the ceiling and `upper` the floor: Clip(15, 0, 10) gives
	 * Max(Min(15, 10), 0) = 10.
	 */
	static int Clip(int n, int upper, int lower)
	{
	    return Max(Min(n, lower), upper);
	}
	
	static float Peak(float[] pData, int nSize)
	{
		// Starting at 0 makes an nSize of 0 return 0.
		float fPeak = 0;
		int i = 0;

	    for(; i<nSize; ++i)
	        fPeak = Max(Math.abs(pData[i]), fPeak);

	    return fPeak;
	}

	static float Peak(float[] pData, int offset, int nSize)
	{
		float fPeak = 0;
		int i = 0;

	    for(; i<nSize; ++i)
	        fPeak = Max(Math.abs(pData[offset + i]), fPeak);

	    return fPeak;
	}

	static float Max(float n1, float n2)
	{
	    return (n1 > n2 ? n1 : n2);
	}

	static int Max(int n1, int n2)
	{
	    return (n1 > n2 ? n1 : n2);
	}

	static float Min(float n1, float n2)
	{
	    return (n1 < n2 ? n1 : n2);
	}

	static int Min(int n1, int n2)
	{
	    return (n1 < n2 ? n1 : n2);
	}
}
