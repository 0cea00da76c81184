/*
 * Makes a text view pulse: after a one-second pause it grows to 110% over 500 ms with a spring
 * interpolator, pauses again, shrinks back to normal, and repeats. Each phase starts the next from
 * its end listener, but only while the animating flag is set and the view is attached and visible.
 * endAnimating clears the flag, restores normal scale and cancels the pending animation.
 */
package com.nortedor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import androidx.appcompat.widget.AppCompatTextView;

public class DiscountBadgeAnimatingTextView extends AppCompatTextView {

    private static final int ANIM_DURATION = 500;
    /**
     * One interpolator instance shared by every badge.
     */
    private static final Interpolator INTERPOLATOR = new SpringInterpolator(0.3f, 1.4f);
    /**
     * Checked at the end of each phase; once false, the grow/shrink loop stops at the next phase
     * boundary.
     */
    private boolean mAnimating;

    public DiscountBadgeAnimatingTextView(Context context) {
        super(context);
    }

    public DiscountBadgeAnimatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscountBadgeAnimatingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startAnimating() {
        // Stops any earlier loop first so a repeated call starts one fresh loop from normal scale.
        endAnimating();
        this.mAnimating = true;

        startGrowAnimation();
    }

    public void endAnimating() {
        this.mAnimating = false;

        setScaleX(1);
        setScaleY(1);

        // The listener is removed before cancelling so the cancelled animation's end callback
        // cannot schedule the next phase.
        animate().setListener(null).cancel();
    }

    private void startGrowAnimation() {
        // Resets scale so every grow phase starts from normal size.
        setScaleX(1);
        setScaleY(1);

        animate()
                .scaleY(1.1f)
                .scaleX(1.1f)
                .setStartDelay(1000)
                .setDuration(ANIM_DURATION)
                .setInterpolator(INTERPOLATOR)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mAnimating && isAttachedToWindow() && getVisibility() == VISIBLE) {
                            startShrinkAnimation();
                        }
                    }
                })
                .start();
    }

    private void startShrinkAnimation() {
        animate()
                .scaleY(1.0f)
                .scaleX(1.0f)
                .setStartDelay(1000)
                .setDuration(ANIM_DURATION)
                .setInterpolator(INTERPOLATOR)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mAnimating && isAttachedToWindow() && getVisibility() == VISIBLE) {
                            startGrowAnimation();
                        }
                    }
                })
                .start();
    }
}
