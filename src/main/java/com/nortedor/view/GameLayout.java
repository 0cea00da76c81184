/*
 * A swipeable quiz card that shows an item's image and caption and turns gestures into answers for
 * an EventListener. Every touch is intercepted and fed to a GestureDetector. A drag moves both
 * views sideways, a qualifying fling sends them off screen, a tap fades them out, and a drag
 * released without a fling snaps back. With the tinder setting, a right fling answers true, a left
 * fling answers false and taps are ignored; without it, every fling answers false and a tap
 * answers true. While mAnimating is set by an animation, onDown refuses new gestures.
 */
package com.nortedor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.nortedor.R;
import com.nortedor.model.QuizItem;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.nortedor.util.Settings;
import com.nortedor.util.SoundFx;
import com.nortedor.util.imageloader.GlideImageLoader;
import com.github.piasy.biv.loader.ImageLoader;
import com.github.piasy.biv.view.BigImageView;

import java.io.File;

public class GameLayout extends FrameLayout implements GestureDetector.OnGestureListener, ImageLoader.Callback {

    /**
     * Base durations in milliseconds, each passed through getDuration before use. ANIM_BACK times
     * the snap-back and the caption's return, ANIM_BLINK the pause before that return,
     * ANIM_END_MAX caps a fling's exit, and ANIM_CLICK times the fade after a tap.
     */
    private static final int ANIM_BACK = 200;
    public static final int ANIM_BLINK = 1200;

    private static final int ANIM_END_MAX = 450;
    private static final int ANIM_CLICK = 225;

    private float mSwipeMinDistance;
    private float mSwipeMaxOffPath;
    private float mFlingVelocityThreshold;

    private BigImageView mImageView;
    private TextView mTextView;
    private EventListener mListener;
    private boolean mAnimating;

    private GestureDetector mGestureDetector;
    private QuizItem mQuizItem;
    private boolean mTinderEnabled;

    public GameLayout(Context context) {
        super(context);
        init();
    }

