/*
 * Leaderboard detail for the news quiz that adds seven day views, numbered 1 to 7, to the days row
 * and shows the player's per-day scores in them alongside the total score and rank.
 */
package com.nortedor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortedor.R;
import com.nortedor.api.ApiConstants;
import com.nortedor.view.HomeDayView;

public class DefaultDetailFragment extends BaseDetailFragment {

    protected HomeDayView[] mDayViews = new HomeDayView[7];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Add day views
        for (int i = 0; i < 7; i++) {
            HomeDayView dayView = new HomeDayView(getContext(), i + 1);
            mDayViews[i] = dayView;
            mDaysLayout.addView(dayView, getDayViewParams());
        }

        return view;
    }

    @Override
    protected String getContentId(){
        return ApiConstants.getNewsQuizParseId();
    }

    @Override
    protected void onRefreshScore(){

        super.onRefreshScore();

        if (mLeaderboardRow != null) {
            // Score i goes to day view i, so getScores must have at most seven entries; with
            // fewer, the remaining day views are left unchanged.
            for (int i = 0; i < mLeaderboardRow.getScores().length; i++) {
                mDayViews[i].setScore(mLeaderboardRow.getScores()[i]);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_default_detail;
    }

    @Override
    protected void showRecapAfterGame() {

    }
}
