/*
 * Describes a battery's reported level range and which status flags it supports. Package code
 * fills it in through the two setters, and callers read it through the public getters.
 */
package com.fennolor.lib.soundcoreMgr;

public class stBatteryControl{
    public enum StatusSupport{
        LOW_BATTERY, CHARGING
    }
	/**
	 * Until setBatteryLevelRange runs, the range is 0 to 9 in steps of 1, which gives ten levels.
	 */
	private short m_maxLevel = 9;                 ///<! Battery Control max level
	private short m_minLevel = 0;                 ///<! Battery Control min level
	private short m_stepSize = 1;                 ///<! Battery Control step size

	private boolean m_hasLowBatteryStatus = false; ///<! Support low battery status otherwise unknown 
	private boolean m_hasChargingStatus = false;   ///<! Support charging status otherwise unknown

	stBatteryControl()
	{
	}
    
    /**
     * Arguments come in max, min, step order, not min first, and are stored without any check.
     */
    void setBatteryLevelRange(short _maxLevel, short _minLevel, short _stepSize){
        m_maxLevel = _maxLevel;
        m_minLevel = _minLevel;
        m_stepSize = _stepSize;    
	}
    
    /**
     * Each call sets one flag; a flag never set stays false, meaning that status is unknown.
     */
    void setStatusSupport(StatusSupport type, boolean isSupport){
        switch (type) {
            case LOW_BATTERY: m_hasLowBatteryStatus = isSupport; break;
            case CHARGING: m_hasChargingStatus = isSupport; break;
        }
    }
    
    public short batteryMaxLevel() {
		return m_maxLevel;
	}


	public short batteryMinLevel() {
		return m_minLevel;
	}	

	public short batteryStepSize() {
		return m_stepSize;
	}	
    
    public boolean hasLowBatteryStatus() {
		return m_hasLowBatteryStatus;
	}
    
    public boolean hasChargingStatus() {
		return m_hasChargingStatus;
	}

}
