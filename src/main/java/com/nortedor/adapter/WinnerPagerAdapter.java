package com.nortedor.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.nortedor.fragment.EventWinnerItemFragment;
import com.nortedor.model.WinnerData;
import com.nortedor.util.Size;

import java.util.List;

/**
 * Builds one winner page for each entry in the list.
 */
public class WinnerPagerAdapter extends FragmentPagerAdapter {

    private List<WinnerData> mWinnerData;

    public WinnerPagerAdapter(FragmentManager supportFragmentManager, List<WinnerData> winnerData) {
        super(supportFragmentManager);
        mWinnerData = winnerData;
    }

    @Override
    public Fragment getItem(int position) {
        // Creates a new fragment for the position; the pager calls this only when it has no fragment
        // for that page yet.
        return EventWinnerItemFragment.newInstance(mWinnerData.get(position));
    }

    @Override
    public int getCount() {
        return Size.of(mWinnerData);
    }
}
