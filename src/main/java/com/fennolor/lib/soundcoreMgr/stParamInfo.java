package com.fennolor.lib.soundcoreMgr;

public class stParamInfo {
	
	/**
	 * These mode values are plain ints and are not tied to the fields below.
	 */
	public static final int THX_DynamX_SVM_MODE_NORMAL = 0;
	public static final int THX_DynamX_SVM_MODE_LOUD = 1;
	public static final int THX_DynamX_SVM_MODE_NIGHT = 2;

	public float minVal;			// Minimum parameter value.
	public float maxVal;			// Maximum parameter value.
	public float stepSize;			// Parameter step size.
	public float defaultVal;        // Parameter default value.
	
	/**
	 * Argument order is min, max, step, default. Nothing checks that the default lies inside the
	 * range.
	 */
	stParamInfo(float _minVal, float _maxVal, float _stepSize, float _defaultVal)
	{
		minVal = _minVal;
		maxVal = _maxVal;
		stepSize = _stepSize;
		defaultVal = _defaultVal;
	}
}
