package com.fennolor.central.widget;

import android.widget.SeekBar;

/**
 * Seek bar listener for ThumbSeekBar: process tells whether the current drag began on the thumb.
 * Subclasses treat a user change with process false as rejected and put the bar back to the
 * bar's currentProgress, so a tap beside the thumb does not jump the value.
 */
public abstract class OnThumbSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    protected boolean process = false;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        process = !(seekBar instanceof ThumbSeekBar) || ((ThumbSeekBar) seekBar).isTouchOnThumb();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
