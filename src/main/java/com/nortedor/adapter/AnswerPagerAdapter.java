/*
 * Feeds a fragment pager one answer page per quiz item, building each page from the item at the
 * same position, and takes the page count from Size.of on the list given to the constructor.
 */
package com.nortedor.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.nortedor.fragment.AnswerFragment;
import com.nortedor.model.QuizItem;
import com.nortedor.util.Size;

import java.util.List;

public class AnswerPagerAdapter extends FragmentPagerAdapter {

    private List<QuizItem> mQuizItems;

    public AnswerPagerAdapter(FragmentManager fragmentManager, List<QuizItem> items) {
        super(fragmentManager);
        mQuizItems = items;
    }

    @Override
    public Fragment getItem(int position) {
        return AnswerFragment.newInstance(mQuizItems.get(position));
    }

    @Override
    public int getCount() {
        return Size.of(mQuizItems);
    }
}
