/*
 * Extends the pager snap helper so callers learn which adapter position a page snaps to. After
 * attaching, a scroll listener waits for the list to go idle, then recomputes the position from
 * the view the snap helper would snap to. If that position differs from the stored one, it stores
 * it and posts the listener call on the RecyclerView 200 ms later. getSnapPosition fills the
 * stored value lazily. setSnapPosition overwrites it, which also decides whether the next idle
 * state counts as a change.
 */
package com.nortedor.util;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ObservablePagerSnapHelper extends PagerSnapHelper
{
    private RecyclerView mRecyclerView;
    private int mSnapPosition = RecyclerView.NO_POSITION;
    private OnPageChangedListener mListener;

    public ObservablePagerSnapHelper(OnPageChangedListener listener)
    {
        this.mListener = listener;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException
    {
        // The parent sets up its own snapping first; passing null detaches it, and mRecyclerView
        // then becomes null so calculateSnapPosition returns NO_POSITION.
        super.attachToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        if (recyclerView != null)
        {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
                {
                    // While dragging or settling, the view nearest the snap point keeps changing,
                    // so checking only once motion has stopped reports each settled page once.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    {
                        notifySnapPositionChangeIfNeeded();
                    }
                }
            });
        }
    }

    public int getSnapPosition()
    {
        // NO_POSITION means not known yet, so it is worked out lazily on first read.
        if (mSnapPosition == RecyclerView.NO_POSITION)
        {
            mSnapPosition = calculateSnapPosition();
        }
        return mSnapPosition;
    }

    /**
     * Storing the position the list is about to land on keeps the next idle state from reporting
     * it as a change; storing NO_POSITION makes getSnapPosition recompute.
     */
    public void setSnapPosition(int index)
    {
        mSnapPosition = index;
    }

    public int calculateSnapPosition()
    {
        int position = RecyclerView.NO_POSITION;
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null)
        {
            // findSnapView picks the child the pager would snap to; no layout manager, no attached
            // view or no child all leave the result at NO_POSITION.
            View snapView = findSnapView(mRecyclerView.getLayoutManager());
            if (snapView != null)
            {
                position = mRecyclerView.getLayoutManager().getPosition(snapView);
            }
        }
        return position;
    }

    private void notifySnapPositionChangeIfNeeded()
    {
        int position = calculateSnapPosition();
        // Example: the stored value is 2 and the list settles on 3, so 3 is stored and reported;
        // settling on 3 again reports nothing.
        if (position != mSnapPosition)
        {
            mSnapPosition = position;
            if (mListener != null)
            {
                // The lambda captures the position computed here, so the delayed call reports that
                // value even if the stored one changes within the 200 ms.
                mRecyclerView.postDelayed(() -> mListener.onPageChanged(position), 200);
            }
        }
    }

    public interface OnPageChangedListener
    {
        void onPageChanged(int position);
    }
}
