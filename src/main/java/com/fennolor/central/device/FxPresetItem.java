package com.fennolor.central.device;

/**
 * One row of a voice effect preset list, typed like the EQ presets.
 */
public class FxPresetItem {
    public int m_id;
    public EqSettings.PresetType m_type;
    public String m_name;

    public FxPresetItem(int id, EqSettings.PresetType type, String name) {
        m_id = id;
        m_type = type;
        m_name = name;
    }
}
