/*
 * A container that shows one fragment at a time from a WinnerPagerAdapter, like a pager without
 * swiping. setAdapter and setCurrentItem both call changeFragment, which replaces whatever
 * fragment this view holds with the adapter's item at the current index.
 */
package com.nortedor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nortedor.adapter.WinnerPagerAdapter;

public class WinnerFragmentLayout extends FrameLayout {
    private FragmentManager mFragmentManager;
    /**
     * Index of the shown item; it starts at 0.
     */
    private int mCurrentItem;
    private WinnerPagerAdapter mAdapter;

    public WinnerFragmentLayout(@NonNull Context context) {
        super(context);
    }

    public WinnerFragmentLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WinnerFragmentLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the current item right away, so the fragment manager has to be set before a non-null
     * adapter is passed.
     */
    public void setAdapter(WinnerPagerAdapter adapter) {
        mAdapter = adapter;
        changeFragment();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int item) {
        mCurrentItem = item;
        changeFragment();
    }

    private void changeFragment() {
        if(mAdapter != null) {
            // An index at or past the adapter's count leaves the shown fragment as it is.
            if(mCurrentItem < mAdapter.getCount()) {
                Fragment fragment = mAdapter.getItem(mCurrentItem);
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                // This view's own id is the container id, so the layout must give it one;
                // commitAllowingStateLoss lets the swap go through even after state has been
                // saved.
                transaction.replace(getId(), fragment).commitAllowingStateLoss();
            }
        }
    }
}
