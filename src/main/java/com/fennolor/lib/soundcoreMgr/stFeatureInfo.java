/*
 * Holds a feature's description and version as char arrays copied from the given strings.
 */
package com.fennolor.lib.soundcoreMgr;

public class stFeatureInfo {

	/** Feature description. */
	public char szDescription [];
	/** Feature version. */
	public char szVersion [];
	
	stFeatureInfo(String _description, String _version)
	{
		szDescription = _description.toCharArray();
		szVersion = _version.toCharArray();
	}
}
