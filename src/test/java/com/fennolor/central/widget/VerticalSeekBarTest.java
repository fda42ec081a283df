package com.fennolor.central.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {

    private static final int HEIGHT = 400;

    private int mProgress = -1;
    private boolean mAccepted = false;

    /** The maximum is at the top; a drag counts only when it starts on the thumb (the EQ sliders rest on this). */
    @Test
    public void dragFromTheThumbMovesTheBarATapBesideItIsRejected() {
        VerticalThumbSeekBar bar = new VerticalThumbSeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(100);
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 40, HEIGHT);
        bar.setProgress(50);
        bar.setOnSeekBarChangeListener(new OnVerticalThumbSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mProgress = progress;
                    mAccepted = process;
                }
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            }
        });
        float start = bar.getPaddingLeft();
        float length = HEIGHT - bar.getPaddingLeft() - bar.getPaddingRight();

        touch(bar, MotionEvent.ACTION_DOWN, start + length / 2);
        touch(bar, MotionEvent.ACTION_MOVE, start + length * 3 / 4);
        touch(bar, MotionEvent.ACTION_UP, start + length * 3 / 4);
        assertEquals(75, mProgress);
        assertTrue(mAccepted);

        touch(bar, MotionEvent.ACTION_DOWN, start);
        touch(bar, MotionEvent.ACTION_UP, start);
        assertEquals(0, mProgress);
        assertFalse(mAccepted);
    }

    /** A touch at this distance from the bar's bottom end. */
    private static void touch(View bar, int action, float fromBottom) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 20, HEIGHT - fromBottom, 0));
    }
}
