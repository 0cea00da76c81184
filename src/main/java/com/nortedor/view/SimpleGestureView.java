/*
 * Turns touches on a plain view into taps and swipes for a GestureListener. onTouchEvent hands
 * each event to a GestureDetector that calls back into this view; SwipeDetector classifies each
 * fling, and an unrecognised one is left unconsumed. While mAnimatingFeature is set, onDown
 * reports false, so the gesture is not started and the event goes to the default View handling. A
 * listener must be set before the first tap or swipe, because it is called without a null check.
 */
package com.nortedor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.nortedor.util.L;
import com.nortedor.util.SwipeDetector;

public class SimpleGestureView extends View implements GestureDetector.OnGestureListener {
    private GestureDetector mGestureDetector;
    private GestureListener mListener;
    private boolean mAnimatingFeature;
    private SwipeDetector mSwipeDetector = new SwipeDetector();

    public SimpleGestureView(Context context) {
        super(context);
        init();
    }

    public SimpleGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimpleGestureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mGestureDetector = new GestureDetector(getContext(), this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // While a feature animation runs, the down event is refused, so no tap or fling from that
        // touch reaches the listener.
        return !mAnimatingFeature;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap is always consumed and reported, together with its MotionEvent.
        mListener.onClick(e);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // SwipeDetector decides the direction from the start and end events and the horizontal
        // speed.
        SwipeDetector.Direction direction = mSwipeDetector.getDirection(e1, e2, velocityX);
        L.d("DIRECTION", direction.name());
        // NONE returns false, so the event is not consumed and the listener is not told.
        if (direction == SwipeDetector.Direction.NONE) {
            return false;
        } else {
            mListener.onSwipe(direction);
            return true;
        }
    }

    public GestureListener getListener() {
        return mListener;
    }

    public void setListener(GestureListener listener) {
        mListener = listener;
    }

    public boolean isAnimatingFeature() {
        return mAnimatingFeature;
    }

    public void setAnimatingFeature(boolean animatingFeature) {
        mAnimatingFeature = animatingFeature;
    }

    public interface GestureListener {
        void onClick(MotionEvent e);

        void onSwipe(SwipeDetector.Direction direction);
    }
}
