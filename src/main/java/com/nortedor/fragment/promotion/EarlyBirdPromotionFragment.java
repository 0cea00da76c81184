/*
 * Home screen for an early-bird or team-up promotion that plays for tickets. Once the view is
 * built it shows one-time info dialogs, each suppressed afterwards by a Settings flag. It swaps
 * the base layout for its own labels while the early-bird phase runs, and it marks at most one
 * game as replayable. That game is the one with the lowest score, and the marking is redone
 * whenever the open event is set up or the scores are refreshed.
 */
package com.nortedor.fragment.promotion;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;

import com.nortedor.R;
import com.nortedor.api.serivce.UserService;
import com.nortedor.model.LeaderboardRow;
import com.nortedor.model.event.GameType;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.L;
import com.nortedor.util.Settings;
import com.nortedor.view.PromotionHomePlayView;
import com.nortedor.view.TicketPromotionHomeWeight;

import java.util.Calendar;
import java.util.TimeZone;

public class EarlyBirdPromotionFragment extends BasePromotionFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPromotionHomeWeight = new TicketPromotionHomeWeight();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A promotion still to be announced gets no dialogs.
        if (mPromotion.isTba()) {
            return;
        }

        // The last-call and early-bird dialogs can both appear on one visit, but the team-up info
        // is shown only when the early-bird info is not.
        if (mPromotion.isContestOpen() && !Settings.isEarlyBirdLastCallShowed()) {
            Dialogs.message(getContext(), getString(R.string.home_early_bird_last_call));
            Settings.saveEarlyBirdLastCallShowed(true);
        }

        if (mPromotion.isEarlyBirdOpen() && !Settings.isEarlyBirdInfoShowed()) {
            Dialogs.message(getContext(), getString(R.string.home_early_bird_info));
            Settings.saveEarlyBirdInfoShowed(true);
        } else if (mPromotion.isTeamUpPromotion() && !Settings.isTeamUpInfoShowed() && !UserService.shouldHideTeamUpAds()) {
            Dialogs.message(getContext(), getString(R.string.home_team_up_info));
            Settings.saveTeamUpInfoShowed(true);
        }
    }

    @Override
    protected void initGameLayout() {
        // TBA, open contest and closed cases use the base layout
        if (mPromotion.isTba() || mPromotion.isContestOpen() || mPromotion.isClosed()) {
            super.initGameLayout();
            return;
        }

        mPromoCounterView.setVisibility(View.GONE);
        // Before the early-bird window opens the label reads practice; once it is open it reads
        // warm up.
        mPracticeLabel.setText(mPromotion.isEarlyBirdOpeningInTheFuture() ? R.string.home_practice : R.string.home_warm_up);
        mGoForTicketsView.setText(R.string.home_go_for_tickets);
        mBonusLabelView.setText(R.string.home_bonus);
        mHappyHourLabelView.setText(R.string.home_happy_hour);

        // A blocked player gets the future layout with the blocked state laid over it, while an
        // unplayable promotion gets only the future layout.
        if (Settings.isPlayerBlockedFromPromotion(mPromotion.getParseId())) {
            initFutureEvent();
            initBlockedEvent();
        } else if (!mPromotion.canBePlayed()) {
            initFutureEvent();
        } else {
            initOpenEvent();
        }
    }

    @Override
    protected void initOpenEvent() {
        super.initOpenEvent();

        checkForReplay();
    }

    @Override
    protected String getFullPrizeString(String prize) {
        // The prize text ends in a team-up or early-bird suffix, depending on the promotion's
        // type.
        return new StringBuilder()
                .append(prize)
                .append(getString(mPromotion.isTeamUpPromotion() ? R.string.home_team_up_prize : R.string.home_early_bird_prize))
                .toString();
    }

    @Override
    protected void onRefreshScore() {
        super.onRefreshScore();

        checkForReplay();
    }

    private void checkForReplay() {
        // Replay applies only in the early-bird phase and only to a player who is not blocked.
        if (mPromotion.isTba() || mPromotion.isContestOpen() || mPromotion.isClosed() || mBlocked) {
            return;
        }

        if (isReplayAllowed()) {
            GameType gameType = getLowestScoreGameType();

            // Every view is reset on each call, so the replay flag never stays on a game that is
            // no longer the lowest.
            for (PromotionHomePlayView view : mPromotionHomePlayViews) {
                if (view == null) {
                    continue;
                }

                if (view.getGameType() == gameType) {
                    view.addExtraTextView(R.string.home_play_again, CommonUtil.getColor(R.color.white));
                    view.setReplayAllowed(true);
                } else {
                    view.setReplayAllowed(false);
                }
            }
        } else {
            for(PromotionHomePlayView view : mPromotionHomePlayViews) {
                if(view != null) {
                    view.setReplayAllowed(false);
                }
            }
        }
    }

    private boolean isReplayAllowed() {
        // No leaderboard row or no scores means no replay, which also keeps getLowestScoreGameType
        // from returning null here.
        if (mLeaderboardRow == null || mLeaderboardRow.getScores() == null) {
            return false;
        }

        // Replay requires a positive score in the third game.
        if (mLeaderboardRow.getScore(GameType.GAME_3) <= 0) {
            return false;
        }

        Calendar now = Calendar.getInstance();
        now.setTime(mLeaderboardRow.getReplayedAt());

        // An unknown or malformed time zone is only logged, and the calendar keeps its default
        // zone.
        try {
            now.setTimeZone(TimeZone.getTimeZone(mPromotion.getTimeZone()));
        } catch (Exception ex) {
            L.w(ex);
        }

        // A last replay on another day allows a new one, and so does a positive replay count. For
        // example, a replay made today with a count of 0 blocks further replays until tomorrow.
        return !DateUtils.isToday(now.getTimeInMillis()) || mLeaderboardRow.getReplayCount() > 0;
    }

    private GameType getLowestScoreGameType() {
        if (mLeaderboardRow == null) {
            return null;
        }

        // The lowest score is picked from the first three game types.
        return mLeaderboardRow.getLowestScoreGameType(GameType.GAME_1, GameType.GAME_2, GameType.GAME_3);
    }
}
