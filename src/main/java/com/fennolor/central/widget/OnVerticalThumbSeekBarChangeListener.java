package com.fennolor.central.widget;

/**
 * Listener for VerticalThumbSeekBar: process tells whether the current drag began on the thumb.
 * Subclasses treat a user change with process false as rejected and put the bar back to the
 * bar's currentProgress, so a tap beside the thumb does not jump the value.
 */
public abstract class OnVerticalThumbSeekBarChangeListener implements VerticalSeekBar.OnVerticalSeekBarChangeListener {
    protected boolean process = false;

    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
        process = !(seekBar instanceof VerticalThumbSeekBar) || ((VerticalThumbSeekBar) seekBar).isTouchOnThumb();
    }
}
