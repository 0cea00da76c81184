/*
 * Home screen for an on-site promotion whose prizes are upgrades rather than tickets. It builds
 * the base layout first and then overrides it only for on-site promos. A counter shows the closing
 * date unless the contest has not opened yet, and the tickets area is dimmed and disabled.
 */
package com.nortedor.fragment.promotion;

import android.os.Bundle;
import android.view.View;

import com.nortedor.R;
import com.nortedor.view.OnSitePromotionHomeWeight;

public class OnSitePromotionFragment extends BasePromotionFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPromotionHomeWeight = new OnSitePromotionHomeWeight();
    }

    @Override
    protected void initGameLayout() {
        super.initGameLayout();

        // When the flag is off, the base layout stays unchanged.
        if (!mOnSitePromo) {
            return;
        }

        if (mPromotion.isContestOpeningInTheFuture()) {
            mPromoCounterView.setVisibility(View.GONE);
        } else {
            mPromoCounterView.setVisibility(View.VISIBLE);
            // Two lines leave room for the full closing date taken from getAvailableUntil.
            mPromoCounterView.setLines(2);
            mPromoCounterView.setDate(mPromotion.getAvailableUntil());
        }

        mPracticeLabel.setText(R.string.home_practice);
        mGoForTicketsView.setText(R.string.home_go_for_upgrade);
        mPrizeTextView.setText(R.string.home_prizes);
        mTicketsLayout.setEnabled(false);
        mTicketsLayout.setAlpha(0.5f);
    }
}
