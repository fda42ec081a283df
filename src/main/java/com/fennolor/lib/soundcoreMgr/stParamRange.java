package com.fennolor.lib.soundcoreMgr;

public class stParamRange {

	public float minVal;			// Minimum parameter value.
	public float maxVal;			// Maximum parameter value.
	public float stepSize;			// Parameter step size.

	/**
	 * Argument order is min, max, step, which is the reverse of setAudioLevelRange.
	 */
	stParamRange(float _minVal, float _maxVal, float _stepSize)
	{
		minVal = _minVal;
		maxVal = _maxVal;
		stepSize = _stepSize;
	}
}
