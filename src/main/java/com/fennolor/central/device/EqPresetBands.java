package com.fennolor.central.device;

/**
 * A whole EQ curve in dB: the preamp and the ten bands.
 */
public class EqPresetBands {
    public int m_preamp, m_band0, m_band1, m_band2, m_band3, m_band4, m_band5, m_band6, m_band7, m_band8, m_band9;

    /**
     * values: preamp, then band 0 to 9.
     */
    EqPresetBands(int[] values) {
        m_preamp = values[0];
        m_band0 = values[1];
        m_band1 = values[2];
        m_band2 = values[3];
        m_band3 = values[4];
        m_band4 = values[5];
        m_band5 = values[6];
        m_band6 = values[7];
        m_band7 = values[8];
        m_band8 = values[9];
        m_band9 = values[10];
    }
}
