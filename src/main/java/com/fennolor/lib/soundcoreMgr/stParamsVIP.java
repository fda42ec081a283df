/*
 * Three arrays of equal length numParam, whose entries start as null and 0.0 until the caller
 * fills them.
 */
package com.fennolor.lib.soundcoreMgr;

public class stParamsVIP
{
	public int numParam;
	public etFeature []		feature;
	public etParamVIP []	param;
	public float []			value;

	public stParamsVIP(int _numParam)
	{
		numParam	= _numParam;
		feature		= new etFeature[numParam];
		param		= new etParamVIP[numParam];
		value		= new float[numParam];
	}
}
