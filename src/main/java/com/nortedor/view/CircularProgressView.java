/*
 * Draws a ring-shaped progress indicator on a software layer, either as a determinate arc covering
 * progress/max of the circle or as an indeterminate arc that repeatedly grows, shrinks and
 * rotates. Attributes are read once at construction, and they set the paints, the angles and the
 * animation timings. Measuring keeps the view square, and the drawing bounds are inset by padding
 * and stroke thickness. resetAnimation cancels whatever is running and then builds one of two
 * things: a one-off start-angle swoop with a progress ramp, or a chain of step animations that
 * restarts itself when it ends on its own. Attaching, detaching and visibility changes start or
 * stop these animations.
 */
package com.nortedor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.nortedor.R;
import com.nortedor.util.CommonUtil;

public class CircularProgressView extends View {

    /**
     * Smallest sweep, in degrees, of the indeterminate arc; each extend phase starts from it and
     * each retract phase shrinks back to it.
     */
    private static final float INDETERMINANT_MIN_SWEEP = 15f;

    private Paint mPaint;
    private Paint mBackgroundPaint;
    private RectF mBounds;
    private int mSize;
    /**
     * Target progress; onDraw uses it directly only in edit mode, otherwise it draws
     * mActualProgress.
     */
    private float mCurrentProgress;
    /**
     * Length in degrees of the indeterminate arc, written by the extend and retract animators.
     */
    private float mIndeterminateSweep;
    private float mStartAngle;
    /**
     * Attribute start angle kept apart from mStartAngle so a determinate reset can restore it
     * after animators have moved mStartAngle.
     */
    private float mInitialStartAngle;
    /**
     * Extra rotation added to mStartAngle when drawing the indeterminate arc; it runs from 0 to
     * 720 degrees over one full cycle.
     */
    private float mIndeterminateRotateOffset;
    private float mMaxProgress;
    private int mThickness;
    private int mColor;
    private boolean mIsIndeterminate;
    private boolean mInverseDeterminate;
    private boolean mAutostartAnimation;
    /**
     * Number of extend-and-retract steps chained into one indeterminate cycle.
     */
    private int mAnimSteps;
    private int mAnimDuration;
    private int mAnimSwoopDuration;
    private int mAnimSyncDuration;
    /**
     * The chained indeterminate cycle; it restarts itself through its end listener unless it was
     * cancelled.
     */
    private AnimatorSet mIndeterminateAnimator;
    private ValueAnimator mProgressAnimator;
    private ValueAnimator mStartAngleRotate;
    // Progress value that is actually drawn (animated towards mCurrentProgress)
    private float mActualProgress;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    public CircularProgressView(Context context) {
        super(context);
        init(null, 0);
    }

    /**
     * Attributes are read first because updatePaint needs mColor and mThickness.
     */
    protected void init(AttributeSet attrs, int defStyleAttr) {
        initAttributes(attrs, defStyleAttr);

        // A software layer is needed so the shadow layer that updatePaint puts on the background
        // paint is actually rendered.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        updatePaint();
        mBounds = new RectF();
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        // Each attribute falls back to a resource default when the layout does not set it; the
        // TypedArray is recycled once all values are copied out.
        TypedArray a = getContext()
                .obtainStyledAttributes(attrs, R.styleable.CircularProgressView, defStyleAttr, 0);
        Resources res = getResources();

        mCurrentProgress = a.getFloat(R.styleable.CircularProgressView_cpv_progress,
                res.getInteger(R.integer.cpv_default_progress));

        mMaxProgress = a.getFloat(R.styleable.CircularProgressView_cpv_max_progress,
                res.getInteger(R.integer.cpv_default_max_progress));

        mThickness = a
                .getDimensionPixelSize(R.styleable.CircularProgressView_cpv_thickness,
                        res.getDimensionPixelSize(R.dimen.cpv_default_thickness));

        mIsIndeterminate = a.getBoolean(R.styleable.CircularProgressView_cpv_indeterminate,
                res.getBoolean(R.bool.cpv_default_is_indeterminate));

        mAutostartAnimation = a.getBoolean(R.styleable.CircularProgressView_cpv_animAutostart,
                res.getBoolean(R.bool.cpv_default_anim_autostart));

        // Both fields start equal; only mStartAngle is changed later by animators.
        mStartAngle = mInitialStartAngle = a
                .getFloat(R.styleable.CircularProgressView_cpv_startAngle,
                        res.getInteger(R.integer.cpv_default_start_angle));

        mColor = a.getColor(R.styleable.CircularProgressView_cpv_color,
                res.getColor(R.color.cpv_default_color));

        mAnimDuration = a.getInteger(R.styleable.CircularProgressView_cpv_animDuration,
                res.getInteger(R.integer.cpv_default_anim_duration));

        mAnimSwoopDuration = a.getInteger(R.styleable.CircularProgressView_cpv_animSwoopDuration,
                res.getInteger(R.integer.cpv_default_anim_swoop_duration));

        mAnimSyncDuration = a.getInteger(R.styleable.CircularProgressView_cpv_animSyncDuration,
                res.getInteger(R.integer.cpv_default_anim_sync_duration));

        mAnimSteps = a.getInteger(R.styleable.CircularProgressView_cpv_animSteps,
                res.getInteger(R.integer.cpv_default_anim_steps));

        a.recycle();
    }

