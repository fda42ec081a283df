/*
 * Holds one audio profile's flags, type, subtype and parameter count. All of these are fixed at
 * construction except the default flag, which package code can change with setIsDefault. The byte
 * constants name the type and subtype codes that getType and getSubType return.
 */
package com.fennolor.lib.soundcoreMgr;

public class stProfileInfo {
    
    /**
     * The specific playback codes run from 0x00 to 0x03, while the record codes below are 0x40 and
     * 0x41, so those two sets do not overlap.
     */
    public static final byte PROFILE_TYPE_PLAYBACK_UNDEFINED = 0x00;
    public static final byte PROFILE_TYPE_PLAYBACK_MOVIE = 0x01;
    public static final byte PROFILE_TYPE_PLAYBACK_MUSIC = 0x02;
    public static final byte PROFILE_TYPE_PLAYBACK_GAMING = 0x03;
    public static final byte PROFILE_TYPE_PLAYBACK = 0x00;
    
    public static final byte PROFILE_TYPE_RECORD_UNDEFINED = 0x40;
    public static final byte PROFILE_TYPE_RECORD_COMMUNICATION = 0x41;
    public static final byte PROFILE_TYPE_RECORD = 0x01;

    /**
     * Subtype codes repeat across groups: 0x01 means warm sound for music but dynamic boost for
     * movies, so a subtype only has meaning together with the profile type.
     */
    public static final byte PROFILE_SUBTYPE_MUSIC_UNDEFINED = 0x00;
    public static final byte PROFILE_SUBTYPE_MUSIC_WARM_SOUND = 0x01;
    public static final byte PROFILE_SUBTYPE_MUSIC_VOCAL_PURITY = 0x02;
    public static final byte PROFILE_SUBTYPE_MUSIC_SBX_DEFAULT = 0x03;
    public static final byte PROFILE_SUBTYPE_MUSIC_SMART_VOLUME = 0x04;

    public static final byte PROFILE_SUBTYPE_MOVIE_UNDEFINED = 0x00;
    public static final byte PROFILE_SUBTYPE_MOVIE_DYNAMIC_BOOST = 0x01;
    public static final byte PROFILE_SUBTYPE_MOVIE_NIGHT_MODE = 0x02;
    public static final byte PROFILE_SUBTYPE_MOVIE_LOUD_MODE = 0x03;
    public static final byte PROFILE_SUBTYPE_MOVIE_CLEAR_DIALOG = 0x04;

    public static final byte PROFILE_SUBTYPE_GAMING_UNDEFINED = 0x00;
    public static final byte PROFILE_SUBTYPE_GAMING_POSITIONAL_AUDIO = 0x01;
    public static final byte PROFILE_SUBTYPE_GAMING_CINEMATIC_ACTION = 0x02;
    public static final byte PROFILE_SUBTYPE_GAMING_STADIUM_SURROUND = 0x03;
    public static final byte PROFILE_SUBTYPE_GAMING_CLEAR_COMMS = 0x04;

    public static final byte PROFILE_SUBTYPE_COMMUNICATION_UNDEFINED = 0x00;
    public static final byte PROFILE_SUBTYPE_COMMUNICATION_VOICE_CALL = 0x01;
    public static final byte PROFILE_SUBTYPE_COMMUNICATION_VOICE_FOCUS = 0x02;
    public static final byte PROFILE_SUBTYPE_COMMUNICATION_VOICE_RECOGNITION = 0x03;
    public static final byte PROFILE_SUBTYPE_COMMUNICATION_VOICE_FX = 0x04;

    /**
     * This group numbers every named subtype uniquely from 0x01 to 0x0C, unlike the per-type
     * groups above.
     */
    public static final byte PROFILE_SUBTYPE_UNDEFINED_UNDEFINED = 0x00;
    public static final byte PROFILE_SUBTYPE_UNDEFINED_SBX_DEFAULT = 0x01;
    public static final byte PROFILE_SUBTYPE_UNDEFINED_VOCAL_PURITY = 0x02;
    public static final byte PROFILE_SUBTYPE_UNDEFINED_WARM_SOUND = 0x03;
    public static final byte PROFILE_SUBTYPE_UNDEFINED_SMART_VOLUME = 0x04;
    public static final byte PROFILE_SUBTYPE_UNDEFINED_DYNAMIC_BOOST = 0x05;
    public static final byte PROFILE_SUBTYPE_UNDEFINED_NIGHT_MODE = 0x06;
    public static final byte PROFILE_SUBTYPE_UNDEFINED_LOUD_MODE = 0x07;
    public static final byte PROFILE_SUBTYPE_UNDEFINED_CLEAR_DIALOG = 0x08;
    public static final byte PROFILE_SUBTYPE_UNDEFINED_STADIUM_SURROUND = 0x09;
    public static final byte PROFILE_SUBTYPE_UNDEFINED_CLEAR_COMMS = 0x0A;
    public static final byte PROFILE_SUBTYPE_UNDEFINED_POSITIONAL_AUDIO = 0x0B;
    public static final byte PROFILE_SUBTYPE_UNDEFINED_CINEMATIC_ACTION = 0x0C;

    /**
     * Only this flag has a setter; the other fields keep their constructor values for the life of
     * the object.
     */
    private boolean m_isDefault   = false;           ///<! Set as default profile
    private boolean m_isAutoSave  = false;           ///<! Auto save changes
    private boolean m_isUpdatable = false;           ///<! Updatable
    private boolean m_isCustomizable = false;        ///<! Customizable

    private byte m_type      = 0;                ///<! Profile type
    private byte m_subType   = 0;                ///<! Profile subtype
    /**
     * Stored as a signed byte, so a count above 127 reads back as negative from getNumParams.
     */
    private byte m_numParams = 0;                ///<! Number of parameters

	/**
	 * Copies every argument as given; type and subType are not checked against the constants
	 * above.
	 */
	stProfileInfo(boolean _isDefault, boolean _isAutoSave, boolean _isUpdatable, boolean _isCustomizable, byte _type, byte _subType, byte _numParams)
	{
		m_isDefault     = _isDefault;
		m_isAutoSave    = _isAutoSave;
		m_isUpdatable   = _isUpdatable;
		m_isCustomizable = _isCustomizable;
		m_type          = _type;                ///<! Profile type
		m_subType       = _subType;             ///<! Profile subtype
		m_numParams     = _numParams;           ///<! Number of parameters
	}
    
    /**
     * Lets package code change the default flag after construction; nothing in this class clears
     * the flag on other profiles.
     */
    void setIsDefault(boolean _isDefault){
        m_isDefault     = _isDefault;        
    }

	public boolean isDefault() {
		return m_isDefault;
	}

	public boolean isAutoSave() {
		return m_isAutoSave;
	}

	public boolean isUpdatable() {
		return m_isUpdatable;
	}

	public boolean isCustomizable() {
		return m_isCustomizable;
	}

	public byte getType() {
		return m_type;
	}

	/**
	 * Read this together with getType, since the same subtype code has a different meaning for
	 * each type.
	 */
	public byte getSubType() {
		return m_subType;
	}

	public byte getNumParams() {
		return m_numParams;
	}
}
