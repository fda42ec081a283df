package com.fennolor.lib.soundcoreMgr;

/**
 * Room calibration setup of the device (command 50). Function bit 0 tells that coefficients can be
 * read back, bit 1 that presets carry names.
 */
public class stRoomCalibrationInfo {

	private byte m_numChannels;
	private byte m_numSubwoofers;
	private boolean m_supportGetCoefficient;
	private boolean m_supportPresetName;

	stRoomCalibrationInfo(byte _bounds, byte _type, byte _numChannels, byte _numSubwoofers,
			byte _sweepType, boolean _supportGetCoefficient, boolean _supportPresetName)
	{
		m_numChannels = _numChannels;
		m_numSubwoofers = _numSubwoofers;
		m_supportGetCoefficient = _supportGetCoefficient;
		m_supportPresetName = _supportPresetName;
	}

	public byte getNumChannels() {
		return m_numChannels;
	}

	public byte getNumSubwoofers() {
		return m_numSubwoofers;
	}

	public boolean supportGetCoefficient() {
		return m_supportGetCoefficient;
	}

	public boolean supportPresetName() {
		return m_supportPresetName;
	}
}
