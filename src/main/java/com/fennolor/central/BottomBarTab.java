package com.fennolor.central;

/**
 * The tabs of the bottom bar.
 */
public enum BottomBarTab {
    devices,
    resources,
    alarm
}
