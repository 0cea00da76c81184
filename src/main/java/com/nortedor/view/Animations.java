/*
 * Static animation helpers. The click helpers play a tap sound and pulse the view's scale before
 * running an action. The fade helpers animate alpha over 200 ms and return the started
 * ObjectAnimator. jumpInOut gives a single scale jump. The press and jump helpers chain two
 * ViewPropertyAnimator steps through listeners and clear the listener at the end. The view's
 * animate() object is shared across calls, so a listener left in place would fire again on later
 * animations of that view.
 */
package com.nortedor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.nortedor.util.SoundFx;

public class Animations {
    public static final int SHORT_DURATION = 200;
    private static final Interpolator CLICK_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    public static void setIncreasingAnimatedClickListener(View view, Runnable action) {
        // A scale of 1.05 grows the view by 5% before it returns to normal; the decreasing variant
        // uses 0.95 and shrinks it by 5%.
        setAnimatedClickListener(view, 1.05f, action);
    }

    public static void setDecreasingAnimatedClickListener(View view, Runnable action) {
        setAnimatedClickListener(view, 0.95f, action);
    }

    /**
     * A null view returns without setting a listener. A tap disables the view at once, so further
     * taps are ignored during the 60 ms scale step and the 60 ms return step. The action runs
     * about 120 ms after the tap, and the view is enabled again afterwards.
     */
    public static void setAnimatedClickListener(final View view, final float scale, final Runnable action) {
        if (view == null) {
            return;
        }

        view.setOnClickListener(v -> {
            v.setEnabled(false);
            SoundFx.getInstance().playTap();

            view.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .setDuration(60)
                    .setInterpolator(CLICK_INTERPOLATOR)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.animate()
                                    .scaleX(1)
                                    .scaleY(1)
                                    .setDuration(60)
                                    .setInterpolator(CLICK_INTERPOLATOR)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Clearing the listener keeps later animate() calls on
                                            // this view from running the action again.
                                            view.animate().setListener(null);
                                            action.run();
                                            // This runs after the action, so it re-enables the
                                            // view even if the action disabled it.
                                            v.setEnabled(true);
                                        }
                                    })
                                    .start();
                        }
                    })
                    .start();
        });
    }

    public static ObjectAnimator fadeIn(final View view) {
        // ViewPropertyObjectAnimator builds a real ObjectAnimator rather than using
        // view.animate(), so the caller gets an object it can cancel or add listeners to.
        ObjectAnimator objectAnimator = ViewPropertyObjectAnimator.animate(view)
                .alpha(1f)
                .setDuration(SHORT_DURATION)
                .get();
        objectAnimator.start();
        return objectAnimator;
    }

    public static ObjectAnimator fadeIn(final View view, Animator.AnimatorListener listener) {
        // Same as the three-argument form, with the view fading to full opacity.
        return fadeIn(view, 1f, listener);
    }

    public static ObjectAnimator fadeIn(final View view,
                                        final float finalAlpha,
                                        final Animator.AnimatorListener listener) {
        ViewPropertyObjectAnimator builder = ViewPropertyObjectAnimator.animate(view)
                .alpha(finalAlpha)
                .setDuration(SHORT_DURATION);
        // A null listener is skipped.
        if (listener != null) {
            builder.addListener(listener);
        }
        ObjectAnimator objectAnimator = builder.get();
        objectAnimator.start();
        return objectAnimator;
    }

    public static ObjectAnimator fadeOut(final View view) {
        ObjectAnimator objectAnimator = ViewPropertyObjectAnimator.animate(view)
                .alpha(0f)
                .setDuration(SHORT_DURATION)
                .get();
        objectAnimator.start();
        return objectAnimator;
    }

    public static ObjectAnimator fadeOut(final View view, Animator.AnimatorListener listener) {
        ObjectAnimator objectAnimator = ViewPropertyObjectAnimator.animate(view)
                .alpha(0f)
                .setDuration(SHORT_DURATION)
                .addListener(listener)
                .get();
        objectAnimator.start();
        return objectAnimator;
    }

    /**
     * Scales to 1.1x over 80 ms, then back to 1.0 over 800 ms, for a total of 880 ms. It starts
     * from the view's current scale and does not reset it first.
     */
    public static void jumpInOut(final View content) {
        int initialDur = 80;
        int dur = 800;
        float scaleVal = 1.1f;
        content.animate()
                .scaleX(scaleVal)
                .scaleY(scaleVal)
                .setDuration(initialDur)
                .setInterpolator(CLICK_INTERPOLATOR)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        content.animate()
                                .scaleX(1)
                                .scaleY(1)
                                .setDuration(dur)
                                .setInterpolator(CLICK_INTERPOLATOR)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Clears the listener so later animations on this view do
                                        // not start this chain again.
                                        content.animate().setListener(null);
                                    }
                                })
                                .start();
                    }
                })
                .start();
    }
}
