package com.fennolor.central.device;

/**
 * One row of the EQ preset list. m_id is the factory index or the user preset id, and -1 for the
 * custom row, which cannot be selected.
 */
public class EqPresetItem {
    public int m_id;
    public EqSettings.PresetType m_type;
    public String m_name;

    public EqPresetItem(int id, EqSettings.PresetType type, String name) {
        m_id = id;
        m_type = type;
        m_name = name;
    }
}
