/*
 * TextView that changes its text with a fade. animateText stores the new text and fades the view
 * to transparent; when that fade ends, the listener sets the text and fades the view back in. Each
 * half lasts fadeDuration, 300 ms by default, so a change takes 600 ms. If the fade-out is
 * cancelled, the text is still applied and the view becomes fully opaque. reset clears the
 * listener before cancelling, so the pending text is not applied.
 */
package com.nortedor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.appcompat.widget.AppCompatTextView;

import com.nortedor.R;

public class AnimatingTextView extends AppCompatTextView {
    public static final int DEFAULT_FADE_DURATION = 300; //millis

    private static final Interpolator FADE_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    private CharSequence mTextToAnimate;
    private int mFadeDuration = DEFAULT_FADE_DURATION;

    public AnimatingTextView(Context context) {
        super(context);
        init(null);
    }

    public AnimatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AnimatingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // Reads the fadeDuration attribute from XML; the TypedArray is recycled as soon as the
            // value has been read.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.AnimatingTextView);
            if (ta != null) {
                mFadeDuration = ta.getInt(R.styleable.AnimatingTextView_fadeDuration, DEFAULT_FADE_DURATION);
                ta.recycle();
            }
        }
    }

    /**
     * The listener reads mTextToAnimate when the fade-out ends, so the last text passed in is the
     * one shown.
     */
    public void animateText(final CharSequence text) {
        mTextToAnimate = text;
        startFadeOut();
    }

    public void animateText(final int strResId) {
        mTextToAnimate = getContext().getString(strResId);
        startFadeOut();
    }

    public void reset() {
        setAlpha(1);
        // With the listener removed first, the cancel callback does not run and the stored text is
        // not applied.
        animate().setListener(null).cancel();
    }

    private void startFadeOut() {
        animate()
                .alpha(0)
                .setDuration(mFadeDuration)
                .setListener(mAnimatorListener)
                .setInterpolator(FADE_INTERPOLATOR)
                .start();
    }

    private void startFadeIn() {
        animate()
                .alpha(1)
                .setDuration(mFadeDuration)
                .setListener(null)
                .setInterpolator(FADE_INTERPOLATOR)
                .start();
    }

    private AnimatorListenerAdapter mAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            setText(mTextToAnimate);
            startFadeIn();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            setText(mTextToAnimate);
            setAlpha(1);
        }
    };
}