    /**
     * Takes the smaller of the two spec sizes minus padding as the side of a square, then hands
     * that side plus padding back to super with the original modes, e.g. width 300 with 10+10
     * padding and height 200 with none give side 200 and specs of 220 and 200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = getPaddingLeft() + getPaddingRight();
        int contentHeight = getPaddingTop() + getPaddingBottom();

        // Find out how big everyone wants to be
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - contentWidth;
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - contentHeight;

        mSize = widthSize < heightSize ? widthSize : heightSize;

        // Reconcile our calculated size with the widthMeasureSpec and heightMeasureSpec
        int widthMeasureSpecWithPadding =
                MeasureSpec.makeMeasureSpec(mSize + contentWidth, MeasureSpec.getMode(widthMeasureSpec));
        int heightMeasureSpecWithPadding =
                MeasureSpec.makeMeasureSpec(mSize + contentHeight, MeasureSpec.getMode(heightMeasureSpec));

        // Call super to finish the measuring phase
        super.onMeasure(widthMeasureSpecWithPadding, heightMeasureSpecWithPadding);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Here mSize is the smaller full dimension, padding included; updateBounds subtracts the
        // padding again.
        mSize = w < h ? w : h;

        updateBounds();
    }

    private void updateBounds() {
        int startLeft = getPaddingLeft();
        int startTop = getPaddingTop();

        // The stroke is centred on the path, so insetting by a full thickness leaves half a
        // thickness of margin; e.g. mSize 200, padding 10 and thickness 8 give the rectangle
        // (18,18)-(182,182).
        mBounds.set(startLeft + mThickness, startTop + mThickness,
                mSize - startLeft - mThickness,
                mSize - startTop - mThickness);
    }

    private void updatePaint() {
        mPaint.setColor(mColor);
        // Alpha is set after setColor, which otherwise replaces it with the colour's own alpha;
        // the foreground stays more opaque (200) than the background (128).
        mPaint.setAlpha(200);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mThickness);
        mPaint.setStrokeCap(Paint.Cap.BUTT);

        mBackgroundPaint.setColor(mColor);
        mBackgroundPaint.setAlpha(128);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(mThickness);
        mBackgroundPaint.setStrokeCap(Paint.Cap.BUTT);

        // Non-HW-acceleratable
        if (!isInEditMode()) {
            // An 8dp dark-grey shadow around the background ring; it is skipped in the layout
            // editor preview.
            mBackgroundPaint.setShadowLayer(CommonUtil.dpToPx(8f), 0, 0, Color.DKGRAY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The fraction of max is mapped to degrees, e.g. progress 25 of 100 gives 90; edit mode
        // uses mCurrentProgress because no animator runs in the preview.
        float angle = 360f * ((isInEditMode() ? mCurrentProgress : mActualProgress) / mMaxProgress);

        if (!mIsIndeterminate) {
            if (mInverseDeterminate) {
                // Determinate
                RectF bounds = mBounds;
                // Inverse mode draws the part not yet reached: with a 90-degree angle it starts at
                // 0 (3 o'clock) and sweeps 270 back round to the top; the shadowed background arc
                // is drawn first, under the foreground one.
                canvas.drawArc(bounds, -90f + angle, 360f - angle, false, mBackgroundPaint);
                canvas.drawArc(bounds, -90f + angle, 360f - angle, false, mPaint);
            }
            else {
                // Determinate
                RectF bounds = mBounds;
                // Angles count clockwise from 3 o'clock, so -90 starts the arc at 12 o'clock.
                canvas.drawArc(bounds, -90f, angle, false, mBackgroundPaint);
                canvas.drawArc(bounds, -90f, angle, false, mPaint);
            }
        }
        else {
            // Draw background circle.
            canvas.drawOval(mBounds, mBackgroundPaint);

            // Draw indeterminate progress.
            canvas.drawArc(mBounds, mStartAngle + mIndeterminateRotateOffset,
                    mIndeterminateSweep, false,
                    mPaint);
        }
    }

    public boolean isIndeterminate() {
        return mIsIndeterminate;
    }

    /**
     * Only the flag changes; the running animator is not rebuilt until the next resetAnimation.
     */
    public void setIndeterminate(boolean indeterminate) {
        mIsIndeterminate = indeterminate;
    }

