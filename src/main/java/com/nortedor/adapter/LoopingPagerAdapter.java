package com.nortedor.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.IntRange;
import androidx.viewpager.widget.PagerAdapter;

import com.nortedor.util.CommonUtil;
import com.nortedor.util.Size;

import java.util.List;

/**
 * Pager adapter that pads the item list with two extra pages on each side so a pager can wrap
 * around, and keeps one detached view per view type for reuse.
 */
public abstract class LoopingPagerAdapter<T> extends PagerAdapter {
    protected List<T> mItems;
    protected boolean mCanBeInfinite;
    protected boolean mDataSetChangeLock;
    protected SparseArray<View> mViewCache = new SparseArray<>();

    public LoopingPagerAdapter() {
        mCanBeInfinite = true;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pager positions are mapped to list positions before choosing a view type, so padded
        // pages bind the same data as the items they mirror.
        int listPosition = mCanBeInfinite ? getListPosition(position) : position;
        int itemViewType = getItemViewType(listPosition);
        View view;

        // The cache holds at most one view per type, and a cached view is removed here so two
        // pages never share one view.
        if (mViewCache.get(itemViewType) == null) {
            view = inflateView(itemViewType, container, listPosition);
        } else {
            view = mViewCache.get(itemViewType);
            mViewCache.remove(itemViewType);
        }

        // Both positions are passed: the pager position identifies the page, the list position
        // selects the data.
        bindView(view, position, listPosition, itemViewType);
        container.addView(view);
        return view;
    }

    @CallSuper
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCanBeInfinite) {
            position = getListPosition(position);
        }

        View view = (View) object;
        container.removeView(view);

        // Views removed during notifyDataSetChanged are not cached, so a view bound to old data is
        // not reused after the items change.
        if (!mDataSetChangeLock) {
            mViewCache.put(getItemViewType(position), view);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and rebuild every page on each data change.
        return POSITION_NONE;
    }

    @CallSuper
    @Override
    public void notifyDataSetChanged() {
        // The lock stays set only while the superclass refreshes, which is when destroyItem is
        // called for every current page.
        mDataSetChangeLock = true;
        super.notifyDataSetChanged();
        mDataSetChangeLock = false;
    }

    /**
     * Every PagerAdapter needs a way to bind its data (mItems map in this case)
     *
     * @param view View to be bind with data
     * @param position Position of the View in the pager
     * @param listPosition The actual position in the list of items
     * @param viewType The item view type of the View
     */
    protected abstract void bindView(View view, int position, int listPosition, int viewType);

    /**
     * Every PagerAdapter needs a way to inflate the views, so we force them to implement this method.
     *
     * @param viewType if we use several different views in our PagerAdapter, we can use
     *                 different view types that will be passed to this method for each specific view.
     * @param container View in which to inflate from resources
     * @param position The actual position in the list of items
     * @return Inflated View ready to use.
     */
    protected abstract View inflateView(int viewType, ViewGroup container, int position);

    /**
     * Returns 0 by default, so every page shares one view type and one cache slot.
     */
    protected int getItemViewType(int position) {
        return 0;
    }

    /**
     * For truly infinite loop, we add two dummies from each side of the list.
     *
     * @return If {@code mCanBeInfinite} is true, returns mItems size + 4
     */
    @CallSuper
    @Override
    public int getCount() {
        // With no items the count is 0, so the list-position mapping never runs against an empty
        // list.
        if (CommonUtil.isEmpty(mItems)) {
            return 0;
        } else {
            int count = mItems.size();
            // Four extra pages when looping: e.g. 5 items give 9 pages, positions 0 to 8.
            return (mCanBeInfinite ? count + 4 : count);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Maps a ViewPager position to a position in the list of items, taking the two
     * dummies on each side into account.
     *
     * @param position View ViewPager position
     * @return The position in the list of items
     */
    public
    @IntRange(from = 0)
    int getListPosition(final int position) {
        int listPosition;

        if (!mCanBeInfinite) {
            listPosition = position;
        } else {
            int size = Size.of(mItems);

            // With 5 items, pages 0 and 1 show items 3 and 4, pages 2 to 6 show items 0 to 4, and
            // pages 7 and 8 show items 0 and 1. With a single item every page shows item 0.
            if (position == 0) {
                listPosition = (size + size - 2) % size;
            } else if (position == 1) {
                listPosition = size - 1;
            } else if (position == size + 2) {
                listPosition = 0;
            } else if (position == size + 3) {
                listPosition = 1 % size;
            } else {
                listPosition = position - 2;
            }
        }

        return listPosition;
    }
}
