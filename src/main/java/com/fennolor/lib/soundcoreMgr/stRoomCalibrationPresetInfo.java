package com.fennolor.lib.soundcoreMgr;

/**
 * One room calibration preset of the device (command 54 table). It counts as initialized once its
 * name is known, or at once when the device has no preset names.
 */
public class stRoomCalibrationPresetInfo {

	private int m_index;
	private boolean m_isInit = false;
	private String m_name = "";

	stRoomCalibrationPresetInfo(int _index, boolean _hasErrorStatus, boolean _hasHisteresis)
	{
		m_index = _index;
	}

	public int getIndex() {
		return m_index;
	}

	void setInit(boolean _isInit) {
		m_isInit = _isInit;
	}

	public boolean isInit() {
		return m_isInit;
	}

	void setName(String _name) {
		m_name = _name;
	}

	public String getName() {
		return m_name;
	}
}
