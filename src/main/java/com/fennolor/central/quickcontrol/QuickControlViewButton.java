/*
 * Enumerates the quick-control targets, each carrying a fixed name that is used as the click
 * intent's extra and as a lookup key. A static map built from all constants turns a name back into
 * its constant through get.
 */
package com.fennolor.central.quickcontrol;

import java.util.EnumSet;
import java.util.HashMap;

/* Enum Class that use for button of QuickControlView
 */
public enum QuickControlViewButton {
    BUTTON_SURROUND("Surround Button"),
    BUTTON_CRYSTALIZER("Crystalizer Button"),
    BUTTON_BASS("Bass Button"),
    BUTTON_SMART_VOL("Smart Vol Button"),
    BUTTON_DIALOG_PLUS("Dialog Plus Button"),
    BUTTON_EQUALIZER("Equalizer Button"),
    BUTTON_FX("Fx Button"),
    BUTTON_REFRESH("Manual Refresh Button");
    
    String mTargetName;
    
    QuickControlViewButton(String name) {
    	mTargetName = name;
    }
    
    public String targetName() { 
    	return mTargetName; 
    }

    /* Create a reverse lookup HashMap<String,QuickControlViewButton> */
    private static final HashMap<String,QuickControlViewButton> LOOKUP = new HashMap<String,QuickControlViewButton>();

    static {
        // The static block runs after every constant exists; because all names differ, each
        // constant gets its own entry and none is overwritten.
        for (QuickControlViewButton button : EnumSet.allOf(QuickControlViewButton.class))
            LOOKUP.put(button.targetName(), button);
    }

    static QuickControlViewButton get(String stringValue) {
        // Returns null for a name that matches no constant, so callers must handle an unknown
        // target.
        return LOOKUP.get(stringValue);
    }

}
