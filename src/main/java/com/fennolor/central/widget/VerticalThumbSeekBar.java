package com.fennolor.central.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The upright ThumbSeekBar: moved by dragging its thumb only (see
 * OnVerticalThumbSeekBarChangeListener). currentProgress is the last accepted position, which a
 * rejected change goes back to.
 */
public class VerticalThumbSeekBar extends VerticalSeekBar {
    public int currentProgress = 0;
    private boolean mTouchOnThumb = false;

    public VerticalThumbSeekBar(Context context) {
        super(context);
    }

    public VerticalThumbSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalThumbSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * True when the touch that started the current drag went down on the thumb (within the bar's
     * width around its centre, so a small thumb is still easy to take).
     */
    boolean isTouchOnThumb() {
        return mTouchOnThumb;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchOnThumb = ThumbSeekBar.isOnThumb(this, touchPosition(event), getWidth());
        }
        return super.onTouchEvent(event);
    }
}
