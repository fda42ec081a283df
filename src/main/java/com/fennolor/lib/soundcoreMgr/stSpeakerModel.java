package com.fennolor.lib.soundcoreMgr;

/**
 * One entry of the app's speaker model list; the index is the model id of command 42.
 */
public class stSpeakerModel {

	private short m_index;
	private String m_name;

	stSpeakerModel(short _index, String _name)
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
