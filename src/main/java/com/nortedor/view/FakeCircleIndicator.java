/*
 * A row of page dots drawn by hand. The constructor turns the dp sizes into pixels once. setCount
 * and setSelected store state and ask for a redraw. onMeasure fits every dot at the selected
 * radius plus the gaps, and onDraw centres that row inside the padding. Every slot is sized for
 * the selected radius, so the dots keep their places when the selection moves.
 */
package com.nortedor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator that is not bound to a pager: setCount gives the number of circles and
 * setSelected the page shown. Circles are drawn in one centred row; the selected one is solid
 * white and slightly bigger, the others translucent.
 */
public class FakeCircleIndicator extends View {

    /**
     * Sizes are in dp; the constructor multiplies them by the screen density.
     */
    private static final float RADIUS_DP = 3.5f;
    private static final float SELECTED_RADIUS_DP = 4.5f;
    private static final float GAP_DP = 8f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCount;
    private int mSelected;
    private float mRadius;
    private float mSelectedRadius;
    private float mGap;

    public FakeCircleIndicator(Context context) {
        this(context, null);
    }

    public FakeCircleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FakeCircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // At density 2 this gives radius 7px, selected radius 9px and gap 16px.
        float density = getResources().getDisplayMetrics().density;
        mRadius = RADIUS_DP * density;
        mSelectedRadius = SELECTED_RADIUS_DP * density;
        mGap = GAP_DP * density;
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setCount(int count) {
        // A negative count becomes 0, and a selection past the new last index goes back to page 0.
        mCount = Math.max(count, 0);
        if (mSelected >= mCount) {
            mSelected = 0;
        }
        // The measured width depends on the count, so a new layout is needed and not just a
        // redraw.
        requestLayout();
        invalidate();
    }

    public int getCount() {
        return mCount;
    }

    /**
     * Marks page index as the current one; an index outside 0..count-1 marks none.
     */
    public void setSelected(int index) {
        // No range check is done; invalidate alone is enough because the size does not change.
        mSelected = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2, three dots take 3 * 18 + 2 * 16 = 86px plus padding. The max keeps a zero
        // count from adding a negative gap.
        int width = (int) Math.ceil(mCount * 2 * mSelectedRadius + Math.max(mCount - 1, 0) * mGap)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * mSelectedRadius) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or at-most spec from the parent override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount <= 0) {
            return;
        }
        // Distance between neighbouring dot centres.
        float step = 2 * mSelectedRadius + mGap;
        float rowWidth = mCount * 2 * mSelectedRadius + (mCount - 1) * mGap;
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // First centre: with inner width 100 and row width 86, it sits at left padding + 7 + 9 =
        // 16. A narrower view makes the offset negative, so the row spills out on both sides
        // equally.
        float x = getPaddingLeft() + (innerWidth - rowWidth) / 2f + mSelectedRadius;
        float y = getPaddingTop() + innerHeight / 2f;
        for (int i = 0; i < mCount; i++) {
            boolean selected = i == mSelected;
            // Unselected dots are white at alpha 110 of 255.
            mPaint.setColor(selected ? Color.WHITE : Color.argb(110, 255, 255, 255));
            canvas.drawCircle(x + i * step, y, selected ? mSelectedRadius : mRadius, mPaint);
        }
    }
}
