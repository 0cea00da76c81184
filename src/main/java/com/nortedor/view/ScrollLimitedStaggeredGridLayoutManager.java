/*
 * A horizontal staggered grid with two rows that keeps horizontal scrolling between a minimum and
 * a maximum offset. It tracks the requested scroll in mScroll; when both limits are 0, clamping is
 * off. The constructor posts a smooth scroll to the given adapter position on the RecyclerView's
 * queue.
 */
package com.nortedor.view;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class ScrollLimitedStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    private RecyclerView mRecyclerView;
    private int mMaxScroll;
    private int mMinScroll;

    private int mScroll;

    public ScrollLimitedStaggeredGridLayoutManager(RecyclerView recyclerView, int minScroll, int maxScroll, int scrollTo) {
        super(2, HORIZONTAL);
        mRecyclerView = recyclerView;
        mMinScroll = minScroll;
        // The maximum is raised to the minimum if needed, so the clamping below never gets an
        // inverted range.
        mMaxScroll = Math.max(maxScroll, minScroll);

        mRecyclerView.post(() -> mRecyclerView.smoothScrollToPosition(scrollTo));
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (mMinScroll == 0 && mMaxScroll == 0) {
            return super.scrollHorizontallyBy(dx, recycler, state);
        } else {
            // Example: with limits 0 and 500, mScroll 480 and dx 50, dx is cut to 20 and mScroll
            // becomes 500. mScroll adds up the requested dx, not the amount the parent actually
            // scrolled.
            if (mScroll + dx <= mMinScroll) {
                dx = mMinScroll - mScroll;

            } else if (mScroll + dx >= mMaxScroll) {
                dx = mMaxScroll - mScroll;
            }

            mScroll += dx;
            return super.scrollHorizontallyBy(dx, recycler, state);
        }
    }
}
