package com.fennolor.central.device;

/**
 * One row of a voice effect preset list, typed like the EQ presets.
 */
public class FxPresetItem {
    public EqSettings.PresetType m_type;
    public String m_name;
}
