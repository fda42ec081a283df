/*
 * Three arrays of equal length numParam, whose entries start as null and 0.0 until the caller
 * fills them.
 */
package com.fennolor.lib.soundcoreMgr;

public class stParamDDD
{
	public int numParam;
	public etFeature []		feature;
	public etParamDDD []	param;
	public float []			value;

	public stParamDDD(int _numParam)
	{
		numParam	= _numParam;
		feature		= new etFeature[numParam];
		param		= new etParamDDD[numParam];
		value		= new float[numParam];
	}
}
