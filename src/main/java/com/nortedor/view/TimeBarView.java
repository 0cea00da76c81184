/*
 * A horizontal countdown bar that grows its inner view from zero width to the full view width over
 * a set duration, then notifies a listener. start runs a linear width animation and, separately,
 * posts a delayed finish callback on a Handler. pause, resume and cancel keep that callback in
 * step with the animator. reset empties the bar, and setPercent sets its width directly. The
 * target width comes from onSizeChanged, so start needs to run after the view has been sized.
 */
package com.nortedor.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.nortedor.R;
import com.nortedor.util.CommonUtil;

public class TimeBarView extends FrameLayout {
    public interface OnFinishedListener {
        void onFinished();
    }

    private View mBar;
    /**
     * Full width recorded in onSizeChanged; it stays 0 before the first size pass, in which case
     * start animates the bar to zero width.
     */
    private int mWidth;
    private long mMillis;
    private ObjectAnimator mAnimator;
    private OnFinishedListener mListener;

    /**
     * A no-argument Handler is bound to the Looper of the thread that creates the view, so the
     * listener runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Zero means not paused; resume treats it only as a flag, and the recorded time is not read
     * anywhere else.
     */
    private long mPauseTime;
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if(mListener != null) {
                mListener.onFinished();
            }
        }
    };

    public TimeBarView(Context context) {
        super(context);
        init(null);
    }

    public TimeBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TimeBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.time_bar, this, true);
        mBar = findViewById(R.id.viewBar);
        int backgroundColor = Color.WHITE;
        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TimeBarView);
            backgroundColor = a.getColor(R.styleable.TimeBarView_barColor, Color.WHITE);
            // Without attributes, mMillis stays 0 until setMillis is called.
            mMillis = a.getInt(R.styleable.TimeBarView_millis, 0);
            a.recycle();
        }
        mBar.setBackgroundColor(backgroundColor);
        ViewGroup.LayoutParams params = mBar.getLayoutParams();
        // The bar always starts empty.
        params.width = 0;
        mBar.setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
    }

    public void setMillis(long millis) {
        mMillis = millis;
    }

    public void start() {
        // The duration is read when start is called, so setMillis must come first.
        CommonUtil.applyAnimationScaleTweak();
        mAnimator = ViewPropertyObjectAnimator.animate(mBar)
                .width(mWidth).setDuration(mMillis).setInterpolator(new LinearInterpolator()).get();
        mAnimator.start();
        // Removing the callback first keeps a restart from firing the listener twice.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, mMillis);
    }

    /**
     * Stops the bar at its current width without notifying the listener; only reset also empties
     * it.
     */
    public void cancel() {
        mHandler.removeCallbacks(mRunnable);
        mPauseTime = 0;
        if(mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.removeAllUpdateListeners();
            mAnimator.cancel();
        }
    }

    public void pause() {
        // The callback is dropped here and posted again by resume with the remaining time.
        mHandler.removeCallbacks(mRunnable);
        mPauseTime = SystemClock.elapsedRealtime();
        if(mAnimator != null) {
            mAnimator.pause();
        }
    }

    public void resume() {
        // Calling resume without an earlier pause does nothing.
        if(mPauseTime == 0) {
            return;
        }
        mPauseTime = 0;
        if(mAnimator != null) {
            // The finish callback comes after the part of the duration the bar has not run yet;
            // the linear bar's fraction stays where it was paused.
            mHandler.postDelayed(mRunnable, (long) (mMillis * (1 - mAnimator.getAnimatedFraction())));
            mAnimator.resume();
        }
    }

    public void setPercent(float percent) {
        ViewGroup.LayoutParams params = mBar.getLayoutParams();
        // percent is a fraction of the full width, so 0.5 of 400 gives 200. A running animation is
        // not stopped here.
        params.width = (int) (mWidth * percent);
        mBar.setLayoutParams(params);
        mBar.requestLayout();
    }

    public void reset() {
        cancel();
        ViewGroup.LayoutParams params = mBar.getLayoutParams();
        params.width = 0;
        mBar.setLayoutParams(params);
        mBar.requestLayout();
    }

    public void setColor(int color) {
        mBar.setBackgroundColor(color);
    }

    public void setListener(OnFinishedListener listener) {
        mListener = listener;
    }
}