    public int getThickness() {
        return mThickness;
    }

    /**
     * Stroke width and the bounds inset both depend on thickness, so both are recomputed before
     * the redraw.
     */
    public void setThickness(int thickness) {
        this.mThickness = thickness;
        updatePaint();
        updateBounds();
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
        updatePaint();
        invalidate();
    }

    public float getMaxProgress() {
        return mMaxProgress;
    }

    public void setMaxProgress(float value) {
        this.mMaxProgress = value;
        invalidate();
    }

    public float getProgress() {
        return mCurrentProgress;
    }

    /**
     * Sets the drawn value too, so the ring jumps without a ramp; this setter is also what the
     * "progress" ObjectAnimator in animateProgress calls on every frame.
     */
    public void setProgress(float value) {
        this.mCurrentProgress = value;
        mActualProgress = value;
        invalidate();
    }

    public void startAnimation() {
        resetAnimation();
    }

    /**
     * Cancels all three animators, then drives setProgress linearly from initProgress to progress
     * over time milliseconds; each frame updates both the target and the drawn value.
     */
    public void animateProgress(int initProgress, int progress, int time) {

        if (mStartAngleRotate != null && mStartAngleRotate.isRunning()) {
            mStartAngleRotate.cancel();
        }

        if (mProgressAnimator != null && mProgressAnimator.isRunning()) {
            mProgressAnimator.cancel();
        }

        if (mIndeterminateAnimator != null && mIndeterminateAnimator.isRunning()) {
            mIndeterminateAnimator.cancel();
        }

        ValueAnimator animation = ObjectAnimator.ofFloat(this, "progress", initProgress, progress);
        animation.setDuration(time);
        animation.setInterpolator(new LinearInterpolator());
        // Kept as the progress animator, so a later call, a reset or a stop cancels it.
        mProgressAnimator = animation;
        animation.start();
    }

    public void setInverseDeterminate(boolean isEnabled) {
        mInverseDeterminate = isEnabled;
    }

