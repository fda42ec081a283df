package com.fennolor.lib.soundcoreMgr;

/**
 * One speaker preset the device supports; the index is the preset index of command 43.
 */
public class stSpeakerPreset {

	private short m_index;
	private String m_name;

	stSpeakerPreset(short _index, String _name)
	{
		m_index = _index;
		m_name = _name;
	}

	public short getIndex() {
		return m_index;
	}

	public String getName() {
		return m_name;
	}
}
