/*
 * Badge text view that loops a pop-in and pop-out animation. After a 500 ms delay it fades in and
 * grows from half to full size with a random tilt, holds for 3 s, then shrinks and fades out, and
 * the cycle repeats. startAnimating resets the view and begins the loop; endAnimating stops it and
 * hides the view. The mAnimating flag, together with attachment and visibility checks, decides at
 * the end of each phase whether the loop continues.
 */
package com.nortedor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Random;

public class AnimatingBadgeTextView extends AppCompatTextView {
    /**
     * Each phase lasts 300 ms, so one full cycle takes 500 + 300 + 3000 + 300 = 4100 ms.
     */
    private static final int ANIM_DURATION = 300;
    private boolean mAnimating;

    public AnimatingBadgeTextView(Context context) {
        super(context);
    }

    public AnimatingBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatingBadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startAnimating() {
        // Stopping first drops any running cycle's listener, so two loops never run at the same
        // time.
        endAnimating();
        mAnimating = true;

        startInAnimation();
    }

    public void endAnimating() {
        mAnimating = false;
        setAlpha(0);
        // The listener is cleared before cancel, because cancelling fires onAnimationEnd on the
        // current listener, which could otherwise start the next phase.
        animate()
                .setListener(null)
                .cancel();
    }

    private void startInAnimation() {
        setAlpha(0);
        setScaleX(0.5f);
        setScaleY(0.5f);
        // nextInt(14) - 7 gives a whole-degree tilt from -7 to 6.
        setRotation(new Random().nextInt(14) - 7);
        animate()
                .alpha(1)
                .scaleY(1)
                .scaleX(1)
                .setStartDelay(500)
                .setDuration(ANIM_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // If the view has been detached or hidden, the loop stops at this phase
                        // end and stays stopped until startAnimating is called again.
                        if (mAnimating && isAttachedToWindow() && getVisibility() == View.VISIBLE) {
                            startOutAnimation();
                        }
                    }
                })
                .start();
    }

    private void startOutAnimation() {
        animate()
                .alpha(0)
                .scaleY(0.5f)
                .scaleX(0.5f)
                .setStartDelay(3000)
                .setDuration(ANIM_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mAnimating && isAttachedToWindow() && getVisibility() == View.VISIBLE) {
                            startInAnimation();
                        }
                    }
                })
                .start();
    }
}
