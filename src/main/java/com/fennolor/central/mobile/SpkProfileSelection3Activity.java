package com.fennolor.central.mobile;

/**
 * Speaker profile selection on a large (4 inch or more) phone screen; the page's grid fits more
 * profiles a row there.
 */
public class SpkProfileSelection3Activity extends SpkProfileSelectionActivity {
}