    public GameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.game_layout, this, true);

        mImageView = findViewById(R.id.imageView);
        mTextView = findViewById(R.id.textView);

        mImageView.setImageViewFactory(GlideImageLoader.FIXED_IMAGE_FACTORY);
        mImageView.setInitScaleType(BigImageView.INIT_SCALE_TYPE_CENTER_INSIDE);
        mImageView.setImageLoaderCallback(this);

        mSwipeMinDistance = CommonUtil.dpToPx(100);
        mSwipeMaxOffPath = CommonUtil.dpToPx(200);
        mFlingVelocityThreshold = CommonUtil.dpToPx(300);

        // Read only once, when the layout is built, so a later change to the setting affects only
        // new layouts.
        mTinderEnabled = Settings.isTinderGamePlayEnabled();

        mGestureDetector = new GestureDetector(getContext(), this);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        boolean r = mGestureDetector.onTouchEvent(event);
        // GestureDetector calls onFling while it handles this ACTION_UP, so an accepted fling has
        // already set mAnimating and this snap-back is skipped.
        if (event.getAction() == MotionEvent.ACTION_UP && !mAnimating && isEnabled())
            animateBack();
        return r;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true keeps every touch away from the child views.
        return true;
    }

    @Override public boolean onDown(MotionEvent e) {
        // Returning false makes GestureDetector ignore the rest of the gesture while an animation
        // runs or while the card is disabled, as it is after pushBack.
        return !mAnimating && isEnabled();
    }

    @Override public boolean onSingleTapUp(MotionEvent e) {
        if (mTinderEnabled)
            return true;

        // A tap on a tutorial item that is not correct reports true without animating, so the card
        // stays in place. Otherwise onImmediateValue is called at once, and onTrue follows when
        // the image's fade ends.
        if (mQuizItem.isTutorial() && !mQuizItem.isCorrect())
            mListener.onTrue(GameLayout.this);
        else {
            animateOut(mImageView, true);
            animateOut(mTextView, false);
            mListener.onImmediateValue(GameLayout.this, true);
        }
        SoundFx.getInstance().playTap();

        return true;
    }

    @Override public void onLongPress(MotionEvent e) {}
    @Override public void onShowPress(MotionEvent e) {}

    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mImageView.setTranslationX(mImageView.getTranslationX() - distanceX);
        mTextView.setTranslationX(mTextView.getTranslationX() - distanceX);
        return true;
    }

    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!checkFling(e1, e2, velocityX)) {
            animateBack();
            return false;
        }

        // A positive x means the card was dragged right. Example with width 1080: x 200 leaves
        // dist 880 to the right edge, and x -200 leaves dist 880 to the left edge, with width
        // negated so the views exit to the left.
        float currentPos = mImageView.getX();
        int width = getWidth();
        float dist;
        int anim;
        if (currentPos > 0) {
            dist = width - currentPos;
            anim = 1;
        } else {
            dist = width + currentPos;
            anim = 0;
            width = -width;
        }

        boolean falseDirection = true;
        if (mTinderEnabled && anim != 0)
            falseDirection = false;

        // The time to cover dist at the fling speed. For example, 880 px at 2000 px/s gives 440
        // ms, while at 1000 px/s it gives 880 ms, which is capped to 450 before scaling.
        int duration = (int) Math.abs(dist / (velocityX / 1000.f));
        if (duration > ANIM_END_MAX) {
            L.d("ANIM_END_MAX", "" + duration);
            duration = ANIM_END_MAX;
        }
        duration = getDuration(duration);

        // Tutorial items bounce back when swiped the wrong way
        if (mQuizItem.isTutorial() && mQuizItem.isCorrect() && falseDirection) {
            // The listener hears the answer at once, and mAnimating stays set for an extra
            // ANIM_BLINK after the snap-back.
            animateBackWithDelayedReset();
            mListener.onFalse(this);
        } else if (mQuizItem.isTutorial() && !mQuizItem.isCorrect() && !falseDirection) {
            animateBackWithDelayedReset();
            mListener.onTrue(this);
        } else {
            mListener.onImmediateValue(this, false);
            // Only the image view's animation has callListener set, so onTrue or onFalse fires
            // once per fling.
            animateToEnd(mImageView, width, duration, true, falseDirection);
            animateToEnd(mTextView, width, duration, false, falseDirection);
        }

        if (anim != 0)
            SoundFx.getInstance().playSwipeRight();
        else
            SoundFx.getInstance().playSwipeLeft();

        return true;
    }

    private boolean checkFling(MotionEvent e1, MotionEvent e2, float vX) {
        // A fling qualifies only if vertical drift stays within 200 dp, horizontal travel exceeds
        // 100 dp and horizontal speed exceeds the threshold.
        if (Math.abs(e1.getY() - e2.getY()) > mSwipeMaxOffPath)
            return false;
        return Math.abs(e1.getX() - e2.getX()) > mSwipeMinDistance && Math.abs(vX) > mFlingVelocityThreshold;
    }

    private void animateBack() {
        animateBack(mImageView, false);
        animateBack(mTextView, false);
    }

    private void animateBackWithDelayedReset() {
        animateBack(mImageView, true);
        animateBack(mTextView, true);
    }

    private void animateBack(final View view, final boolean delayedReset) {
        mAnimating = true;

        ViewPropertyObjectAnimator.animate(view).translationX(0).setDuration(getDuration(ANIM_BACK))
                .addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        // With delayedReset, gestures stay blocked until the reset runnable clears
                        // the flag.
                        if (delayedReset)
                            postDelayed(mAnimatingResetRunnable, getDuration(ANIM_BLINK));
                        else
                            mAnimating = false;

                        view.animate().setListener(null);
                    }
                }).start();
    }

    private Runnable mAnimatingResetRunnable = new Runnable() {
        @Override public void run() {
            mAnimating = false;
        }
    };

    private void animateToEnd(final View view, float endValue, int duration, final boolean callListener, final boolean falseDirection) {
        mAnimating = true;

        ViewPropertyObjectAnimator.animate(view).translationX(endValue).alpha(0)
                .setDuration(duration).addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                mAnimating = false;
                view.animate().setListener(null);
                // Restores full opacity and zero offset so that the card can show its next item.
                resetValues();
                if (callListener) {
                    if (falseDirection)
                        mListener.onFalse(GameLayout.this);
                    else
                        mListener.onTrue(GameLayout.this);
                }
            }
        }).start();
    }

    private void animateOut(final View view, final boolean callListener) {
        mAnimating = true;
        ViewPropertyObjectAnimator.animate(view).alpha(0)
                .setDuration(getDuration(ANIM_CLICK)).addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                mAnimating = false;
                view.animate().setListener(null);
                resetValues();
                if (callListener)
                    mListener.onTrue(GameLayout.this);
            }
        }).start();
    }

    private void resetValues() {
        mImageView.setAlpha(1);
        mTextView.setAlpha(1);
        mImageView.setTranslationX(0);
        mTextView.setTranslationX(0);
    }

    public void setQuizItem(QuizItem item) {
        if (item != null) {
            mQuizItem = item;
            setText(item.getText());
            setImage(item.getImage());
        } else
            setVisibility(GONE);
    }

    /**
     * Keeps this card behind the front card (z -1), disabled and reset, while it loads the next
     * item. A null item means none is left, so the card is recycled instead.
     */
    public void pushBack(QuizItem quizItem) {
        if (quizItem == null) {
            recycle();
            return;
        }

        setZ(-1);
        setEnabled(false);
        resetValues();
        setQuizItem(quizItem);
    }

    public void bringBack() {
        setZ(0);
        setEnabled(true);
    }

    public void recycle() {
        setVisibility(GONE);
        setEnabled(false);
        // Frees the image held by the subsampling view, if one exists.
        if (mImageView.getSSIV() != null) mImageView.getSSIV().recycle();
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public void setImage(String image) {
        mImageView.showImage(Uri.parse(image));
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void blinkTitle() {
        // Gestures stay blocked while the caption fades out, stays hidden for ANIM_BLINK and fades
        // back in.
        mAnimating = true;
        Animations.fadeOut(mTextView, new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                ViewPropertyObjectAnimator.animate(mTextView).alpha(1)
                        .setDuration(getDuration(ANIM_BACK)).setStartDelay(getDuration(ANIM_BLINK))
                        .addListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                mAnimating = false;
                            }
                        }).start();
            }
        });
    }

    public QuizItem getQuizItem() {
        return mQuizItem;
    }

    public interface EventListener {
        void onTrue(GameLayout layout);
        void onFalse(GameLayout layout);
        void onImmediateValue(GameLayout layout, boolean value);
    }

    private int getDuration(int duration) {
        return (int) Settings.getAnimationDuration(duration);
    }

    /**
     * Only the first successful load fades the image and caption in from transparent; later loads
     * show without a fade.
     */
    private boolean mImageLoadedOnce;

    @Override public void onStart() {}
    @Override public void onProgress(int progress) {}
    @Override public void onFinish() {}

    @Override public void onSuccess(File image) {
        if (!mImageLoadedOnce) {
            mImageLoadedOnce = true;
            mImageView.setAlpha(0f);
            mTextView.setAlpha(0f);
            Animations.fadeIn(mImageView);
            Animations.fadeIn(mTextView);
        }
    }

    @Override public void onFail(Exception error) {}
    @Override public void onCacheHit(int imageType, File image) {}
    @Override public void onCacheMiss(int imageType, File image) {}
}
