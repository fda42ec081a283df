/*
 * Measures, sizes and draws a horizontal SeekBar with width and height swapped and the canvas
 * turned, and handles touches itself, mapping the y coordinate to progress. init bridges the base
 * listener to an OnVerticalSeekBarChangeListener. Start and stop of tracking are reported by
 * onTouchEvent, and a change made by trackTouch reaches the listener with fromUser true through
 * the mFromUser flag.
 */
package com.fennolor.central.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar standing upright: the maximum is at the top. Its changes go to an
 * OnVerticalSeekBarChangeListener, with fromUser true for a change made by dragging.
 */
public class VerticalSeekBar extends SeekBar {

    public interface OnVerticalSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);
        void onStartTrackingTouch(VerticalSeekBar seekBar);
        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

    private OnVerticalSeekBarChangeListener mListener = null;
    /**
     * True only while trackTouch calls setProgress, a change the base bar reports with fromUser
     * false.
     */
    private boolean mFromUser = false;

    public VerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The base method is called because this class's own setOnSeekBarChangeListener takes the
        // vertical listener type; passing a SeekBar listener to the inherited overload would
        // replace this bridge.
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null) {
                    mListener.onProgressChanged(VerticalSeekBar.this, progress, fromUser || mFromUser);
                }
            }

            // Left empty because onTouchEvent never calls the base touch handling and sends start
            // and stop to mListener itself.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setOnSeekBarChangeListener(OnVerticalSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base bar measures as if horizontal with the specs swapped, and the result is swapped
        // back, so the bar's length becomes this view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base bar gets the swapped size so it lays out its track and thumb along the rotated
        // axis.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Turning by -90 and shifting by the height maps the base bar's x of 0 to the bottom and x
        // equal to the height to the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // the thumb is placed by the horizontal bar underneath, which has the swapped size
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * Where along the bar a touch is, from the bottom, in pixels of the rotated bar.
     */
    float touchPosition(MotionEvent event) {
        return getHeight() - event.getY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar does not consume the touch.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (mListener != null) {
                    // Start is reported before the first position is tracked, so a listener can
                    // decide in onStartTrackingTouch how to treat the changes that follow, as
                    // OnVerticalThumbSeekBarChangeListener does.
                    mListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                // The lift point is applied before falling through to release the pressed state
                // and report the stop.
                trackTouch(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void trackTouch(MotionEvent event) {
        // After rotation, the base bar's left and right padding lie along this view's height.
        int length = getHeight() - getPaddingLeft() - getPaddingRight();
        // Example: a height of 200 with padding 10 at each end gives a length of 180; a touch at y
        // 20 is 180 from the bottom, so scale is (180-10)/180 ≈ 0.94 and a max of 100 gives
        // progress 94. Touches past either end clamp to 0 or max, and a length of zero gives 0.
        float scale = (length > 0) ? (touchPosition(event) - getPaddingLeft()) / length : 0f;
        scale = Math.max(0f, Math.min(1f, scale));
        mFromUser = true;
        setProgress(Math.round(scale * getMax()));
        mFromUser = false;
    }
}
