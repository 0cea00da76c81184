/*
 * Base screen for a content item's leaderboard: it shows the player's name and picture, plus the
 * player's score and rank once a leaderboard load succeeds. onCreate seeds the row from
 * LeaderboardCache and starts a load through LeaderboardManager, which reports back to onFinished;
 * onFinished records the status and row, then refreshScore draws either the row or placeholders.
 * Subclasses supply the layout, content id and post-game recap, and mGameStarted and mAdWatched
 * steer what onResume does.
 */
package com.nortedor.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortedor.R;
import com.nortedor.activity.MainActivity;
import com.nortedor.activity.dialog.ProfileActivity;
import com.nortedor.api.Callback;
import com.nortedor.api.LeaderboardManager;
import com.nortedor.model.LeaderboardRow;
import com.nortedor.model.LeaderboardRowResult;
import com.nortedor.model.Player;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.nortedor.util.LeaderboardCache;
import com.nortedor.util.Settings;
import com.nortedor.util.SoundFx;
import com.nortedor.util.imageloader.GlideImageLoader;
import com.github.piasy.biv.view.BigImageView;

public abstract class BaseDetailFragment extends BaseReceiverFragment implements Callback<LeaderboardRowResult> {

    protected static final int STATUS_ERROR = -1;
    protected static final int STATUS_IN_PROGRESS = 1;
    protected static final int STATUS_DONE = 2;

    protected View mLeaderboardLayout;
    protected LinearLayout mDaysLayout;
    protected View mTicketsLayout;
    protected View mPrizeLayout;

    protected TextView mRankLabelView;
    protected TextView mRankView;

    protected TextView mScoreLabelView;
    protected TextView mScoreView;

    protected TextView mUsernameView;
    protected ImageView mProfileImageView;

    protected LeaderboardRow mLeaderboardRow;
    /**
     * Starts at 0, which matches none of the status constants, so only a load finishing without
     * error lets refreshScore draw the row.
     */
    protected volatile int mLeaderboardUpdateStatus;
    protected Player mPlayer;

    protected boolean mGameStarted;
    protected boolean mAdWatched;

    protected TextView mRankHashTagView;
    protected TextView mScorePtsView;

    protected LeaderboardRowResult mLeaderboardRowResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPlayer = Settings.getPlayer();

        initOnCreate();

        // get cache if any
        LeaderboardCache cache = LeaderboardCache.getInstance();
        // A cached row is stored here but is not drawn until a load completes without error, since
        // refreshScore also requires STATUS_DONE.
        if(cache != null && cache.has(getContentId())){
            mLeaderboardRowResult = cache.getResult(getContentId());
            mLeaderboardRow = cache.getPlayerRow(getContentId());
        }

        loadLeaderboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        mScoreView = view.findViewById(R.id.textBestScoreValue);
        mScoreLabelView = view.findViewById(R.id.textBestScoreLabel);

        mRankView = view.findViewById(R.id.textCurrentRankValue);
        mRankLabelView = view.findViewById(R.id.textCurrentRankLabel);

        mUsernameView = view.findViewById(R.id.textUsername);
        mProfileImageView = view.findViewById(R.id.imageProfile);

        mDaysLayout = view.findViewById(R.id.layoutDays);

        mTicketsLayout = view.findViewById(R.id.layoutTickets);
        mPrizeLayout = view.findViewById(R.id.layoutPrize);
        mLeaderboardLayout = view.findViewById(R.id.layoutLeaderboard);

        mRankHashTagView = view.findViewById(R.id.textRankHashtag);
        mScorePtsView = view.findViewById(R.id.textScorePts);

        initBackground(view);
        initImageView();
        initUserData();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If the load from onCreate is still in progress this call returns without starting
        // another, and refreshScore shows placeholders until onFinished runs.
        loadLeaderboard();
        refreshScore();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After an ad the method returns before anything else, so neither the recap nor a reload
        // happens and mGameStarted is left as it is.
        if(mAdWatched) return;

        if (mGameStarted) {
            SoundFx.getInstance().playBrandedHomeMusic();
            showRecapAfterGame();
        }

