package com.fennolor.central.device;

/**
 * The resources of one device profile. m_id is its position in its category, m_index the device's
 * profile index; every resource field is a resource id, or -1 for none.
 */
public class ProfileItem {
    public int m_id;
    public int m_index;
    public int m_name;
    public int m_icon_tablet;
    public int m_icon_tablet_sbxoff;
    public int m_icon_mobile;
    public int m_icon_mobile_sbxoff;
    public int m_icon_thumb;
    public int m_icon_popup;
    public int m_description;
    public int m_icon_default;

    public ProfileItem(int id, int deviceIndex, int name, int iconTablet, int iconTabletSbxOff, int iconMobile,
            int iconMobileSbxOff, int iconInfoThumb, int iconInfoPopup, int description, int iconDefault) {
        m_id = id;
        m_index = deviceIndex;
        m_name = name;
        m_icon_tablet = iconTablet;
        m_icon_tablet_sbxoff = iconTabletSbxOff;
        m_icon_mobile = iconMobile;
        m_icon_mobile_sbxoff = iconMobileSbxOff;
        m_icon_thumb = iconInfoThumb;
        m_icon_popup = iconInfoPopup;
        m_description = description;
        m_icon_default = iconDefault;
    }
}
