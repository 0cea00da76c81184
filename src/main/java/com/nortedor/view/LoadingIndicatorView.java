/*
 * Shows a 4 by 4 grid of white squares that flip at random while running. Each size change
 * rebuilds the squares for the new size, and a Handler then posts mRunnable every second, turning
 * one to four random squares 180 degrees about X or Y until the view is detached or stopped.
 * setRunning switches this on and off. cancelAnimation removes pending posts and resets every
 * rotation, and the timer calls it before posting, so only one chain of posts runs.
 */
package com.nortedor.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import com.nortedor.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class LoadingIndicatorView extends FrameLayout {
    private static final int PADDING = 2;
    private static final int SIZE = 4;
    private static final int COLOR = Color.WHITE;
    private static final int DURATION = 1000;

    private boolean mRunning;
    private List<View> mViews;
    private Random mRandom = new Random();
    private float mPadding;
    private int mItemWidth;
    private int mItemHeight;
    private Handler mHandler;

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked on each tick, so detaching or setRunning(false) ends the chain at the next
            // post.
            if (!isAttachedToWindow() || !mRunning) {
                cancelAnimation();
                return;
            }

            startAnimation();
            mHandler.postDelayed(this, DURATION);
        }
    };

    public LoadingIndicatorView(Context context) {
        super(context);
        init();
    }

    public LoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mViews = new ArrayList<>();
        mPadding = CommonUtil.dpToPx(PADDING);
        mHandler = new Handler();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // E.g. with padding 4 px and w 100: (100 - (16 - 1)) / 4 gives 21 px per square, and
        // initViews places the columns at 0, 25, 50 and 75.
        mItemWidth = (int) ((w - (mPadding * SIZE - 1f)) / SIZE);
        mItemHeight = (int) ((h - (mPadding * SIZE - 1f)) / SIZE);

        initViews();
    }

    private View createView(int x, int y) {
        View view = new View(getContext());
        view.setBackgroundColor(COLOR);
        view.setX(x);
        view.setY(y);
        view.setMinimumWidth(mItemWidth);
        view.setMinimumHeight(mItemHeight);
        view.setLayoutParams(new FrameLayout.LayoutParams(mItemWidth, mItemHeight));

        return view;
    }

    private void initViews() {
        // The old views leave the list with the layout, so a resize replaces the set.
        removeAllViews();
        mViews.clear();

        int x = 0;
        int y;

        for(int i = 0; i < SIZE; i++) {
            y = 0;

            for(int j = 0; j < SIZE; j++) {
                View view = createView(x, y);
                mViews.add(view);
                addView(view, view.getLayoutParams());

                // Positions are truncated to whole pixels after each step is added.
                y = (int) (y + (mItemHeight + mPadding));
            }

            x = (int) (x + (mItemWidth + mPadding));
        }

        requestLayoutFix();

        // setRunning(true) before the first layout only sets the flag, so this is where the timer
        // starts in that case.
        if (mRunning) {
            startTimer();
        } else {
            cancelAnimation();
        }
    }

    private void startTimer() {
        // Removing any pending post first keeps a second start from running two chains.
        cancelAnimation();
        mHandler.post(mRunnable);
    }

    private void startAnimation() {
        if(CommonUtil.isEmpty(mViews)) {
            return;
        }

        // One to SIZE squares, 1 to 4; the list is shuffled in place so its first count entries
        // are a random pick, which also reorders what getViews returns.
        int count = mRandom.nextInt(SIZE) + 1;

        Collections.shuffle(mViews);

        for(int i = 0; i < SIZE * SIZE && count > 0; i++, count--) {
            animate(mViews.get(i));
        }
    }

    private void animate(View view) {
        ViewPropertyAnimator animator = view.animate().setDuration(DURATION);

        if(mRandom.nextBoolean()) {
            // Rotation is relative, so a square flipped twice on one axis is back at its start;
            // cancelAnimation sets both axes to 0.
            animator.rotationXBy(180f);
        } else {
            animator.rotationYBy(180f);
        }

        animator.start();
    }

    private void cancelAnimation() {
        if(mViews != null) {
            for (View view : mViews) {
                view.animate().cancel();
                view.setRotationX(0f);
                view.setRotationY(0f);
            }
        }

        mHandler.removeCallbacks(mRunnable);
    }

    public void requestLayoutFix() {
        for (View view : mViews) {
            view.invalidate();
            view.requestLayout();
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void setRunning(boolean running) {
        mRunning = running;
        if(running) {
            if(!CommonUtil.isEmpty(mViews)) {
                requestLayoutFix();
                startTimer();
            }
        } else {
            cancelAnimation();
        }
    }

    /**
     * Returns the field itself, which startAnimation shuffles.
     */
    public List<View> getViews() {
        return mViews;
    }
}
