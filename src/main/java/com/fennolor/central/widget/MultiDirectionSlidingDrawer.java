/*
 * The drawer's state is held in mOffset and mOpened. A drag or an animation changes mOffset
 * through setOffset, which requests a layout, and onLayout then places the handle mOffset pixels
 * above the bottom with the content directly below it. onInterceptTouchEvent takes over a gesture
 * only once a press on the handle moves past the touch slop, so plain taps still reach the
 * handle's click listener. Both a click and a released drag end in settle, whose ValueAnimator
 * drives mOffset to one end and only then updates mOpened and calls the listeners.
 */
package com.fennolor.central.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A drawer at the bottom of its area that slides its content up. Its first child is the handle,
 * its second the content, which sits under the handle: closed, only the handle shows, at the
 * drawer's bottom edge; open, the handle rides on top of the content. A click on the handle opens
 * or closes it, a drag on the handle pulls it, and on release it settles on the nearer end.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    public interface OnDrawerScrollListener {
        void onScrollStarted();

        void onScrollEnded();
    }

    private static final int ANIMATION_DURATION = 250;

    private View mHandle;
    private View mContent;
    /** How far the content is pulled out: 0 closed, the content's height open. */
    private int mOffset = 0;
    /**
     * Changes only when a settle animation finishes; whenever nothing is moving, onLayout snaps
     * mOffset to the matching end.
     */
    private boolean mOpened = false;
    private boolean mTracking = false;
    private boolean mDownOnHandle = false;
    /**
     * The finger's y and the drawer's offset at the down event; each move computes the new offset
     * from these two values.
     */
    private float mDownY;
    private int mDownOffset;
    /**
     * Non-null only while a settle animation runs; startScroll cancels it and clears it.
     */
    private ValueAnimator mAnimator = null;
    private final int mTouchSlop;

    private OnDrawerOpenListener mOpenListener;
    private OnDrawerCloseListener mCloseListener;
    private OnDrawerScrollListener mScrollListener;

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first two children are ever measured or laid out.
        mHandle = getChildAt(0);
        mContent = getChildAt(1);
        mHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startScroll();
                // The target is the opposite of mOpened, which still holds its old value if a
                // previous slide is running.
                settle(!mOpened);
            }
        });
    }

    public View getHandle() {
        return mHandle;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        mCloseListener = listener;
    }

    public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
        mScrollListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
        measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
        int width = Math.max(mHandle.getMeasuredWidth(), mContent.getMeasuredWidth());
        // The drawer asks for the handle plus the whole content, whether open or closed;
        // resolveSize then fits each dimension to the parent's spec.
        int height = mHandle.getMeasuredHeight() + mContent.getMeasuredHeight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int contentHeight = mContent.getMeasuredHeight();
        // During a drag or an animation, mOffset comes from setOffset and is kept; otherwise it is
        // snapped to the end that matches mOpened, for example after a resize.
        if (mAnimator == null && !mTracking) {
            mOffset = mOpened ? contentHeight : 0;
        }
        // For a 500-pixel drawer with a 50-pixel handle and 300-pixel content, open gives
        // handleTop 150 and content from 200 to 500; closed gives handleTop 450 and content
        // starting at 500, below the bottom edge.
        int handleTop = (b - t) - mHandle.getMeasuredHeight() - mOffset;
        int handleLeft = (width - mHandle.getMeasuredWidth()) / 2;
        mHandle.layout(handleLeft, handleTop, handleLeft + mHandle.getMeasuredWidth(),
                handleTop + mHandle.getMeasuredHeight());
        int contentTop = handleTop + mHandle.getMeasuredHeight();
        int contentLeft = (width - mContent.getMeasuredWidth()) / 2;
        mContent.layout(contentLeft, contentTop, contentLeft + mContent.getMeasuredWidth(),
                contentTop + contentHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            Rect handle = new Rect();
            mHandle.getHitRect(handle);
            // Down events are never intercepted, so children, including the handle's click
            // listener, still receive taps.
            mDownOnHandle = handle.contains((int) event.getX(), (int) event.getY());
            mDownY = event.getY();
            mDownOffset = mOffset;
            break;
        case MotionEvent.ACTION_MOVE:
            // Only a press that began on the handle can start a drag, and only after it has moved
            // vertically by more than the touch slop; returning true then sends the rest of the
            // gesture to onTouchEvent.
            if (mDownOnHandle && !mTracking && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                mTracking = true;
                startScroll();
                return true;
            }
            break;
        }
        return mTracking;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTracking) {
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            // Moving the finger up raises the offset: starting at offset 0 with the finger at y
            // 400, a move to y 300 gives 100, which setOffset then clamps.
            setOffset(mDownOffset + (int) (mDownY - event.getY()));
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mTracking = false;
            // The drawer opens when more than half of the content is pulled out: with 300-pixel
            // content, an offset of 160 opens it and 150 closes it.
            settle(mOffset * 2 > mContent.getHeight());
            break;
        }
        return true;
    }

    private void setOffset(int offset) {
        mOffset = Math.max(0, Math.min(offset, mContent.getMeasuredHeight()));
        requestLayout();
    }

    private void startScroll() {
        if (mAnimator != null) {
            // Cancelling makes the old animation's end handler return early, so it cannot
            // overwrite mOpened or mAnimator during the new scroll.
            mAnimator.cancel();
            mAnimator = null;
        }
        if (mScrollListener != null) {
            mScrollListener.onScrollStarted();
        }
    }

    /**
     * Slides to the open or the closed end, then reports the new state and the end of the scroll.
     */
    private void settle(final boolean open) {
        // The slide starts from the current offset, so a release mid-drag continues from where the
        // drawer is; the duration is the same for any distance.
        mAnimator = ValueAnimator.ofInt(mOffset, open ? mContent.getMeasuredHeight() : 0);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // onLayout keeps each animated value because mAnimator is set while the animation
                // runs.
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                // ValueAnimator.cancel also calls onAnimationEnd, so this flag keeps a cancelled
                // slide from reporting a state.
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled) {
                    return;
                }
                // Cleared first, so any later layout snaps to the new end, which equals the last
                // animated value.
                mAnimator = null;
                mOpened = open;
                if (open && mOpenListener != null) {
                    mOpenListener.onDrawerOpened();
                } else if (!open && mCloseListener != null) {
                    mCloseListener.onDrawerClosed();
                }
                if (mScrollListener != null) {
                    mScrollListener.onScrollEnded();
                }
            }
        });
        mAnimator.start();
    }
}
