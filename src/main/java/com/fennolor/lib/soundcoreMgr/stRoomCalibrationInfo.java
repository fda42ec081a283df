package com.fennolor.lib.soundcoreMgr;

/**
 * Room calibration setup of the device (command 50). Function bit 0 tells that coefficients can be
 * read back, bit 1 that presets carry names.
 */
public class stRoomCalibrationInfo {

	private byte m_bounds;
	private byte m_type;
	private byte m_numChannels;
	private byte m_numSubwoofers;
	private byte m_sweepType;
	private boolean m_supportGetCoefficient;
	private boolean m_supportPresetName;

	stRoomCalibrationInfo(byte _bounds, byte _type, byte _numChannels, byte _numSubwoofers,
			byte _sweepType, boolean _supportGetCoefficient, boolean _supportPresetName)
	{
		m_bounds = _bounds;
		m_type = _type;
		m_numChannels = _numChannels;
		m_numSubwoofers = _numSubwoofers;
		m_sweepType = _sweepType;
		m_supportGetCoefficient = _supportGetCoefficient;
		m_supportPresetName = _supportPresetName;
	}

	public byte getBounds() {
		return m_bounds;
	}

	public byte getType() {
		return m_type;
	}

	public byte getNumChannels() {
		return m_numChannels;
	}

	public byte getNumSubwoofers() {
		return m_numSubwoofers;
	}

	public byte getSweepType() {
		return m_sweepType;
	}

	public boolean supportGetCoefficient() {
		return m_supportGetCoefficient;
	}

	public boolean supportPresetName() {
		return m_supportPresetName;
	}
}
