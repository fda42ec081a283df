package com.fennolor.central.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.fennolor.central.R;

/**
 * A seek bar that is moved by dragging its thumb only (see OnThumbSeekBarChangeListener).
 * currentProgress is the last accepted position, which a rejected change goes back to.
 */
public class ThumbSeekBar extends SeekBar {
    public int currentProgress = 0;
    private boolean mTouchOnThumb = false;
    private Drawable mDefaultThumb = null;

    public ThumbSeekBar(Context context) {
        super(context);
    }

    public ThumbSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Gives the bar the round volume thumb, or back the default one.
     */
    public void setVolumeThumb(boolean volumeThumb) {
        if (mDefaultThumb == null) {
            mDefaultThumb = getThumb();
        }
        setThumb(volumeThumb ? getResources().getDrawable(R.drawable.thumb_volume) : mDefaultThumb);
    }

    public void setOnThumbSeekBarChangeListener(OnThumbSeekBarChangeListener listener) {
        setOnSeekBarChangeListener(listener);
    }

    /**
     * True when the touch that started the current drag went down on the thumb (within the bar's
     * height around its centre, so a small thumb is still easy to take).
     */
    boolean isTouchOnThumb() {
        return mTouchOnThumb;
    }

    /**
     * Whether a touch at position along the bar goes down on its thumb: within the bar's thickness
     * around the thumb's centre. A bar without a thumb takes any touch.
     */
    static boolean isOnThumb(SeekBar bar, float position, int thickness) {
        Drawable thumb = bar.getThumb();
        if (thumb == null) {
            return true;
        }
        Rect bounds = thumb.getBounds();
        float centre = bar.getPaddingLeft() - bar.getThumbOffset() + bounds.exactCenterX();
        float reach = Math.max(bounds.width(), thickness) / 2f;
        return Math.abs(position - centre) <= reach;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchOnThumb = isOnThumb(this, event.getX(), getHeight());
        }
        return super.onTouchEvent(event);
    }
}
