/*
 * Lays out featured items as a carousel that appears endless: with two or more items the adapter
 * reports Integer.MAX_VALUE positions and folds each one back onto the list by modulo. Page widths
 * are fixed once in the constructor, from a pager height derived from the screen and an aspect
 * ratio, with a wider page for tutorial ads. Each bound view is tagged with its adapter position
 * so that setCurrentPosition can activate the matching visible child. Item views are released when
 * they are recycled and when setItems swaps the list.
 */
package com.nortedor.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.model.Featured;
import com.nortedor.model.TutorialAd;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Settings;
import com.nortedor.view.FeaturedItemView;

import java.util.List;

public class FeaturedAdapter extends RecyclerView.Adapter<FeaturedAdapter.Holder> {

    private static final int TYPE_DEFAULT = 0;

    private static final int TYPE_TUTORIAL_AD = 1;

    private static final float RATIO_DEFAULT = 16f / 9;

    private static final float RATIO_FEATURED_AD = 5f/2;

    private List<Featured> mItems;

    private int mTutorialAdWidth;
    private int mDefaultWidth;
    /**
     * Screen height minus the navbar and events heights, in pixels; both page widths are derived
     * from it.
     */
    private int mPagerHeight;

    private FeaturedItemView.FeaturedItemCallback mFeaturedItemCallback;

    static class Holder extends RecyclerView.ViewHolder {

        FeaturedItemView featuredView;

        public Holder(Context context, int width, FeaturedItemView.FeaturedItemCallback callback) {
            super(new FeaturedItemView(context, callback));
            featuredView = (FeaturedItemView) itemView;
            // The width is fixed per holder, so a holder built for one view type keeps that page
            // width for every item bound to it.
            featuredView.setLayoutParams(new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.MATCH_PARENT));
        }
    }

    public FeaturedAdapter(FeaturedItemView.FeaturedItemCallback callback) {
        mFeaturedItemCallback = callback;
        Resources resources = BlinkApplication.get().getResources();
        int navbarHeight = resources.getDimensionPixelSize(Settings.isWideScreen()
                ? R.dimen.navbar_height_wide_screen : R.dimen.navbar_height);
        mPagerHeight = resources.getDisplayMetrics().heightPixels - navbarHeight - resources.getDimensionPixelSize(R.dimen.events_height);
        mDefaultWidth = getPageWidth(RATIO_DEFAULT);
        mTutorialAdWidth = getPageWidth(RATIO_FEATURED_AD);
    }

    public void setItems(RecyclerView recyclerView, List<Featured> items) {
        // Releases the attached item views before the list is replaced, because they are still
        // bound to the old items.
        release(recyclerView);
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_TUTORIAL_AD) {
            return new Holder(parent.getContext(), mTutorialAdWidth, mFeaturedItemCallback);
        } else {
            return new Holder(parent.getContext(), mDefaultWidth, mFeaturedItemCallback);
        }
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.featuredView.setFeatured(mItems.get(getRealPosition(position)));
        // Stores the virtual adapter position, not the folded index, because setCurrentPosition
        // compares tags against adapter positions.
        holder.featuredView.setTag(position);
        holder.featuredView.resetTimer();
    }

    @Override
    public void onViewRecycled(Holder holder) {
        holder.featuredView.release();
    }

    @Override
    public int getItemCount() {
        // A single item gives exactly one position, so it does not repeat; with more items the
        // huge count lets the list scroll without end.
        if (CommonUtil.isEmpty(mItems)) {
            return 0;
        } else if (mItems.size() == 1) {
            return 1;
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public int getItemViewType(int position) {
        // The type is chosen from the folded item, so the same item gets the same page width
        // wherever it repeats.
        if (mItems.get(getRealPosition(position)) instanceof TutorialAd) {
            return TYPE_TUTORIAL_AD;
        } else {
            return TYPE_DEFAULT;
        }
    }

    /**
     * Folds a virtual position onto the item list; with 3 items, position 7 maps to 7 % 3 = 1. The
     * list is non-empty whenever it is called for a reported position, since an empty list reports
     * no positions.
     */
    public int getRealPosition(int position) {
        return position % mItems.size();
    }

    /**
     * Marks the attached item view whose tag equals the given adapter position as active and the
     * other attached item views as inactive. Does nothing when there is no recycler or it has no
     * children.
     */
    public void setCurrentPosition(RecyclerView recyclerView, int position) {
        if (recyclerView == null || recyclerView.getChildCount() == 0) {
            return;
        }

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child instanceof FeaturedItemView) {
                int childPosition = (int) child.getTag();
                ((FeaturedItemView) child).setActive(childPosition == position);
            }
        }
    }

    public void release(RecyclerView recyclerView) {
        if (recyclerView == null || recyclerView.getChildCount() == 0) {
            return;
        }

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child instanceof FeaturedItemView) {
                ((FeaturedItemView) child).release();
            }
        }
    }

    public int getTutorialAdWidth() {
        return mTutorialAdWidth;
    }

    public int getDefaultWidth() {
        return mDefaultWidth;
    }

    /**
     * With a pager height of 900 px, the default 16:9 page is 1600 px wide and a 5:2 tutorial ad
     * page is 2250 px wide; the cast drops any fraction.
     */
    private int getPageWidth(float ratio) {
        return (int) (mPagerHeight * ratio);
    }
}