        loadLeaderboard();

        // The flag is cleared only after loadLeaderboard, so that load passes true to
        // reloadLeaderboard after a game.
        mGameStarted = false;
    }

    protected void initOnCreate() {

    }

    @Override
    protected void onBroadcastReceived(Intent intent) {

    }

    protected void loadLeaderboard() {
         // Only one load runs at a time; a call made during a load is dropped rather than queued.
         if(mLeaderboardUpdateStatus == STATUS_IN_PROGRESS) return;

        if(getActivity() != null) showLoading();

        mLeaderboardUpdateStatus = STATUS_IN_PROGRESS;
        LeaderboardManager.reloadLeaderboard(mGameStarted, getContentId(), this);
    }

    protected void onRefreshScore() {
        if(mLeaderboardRow == null) return;

        setScore(mLeaderboardRow.getTotalScore());

        setRank(mLeaderboardRow.getPosition());
    }

    protected void setScore(int score){
        // A score of 0 is shown as "-" with the pts label hidden; setRank treats rank 0 the same
        // way.
        if(score == 0) {
            mScoreView.setText("-");
            mScorePtsView.setVisibility(View.GONE);
        }else{
            mScoreView.setText(String.valueOf(score));
            mScorePtsView.setVisibility(View.VISIBLE);
        }
    }

    protected void setRank(int rank){
        if(rank == 0) {
            mRankView.setText("-");
            mRankHashTagView.setVisibility(View.GONE);
        }else{
            mRankView.setText(String.valueOf(rank));
            mRankHashTagView.setVisibility(View.VISIBLE);
        }
    }

    protected abstract int getLayoutResId();

    protected abstract String getContentId();

    protected abstract void showRecapAfterGame();

    protected void initImageView() {
        mPlayer.loadImage(mProfileImageView);
        mProfileImageView.setOnClickListener(view -> {
            SoundFx.getInstance().playTap();
            getContext().startActivity(new Intent(getContext(), ProfileActivity.class));
        });
    }

    protected void initBackground(View view) {
        BigImageView backgroundView = view.findViewById(R.id.imageBackground);
        backgroundView.showImage(Uri.parse(CommonUtil.getResourcePath(view.getContext(), R.drawable.background_menu)));
        backgroundView.setImageViewFactory(GlideImageLoader.FIXED_IMAGE_FACTORY);
    }

    protected void initUserData() {
        mUsernameView.setText(mPlayer.getUsername());
    }

    protected LinearLayout.LayoutParams getDayViewParams() {
        // Zero width with weight 1 makes each day view take an equal share of the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;

        return params;
    }

    @Override
    public void onFinished(LeaderboardRowResult result, Exception error) {
        // Any error marks STATUS_ERROR even if a result arrived; a non-null result still replaces
        // the stored row, but refreshScore will then show placeholders.
        mLeaderboardUpdateStatus = error == null ? STATUS_DONE : STATUS_ERROR;

        if(result != null) {
            mLeaderboardRowResult = result;
            mLeaderboardRow = result.getPlayerRow();
            L.d("LB_ROW_RESULT", mLeaderboardRow + "");
        }

        // View updates are skipped once the context is no longer valid or the host is not
        // MainActivity, though the status and row above are still kept.
        if(CommonUtil.isContextValid(getContext()) &&
                getActivity() instanceof MainActivity) {
            hideLoading();

            if(error != null) {
                Toast.makeText(getContext(), CommonUtil.getErrorMessage(error), Toast.LENGTH_LONG).show();
            }

            refreshScore();
        }
    }

    protected void refreshScore() {
         // Placeholders are drawn when the load has not finished cleanly or there is no row;
         // before the view exists, nothing is drawn.
         if (mScoreView == null ||
                mLeaderboardUpdateStatus != STATUS_DONE ||
                 mLeaderboardRow == null) {
             // set default values
            if(mScoreView != null) {
                mScoreView.setText("-");
                mRankView.setText("-");
                mRankHashTagView.setVisibility(View.GONE);
                mScorePtsView.setVisibility(View.GONE);
            }
            return;
        }

        onRefreshScore();
    }
}
