/*
 * Shows a promotion's leaderboard as a vertical list built from the leaderboard cache. On back
 * press it restores the navbar title that matches where the screen was opened from, then pops
 * itself. The result is looked up by the promotion's id when the fragment is created, and nothing
 * is fetched here.
 */
package com.nortedor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedor.R;
import com.nortedor.adapter.LeaderboardAdapter;
import com.nortedor.model.LeaderboardRowResult;
import com.nortedor.model.event.Promotion;
import com.nortedor.util.LeaderboardCache;

public class LeaderboardFragment extends BaseReceiverFragment {

    private static final String ARG_PROMOTION = "promotion";
    private static final String ARG_FROM_HOME = "from_home";

    private Promotion mPromotion;
    private LeaderboardAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPromotion = (Promotion) getArguments().getSerializable(ARG_PROMOTION);
        String eventId = mPromotion.getParseId();
        // With no cached result the adapter stays null, so the list is shown empty.
        LeaderboardRowResult result = LeaderboardCache.getInstance().getResult(eventId);
        if (result != null) {
            mAdapter = new LeaderboardAdapter(result, mPromotion.isTeamUpPromotion());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leaderboard, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public boolean onBackPressed() {
        // Returning true while closing is blocked swallows the back press without leaving the
        // screen.
        if (!canCloseFragment()) {
            return true;
        }

        boolean fromHome = getArguments().getBoolean(ARG_FROM_HOME, false);
        // When opened from home, the title returns to the home label with no subtitle. Otherwise
        // it returns to the promotion's title, location and date.
        if (fromHome) {
            getMainActivity().getNavbarController().animateTitleLayout(getString(R.string.ln_home), null, true);
        } else {
            getNavbarController().animateTitleLayout(getString(R.string.home_promotion_title, mPromotion.getTitle(), mPromotion.getLocation()), mPromotion.getDateForNavbar(), false);
        }

        getMainActivity().popFragment();
        return true;
    }

    public static LeaderboardFragment newInstance(Promotion promotion) {
        // Defaults to the non-home origin, so a back press restores the promotion title.
        return newInstance(promotion, false);
    }

    public static LeaderboardFragment newInstance(Promotion promotion, boolean fromHome) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PROMOTION, promotion);
        args.putBoolean(ARG_FROM_HOME, fromHome);
        LeaderboardFragment fragment = new LeaderboardFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
