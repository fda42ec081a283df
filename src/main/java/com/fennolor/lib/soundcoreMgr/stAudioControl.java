package com.fennolor.lib.soundcoreMgr;

/**
 * Capability record for one audio control. The constructors and setAudioLevelRange are
 * package-private, so only this package fills it in; everyone else gets read-only getters.
 */
public class stAudioControl{

	/**
	 * m_type is a raw byte that takes whatever the constructor is given, so it is not limited to
	 * these codes.
	 */
	public static final byte AUDIO_CONTROL_TYPE_UNDEFINED 	   = 0x00;				               ///<! Undefined Audio Type
	public static final byte AUDIO_CONTROL_TYPE_SPEAKER        = 0x01;				               ///<! Audio Type = Speaker
	public static final byte AUDIO_CONTROL_TYPE_HEADPHONE	   = 0x02;				               ///<! Audio Type = Headphone 
	public static final byte AUDIO_CONTROL_TYPE_MIC   		   = 0x03;				               ///<! Audio Type = Mic
	public static final byte AUDIO_CONTROL_TYPE_LINE		   = 0x04;				               ///<! Audio Type = Line
	public static final byte AUDIO_CONTROL_TYPE_WUH			   = 0x05;				               ///<! Audio Type = WUH
	public static final byte AUDIO_CONTROL_TYPE_USB            = 0x06;	                           ///<! Audio Type = USB 
	public static final byte AUDIO_CONTROL_TYPE_BLUETOOTH      = 0x07;				               ///<! Audio Type = Bluetooth
	public static final byte AUDIO_CONTROL_TYPE_ROOM_CALIBRATION = 0x08;	                       ///<! Audio Type = Room Calibration
	public static final byte AUDIO_CONTROL_TYPE_SPDIF 		 = 0x09;				  			   ///<! Audio Type = SPDIF
	public static final byte AUDIO_CONTROL_TYPE_AUX	  		 = 0x0A;				               ///<! Audio Type = AUX
	public static final byte AUDIO_CONTROL_TYPE_SMART_DEVICE = 0x0B;                               ///<! Audio Type = smart device input
	public static final byte AUDIO_CONTROL_TYPE_EXTMIC  	 = 0x0C;				               ///<! Audio Type = External Mic

	private byte m_type       = AUDIO_CONTROL_TYPE_UNDEFINED;   ///<! Audio Control Type
	private boolean m_hasVolume  = false;                       ///<! Support Volume
	private boolean m_hasMute    = false;                       ///<! Support Mute
	private boolean m_isSource   = false;                       ///<! Support source
	private boolean m_isRecording = false;                      ///<! Support recording
	/**
	 * Tells how to read the level range below: in dB when true, on a linear scale when false.
	 */
	private boolean m_isDBLevel   = false;                      ///<! Level in dB, otherwise linear scale
	private boolean m_hasCustomName = false;                    ///<! Support Custom name
	private byte m_numChannels = 0;                             ///<! Support Number of channels
	private String m_customName = null;                          ///<! Support custom name string 

	private short m_maxLevel = 0;    ///<! Audio Control max level
	private short m_minLevel = 0;    ///<! Audio Control min level
	private short m_stepSize = 0;    ///<! Audio Control step size

	/**
	 * This form leaves m_numChannels at 0. Use the other constructor when the channel count is
	 * known.
	 */
	stAudioControl(byte _type, boolean _hasVolume, boolean _hasMute, boolean _isSource, boolean _isRecording, boolean _hasCustomName, boolean _isDBLevel)
	{
		m_type          = _type;
		m_hasVolume     = _hasVolume;
		m_hasMute       = _hasMute;
		m_isSource      = _isSource;
		m_isRecording   = _isRecording;
		m_hasCustomName = _hasCustomName;
		m_isDBLevel     = _isDBLevel;
	}

	/**
	 * Same as the constructor above, but also records the channel count.
	 */
	stAudioControl(byte _type, boolean _hasVolume, boolean _hasMute, boolean _isSource, boolean _isRecording, boolean _hasCustomName, boolean _isDBLevel, byte _numChannels)
	{
		m_type          = _type;
		m_hasVolume     = _hasVolume;
		m_hasMute       = _hasMute;
		m_isSource      = _isSource;
		m_isRecording   = _isRecording;
		m_hasCustomName = _hasCustomName;
		m_isDBLevel     = _isDBLevel;
		m_numChannels   = _numChannels;
	}
	
	/**
	 * Until this is called, max, min and step all stay 0. Note the order: max comes before min.
	 * Values are stored as given, with no check that max >= min or that step > 0.
	 */
	void setAudioLevelRange(short _maxLevel, short _minLevel, short _stepSize)
	{
		m_maxLevel = _maxLevel;
		m_minLevel = _minLevel;
		m_stepSize = _stepSize;	
	}

	public byte getNumChannels() {
		return m_numChannels;
	}

	public byte getType() {
		return m_type;
	}

	public boolean hasVolume() {
		return m_hasVolume;
	}

	public boolean hasMute() {
		return m_hasMute;
	}

	public boolean isSource() {
		return m_isSource;
	}

	public boolean isRecording() {
		return m_isRecording;
	}

	public boolean isDBLevel() {
		return m_isDBLevel;
	}

	public boolean hasCustomName() {
		return m_hasCustomName;
	}

	public String getCustomName() {
		return m_customName;
	}	

	public short getMaxLevel() {
		return m_maxLevel;
	}


	public short getMinLevel() {
		return m_minLevel;
	}	

	public short getStepSize() {
		return m_stepSize;
	}	
}
