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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Drawable thumb = getThumb();
            if (thumb == null) {
                mTouchOnThumb = true;
            } else {
                Rect bounds = thumb.getBounds();
                float centre = getPaddingLeft() - getThumbOffset() + bounds.exactCenterX();
                float reach = Math.max(bounds.width(), getHeight()) / 2f;
                mTouchOnThumb = Math.abs(event.getX() - centre) <= reach;
            }
        }
        return super.onTouchEvent(event);
    }
}
