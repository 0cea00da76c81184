/*
 * An abstract grid container that lays its child views out in fixed-width columns, three per row
 * by default, with a margin gap between cells and rows. Subclasses supply the data through
 * getItems and turn each item into a child through addView(T). The constructor runs init, which
 * reads the margin and the row height from resources and then fills the grid through setItems.
 * onMeasure sizes the container and its children, and onLayout places the visible children left to
 * right, wrapping after every mItemPerRow positions.
 */
package com.nortedor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.nortedor.R;

import java.util.List;

public abstract class StringSelectorGridView<T> extends ViewGroup {
    /**
     * Column count; both onMeasure and onLayout divide by it, so it must stay above zero.
     */
    protected int mItemPerRow = 3;
    protected float mMargin;
    protected int mChildHeight;

    public StringSelectorGridView(Context context) {
        this(context, null);
    }

    public StringSelectorGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StringSelectorGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        mMargin = getContext().getResources().getDimension(R.dimen.dialog_button_margin);
        mChildHeight = getContext().getResources().getDimensionPixelSize(R.dimen.string_selector_item_height);
        // setItems clears any existing children first, so calling it again replaces the grid
        // rather than appending.
        setItems(getItems());
    }

    protected abstract void addView(T item);
    protected abstract List<T> getItems();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        // Rows round up, so 7 children at 3 per row make 3 rows; GONE children are still counted
        // here.
        int rowNum = (int) Math.ceil(childCount / (double) mItemPerRow);
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height is rows plus gaps between them only: 3 rows of 40 with margin 8 give 136. With no
        // children it is 0.
        int specHeight = (int) (mChildHeight * rowNum + Math.max(0, rowNum - 1) * mMargin);

        // The width spec passes through unchanged, while the height is forced to the computed grid
        // height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));

        // Each cell is the width minus the column gaps, split evenly and truncated: 300 wide with
        // margin 8 and 3 columns gives (300 - 16) / 3, about 94.67, so 94.
        int childWidth = (int) ((specWidth - mMargin * (mItemPerRow - 1)) / mItemPerRow);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(mChildHeight, MeasureSpec.EXACTLY);
        for(int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        int childLeft = 0;
        int childTop = 0;

        // The cell width is recomputed from the laid-out width with the same formula as in
        // onMeasure, so the cells match what the children were measured at.
        int childWidth = (int) ((getWidth() - mMargin * (mItemPerRow - 1)) / mItemPerRow);
        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            if (child.getVisibility() != View.GONE) {
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + mChildHeight);
                childLeft += childWidth + mMargin;
                // The row break is keyed on the child index, so after positions 2, 5, 8 and so on
                // the next child starts a new row at the left edge.
                if((index + 1) % mItemPerRow == 0) {
                    childTop += mChildHeight + mMargin;
                    childLeft = 0;
                }
            }
        }
    }

    public void setItems(List<T> items) {
        removeAllViews();
        // A null list leaves the grid empty.
        if(items != null) {
            for (T item : items) {
                addView(item);
            }
        }
    }
}
