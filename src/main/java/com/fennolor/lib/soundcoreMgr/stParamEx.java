/*
 * Three arrays of equal length numParam, whose entries start as null and 0.0 until the caller
 * fills them.
 */
package com.fennolor.lib.soundcoreMgr;

public class stParamEx
{
	public int numParam;
	public etFeature []		feature;
	public etParam []	    param;
	public float []			value;

	public stParamEx(int _numParam)
	{
		numParam	= _numParam;
		feature		= new etFeature[numParam];
		param		= new etParam[numParam];
		value		= new float[numParam];
	}
}