    /**
     * Only running animators are cancelled here; stopAnimation also drops the references.
     */
    public void resetAnimation() {
        if (mStartAngleRotate != null && mStartAngleRotate.isRunning()) {
            mStartAngleRotate.cancel();
        }

        if (mProgressAnimator != null && mProgressAnimator.isRunning()) {
            mProgressAnimator.cancel();
        }

        if (mIndeterminateAnimator != null && mIndeterminateAnimator.isRunning()) {
            mIndeterminateAnimator.cancel();
        }

        if (!mIsIndeterminate) {
            mStartAngle = mInitialStartAngle;
            // In determinate mode the start angle swoops one full turn and slows towards the end,
            // while the drawn progress ramps linearly from 0 to the target over the sync duration.
            mStartAngleRotate = ValueAnimator.ofFloat(mInitialStartAngle, mInitialStartAngle + 360f);
            mStartAngleRotate.setDuration(mAnimSwoopDuration);
            mStartAngleRotate.setInterpolator(new DecelerateInterpolator(2f));
            mStartAngleRotate.addUpdateListener(animation -> {
                mStartAngle = (float) animation.getAnimatedValue();
                invalidate();
            });
            mStartAngleRotate.start();

            mActualProgress = 0;
            mProgressAnimator = ValueAnimator.ofFloat(0, mCurrentProgress);
            mProgressAnimator.setDuration(mAnimSyncDuration);
            mProgressAnimator.setInterpolator(new LinearInterpolator());
            mProgressAnimator.addUpdateListener(animation -> {
                mActualProgress = (float) animation.getAnimatedValue();
                invalidate();
            });
            mProgressAnimator.start();
        }
        else {
            // The sweep starts at the minimum so the first extend phase begins from the length
            // that is drawn.
            mIndeterminateSweep = INDETERMINANT_MIN_SWEEP;

            // Build the whole AnimatorSet
            mIndeterminateAnimator = new AnimatorSet();
            AnimatorSet previousAnimatorSet = null;
            // Each step is played after the one before, so the steps run strictly in sequence
            // within one cycle.
            for (int k = 0; k < mAnimSteps; k++) {
                AnimatorSet animatorSet = createIndeterminateAnimator(k);
                AnimatorSet.Builder builder = mIndeterminateAnimator.play(animatorSet);
                if (previousAnimatorSet != null) {
                    builder.after(previousAnimatorSet);
                }
                previousAnimatorSet = animatorSet;
            }

            // Listen to end of animation so we can infinitely loop
            mIndeterminateAnimator.addListener(new AnimatorListenerAdapter() {

                // Cancelling an AnimatorSet calls onAnimationCancel and then onAnimationEnd; this
                // flag keeps a cancelled cycle from restarting itself.
                boolean wasCancelled = false;

                @Override
                public void onAnimationCancel(Animator animation) {
                    wasCancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!wasCancelled) {
                        resetAnimation();
                    }
                }
            });

            mIndeterminateAnimator.start();
        }
    }

    /**
     * Cancels and drops every animator, including ones that are not running; called on detach and
     * when the view is hidden.
     */
    public void stopAnimation() {
        if (mStartAngleRotate != null) {
            mStartAngleRotate.cancel();
            mStartAngleRotate = null;
        }

        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
            mProgressAnimator = null;
        }

        if (mIndeterminateAnimator != null) {
            mIndeterminateAnimator.cancel();
            mIndeterminateAnimator = null;
        }
    }

    /**
     * Builds one step in two halves. First the arc's front grows while the ring rotates. Then its
     * back end catches up while the ring rotates further. Each quarter lasts mAnimDuration /
     * mAnimSteps / 2 ms in integer division, e.g. 4000 ms over 3 steps gives 666 ms.
     */
    private AnimatorSet createIndeterminateAnimator(float step) {
        // With 3 steps, maxSweep = 360*2/3 + 15 = 255, and start = -90 + 240*step, giving -90, 150
        // and 390 for steps 0, 1 and 2.
        final float maxSweep = 360f * (mAnimSteps - 1) / mAnimSteps + INDETERMINANT_MIN_SWEEP;
        final float start = -90f + step * (maxSweep - INDETERMINANT_MIN_SWEEP);

        // Extending the front of the arc
        final ValueAnimator frontEndExtend = ValueAnimator.ofFloat(INDETERMINANT_MIN_SWEEP,
                maxSweep);
        frontEndExtend.setDuration(mAnimDuration / mAnimSteps / 2);
        frontEndExtend.setInterpolator(new DecelerateInterpolator(1f));
        frontEndExtend.addUpdateListener(animation -> {
            mIndeterminateSweep = (float) animation.getAnimatedValue();
            invalidate();
        });

        // Overall rotation
        final ValueAnimator rotateAnimator1 = ValueAnimator.ofFloat(step * 720f / mAnimSteps,
                (step + .5f) * 720f
                        / mAnimSteps);
        rotateAnimator1.setDuration(mAnimDuration / mAnimSteps / 2);
        rotateAnimator1.setInterpolator(new LinearInterpolator());
        // This listener does not invalidate; the redraw comes from frontEndExtend running over the
        // same span.
        rotateAnimator1.addUpdateListener(animation -> mIndeterminateRotateOffset = (float) animation
                .getAnimatedValue());

        // Followed by...

        // Retracting the back end of the arc
        final ValueAnimator backEndRetract = ValueAnimator.ofFloat(start,
                start + maxSweep - INDETERMINANT_MIN_SWEEP);
        backEndRetract.setDuration(mAnimDuration / mAnimSteps / 2);
        backEndRetract.setInterpolator(new DecelerateInterpolator(1f));
        backEndRetract.addUpdateListener(animation -> {
            mStartAngle = (float) animation.getAnimatedValue();
            mIndeterminateSweep = maxSweep - mStartAngle + start;
            invalidate();
        });

        // More overall rotation
        final ValueAnimator rotateAnimator2 = ValueAnimator
                .ofFloat((step + .5f) * 720f / mAnimSteps, (step + 1) * 720f / mAnimSteps);
        rotateAnimator2.setDuration(mAnimDuration / mAnimSteps / 2);
        rotateAnimator2.setInterpolator(new LinearInterpolator());
        rotateAnimator2.addUpdateListener(animation -> mIndeterminateRotateOffset = (float) animation
                .getAnimatedValue());

        AnimatorSet set = new AnimatorSet();
        set.play(frontEndExtend).with(rotateAnimator1);
        // The retract half starts when the first rotation ends, which is also when the extend ends
        // because both last the same time.
        set.play(backEndRetract).with(rotateAnimator2).after(rotateAnimator1);

        return set;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Starts only if the autostart attribute was set; otherwise a caller must call
        // startAnimation.
        if (mAutostartAnimation) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    public void setVisibility(final int visibility) {
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);

        // Acts only on a real change; becoming visible rebuilds the animation from the start, and
        // any hidden state stops it.
        if (visibility != oldVisibility) {
            if (visibility == VISIBLE) {
                resetAnimation();
            }
            else if (visibility == GONE || visibility == INVISIBLE) {
                stopAnimation();
            }
        }
    }
}
