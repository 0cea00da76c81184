/*
 * Shows a promotion's winners as pages that the user steps through with left and right arrow
 * views. onCreate starts a background job that reads the winners from the local database, caches
 * any missing players from the Parse "Player" class, and then hands the list to the main thread.
 * setData runs both from onCreateView and from that callback, and only the later of the two, once
 * the views and the list both exist, fills the pager. While loading, the job also records whether
 * the current player appears among the winners; reaching that screen later asks for an app rating
 * on back.
 */
package com.nortedor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.arasthel.asyncjob.AsyncJob;
import com.nortedor.R;
import com.nortedor.adapter.WinnerPagerAdapter;
import com.nortedor.db.DatabaseHelper;
import com.nortedor.model.WinnerData;
import com.nortedor.model.event.Promotion;
import com.nortedor.util.Dialogs;
import com.nortedor.util.L;
import com.nortedor.util.PlayerCache;
import com.nortedor.util.Settings;
import com.nortedor.util.SoundFx;
import com.nortedor.view.WinnerFragmentLayout;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class WinnerFragment extends BaseReceiverFragment {

    /**
     * Bundle key for the serialized Promotion; initWinners reads the same literal back.
     */
    private static final String ARG_PROMOTION = "promotion";
    /**
     * Alpha for an arrow that has nowhere to go, such as the left arrow on the first page.
     */
    private static final float MIN_ALPHA = 0.55f;

    private WinnerFragmentLayout mFragmentLayout;
    private List<WinnerData> mWinners;
    private View mLeftView, mRightView;

    /**
     * Index of the first page listing the current player, or -1 when the player is not among the
     * winners.
     */
    private int mFirstUserScreenPosition = -1;
    /**
     * Becomes true once the user has seen the page with himself, either because it is page 0 or
     * after moving right onto it.
     */
    private boolean mUserSawHimself;

    public static WinnerFragment newInstance(Promotion promotion) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PROMOTION, promotion);
        WinnerFragment fragment = new WinnerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWinners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_winner, container, false);
        mFragmentLayout = view.findViewById(R.id.layoutWinnerContent);

        mLeftView = view.findViewById(R.id.layoutLeft);
        mRightView = view.findViewById(R.id.layoutRight);

        mFragmentLayout.setFragmentManager(getChildFragmentManager());

        setData();
        initClicks();
        return view;
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed without leaving while canCloseFragment reports false.
        if (!canCloseFragment()) {
            return true;
        }

        // if user saw himself, ask for rating App
        if (mUserSawHimself && !Settings.isRatingAsked(Settings.getPlayer().getParseId())) {
            Dialogs.showRatingDialogChain(getActivity());
            Settings.saveRatingAsked(Settings.getPlayer().getParseId());
        }

        getMainActivity().popFragment();
        return true;
    }

    private void setData() {
        // The list arrives asynchronously and the views may not exist yet, so whichever of the two
        // callers comes first returns here.
        if (mWinners == null || mFragmentLayout == null || getActivity() == null) {
            return;
        }

        mFragmentLayout.setAdapter(new WinnerPagerAdapter(getChildFragmentManager(), mWinners));
        // The pager starts on page 0, so left is always dimmed; right is dimmed only when there is
        // no second page.
        mLeftView.setAlpha(MIN_ALPHA);

        if (mWinners.size() <= 1) {
            mRightView.setAlpha(MIN_ALPHA);
        }
    }

    private void initWinners() {
        AsyncJob.doInBackground(() -> {
            // Runs off the main thread; the whole load, including the network query, happens
            // inside this job.
            Promotion promotion = (Promotion) getArguments().getSerializable("promotion");

            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            List<WinnerData> winners = dbHelper.getWinnersByPromotion(promotion.getParseId());
            dbHelper.close();

            if (winners != null) {
                List<String> ids = new ArrayList<>();
                String currentPlayerId = Settings.getPlayer().getParseId();

                int dataSize = winners.size();
                for (int pos = 0; pos < dataSize; pos++) {
                    WinnerData data = winners.get(pos);

                    for (WinnerData.Player player : data.getWinners()) {
                        // remember the first screen that shows the current player
                        if (mFirstUserScreenPosition == -1 && currentPlayerId.equalsIgnoreCase(player.getImageName())) {
                            mFirstUserScreenPosition = pos;
                            mUserSawHimself = pos == 0;
                        }

                        String id = player.getImageName();

                        // Only ids not yet in PlayerCache are queried, which keeps the Parse
                        // request limited to players the pages cannot draw yet.
                        if (!PlayerCache.getInstance().contains(id)) {
                            ids.add(id);
                        }
                    }
                }

                ParseQuery playerQuery = ParseQuery.getQuery("Player").whereContainedIn("objectId", ids);
                try {
                    List players = playerQuery.find();
                    PlayerCache.getInstance().addPlayers(players);
                } catch (ParseException e) {
                    // A failed query is only logged; the winners are still shown, with the missing
                    // players left out of the cache.
                    L.e(e);
                }
            }
            // The list is handed over, once its players are cached, and views are touched on the
            // main thread only.
            AsyncJob.doOnMainThread(() -> {
                // When the database returned null, mWinners stays null, setData returns early and
                // both arrows ignore clicks.
                mWinners = winners;
                setData();
            });
        });
    }

    private void initClicks() {
        mLeftView.setOnClickListener(v -> {
            if (mWinners == null) {
                return;
            }

            SoundFx.getInstance().playTap();

            // Stops at page 0 so the index never goes negative.
            if (mFragmentLayout.getCurrentItem() - 1 >= 0) {
                mFragmentLayout.setCurrentItem(mFragmentLayout.getCurrentItem() - 1);
            }

            refreshAlpha();
        });

        mRightView.setOnClickListener(v -> {
            if (mWinners == null) {
                return;
            }

            SoundFx.getInstance().playTap();
            int nextItem = mFragmentLayout.getCurrentItem() + 1;
            // With 3 pages, a click on page 2 gives nextItem 3, which is not below 3, so the pager
            // stays on the last page.
            if (nextItem < mWinners.size()) {
                mFragmentLayout.setCurrentItem(mFragmentLayout.getCurrentItem() + 1);
            }

            // mark that the user reached the screen showing himself
            if (nextItem == mFirstUserScreenPosition) {
                mUserSawHimself = true;
            }

            refreshAlpha();
        });
    }

    private void refreshAlpha() {
        // Uses the page after the move. For example, on page 1 of 3 both arrows are at full alpha,
        // and on page 2 only the right one is dimmed.
        if (mFragmentLayout.getCurrentItem() <= 0) {
            mLeftView.setAlpha(MIN_ALPHA);
        } else {
            mLeftView.setAlpha(1f);
        }

        if (mFragmentLayout.getCurrentItem() == (mWinners.size() - 1)) {
            mRightView.setAlpha(MIN_ALPHA);
        } else {
            mRightView.setAlpha(1f);
        }
    }
}
