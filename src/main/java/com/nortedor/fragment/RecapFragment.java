/*
 * Replays the result of a finished game on the navbar and lists the quiz answers in a five-column
 * grid. onCreate loads the cached result for the promotion and game type and counts the correct
 * answers. mRunnable then steps through the result, correct-answer, duration, score and best-score
 * screens, one every DISPLAY_DURATION ms, and when it finishes hands off to mResultRunnable, which
 * cycles the subtitle indefinitely. Both runnables stop themselves once the fragment is detached
 * or back is pressed. Tapping an answer opens AnswersActivity, and its result reselects the tile
 * and animates it back.
 */
package com.nortedor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedor.R;
import com.nortedor.activity.AnswersActivity;
import com.nortedor.adapter.RecapAdapter;
import com.nortedor.model.GameResultCache;
import com.nortedor.model.LeaderboardRow;
import com.nortedor.model.QuizItem;
import com.nortedor.model.event.GameType;
import com.nortedor.model.event.Promotion;
import com.nortedor.util.Dialogs;
import com.nortedor.util.LeaderboardCache;
import com.nortedor.util.Rq;
import com.nortedor.util.Settings;
import com.nortedor.util.SoundFx;
import com.nortedor.util.game.ScoreManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecapFragment extends BaseReceiverFragment implements RecapAdapter.OnClickListener{

    private static final String ARG_PROMOTION = "promotion";
    private static final String ARG_GAME_TYPE = "gameType";

    /**
     * Time each recap screen stays up, in milliseconds.
     */
    private static final int DISPLAY_DURATION = 2500;

    private Promotion mPromotion;
    private GameType mGameType;
    private ArrayList<QuizItem> mQuizItems;
    private List<Boolean> mAnswers;

    private RecyclerView mParentView;
    private RecapAdapter mAdapter;

    /**
     * Display position in loop
     * 1 - results
     * 2 - correct answers
     * 3 - duration
     * 4 - total score
     * 5 - total score with bonus (if available), otherwise best score
     * 6 - best score (if bonus available), otherwise results
     * 7 - results title
     */
    private int mDisplay = 1;
    /**
     * Display position in loop under results
     * 1 - correct answers
     * 2 - duration
     * 3 - total score
     */
    private int mResultDisplay = 1;
    /**
     * Durations are in milliseconds, except mFullScoreDuration, which showDuration multiplies by
     * 1000 and so is in seconds.
     */
    private int mCorrectAnswers, mScore, mDuration, mFullScoreDuration;
    /**
     * Set on back press; both runnables check it and stop rescheduling.
     */
    private boolean mBackPressed;

    private Handler mHandler = new Handler();

    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isAdded() || mBackPressed) {
                mHandler.removeCallbacks(this);
                return;
            }

            boolean continueLoop = true;
            // A bonus counts only when the game type earns one and the matching ScoreManager bonus
            // is positive. It changes what screens 5 and 6 show and adds screen 7.
            boolean hasBonus = (mGameType == GameType.HAPPY_HOUR_1 && ScoreManager.getInstance().getHappyHourBonusScore() > 0) ||
                    mGameType == GameType.HAPPY_HOUR_2 && ScoreManager.getInstance().getHappyHourBonusScore() > 0 ||
                    mGameType == GameType.BONUS_1 && ScoreManager.getInstance().getVideoBonusScore() > 0 ||
                    mGameType == GameType.BONUS_2 && ScoreManager.getInstance().getVideoBonusScore() > 0;
            // Without a bonus the sequence is 1-2-3-4-5 (best score)-6 (results, stop). With a
            // bonus it is 1-2-3-4-5 (total with bonus)-6 (best score)-7 (title, stop), so case 7
            // is reached only when there is a bonus.
            switch (mDisplay) {
                case 1:
                    showResults();
                    break;
                case 2:
                    showCorrectAnswers();
                    break;
                case 3:
                    showDuration();
                    break;
                case 4:
                    showTotalScore();
                    break;
                case 5:
                    if (hasBonus) {
                        showTotalScoreWithBonus();
                    } else {
                        showBestScore();
                    }
                    break;
                case 6:
                    if (hasBonus) {
                        showBestScore();
                    } else {
                        showResults();
                        continueLoop = false;
                    }
                    break;
                case 7:
                    getMainActivity().getNavbarController().animateTitle(getString(R.string.recap_results));
                    continueLoop = false;
                    break;
                default:
                    break;
            }

            // Each continuing step advances mDisplay and reschedules itself. Stopping hands
            // control to mResultRunnable right away.
            if (continueLoop) {
                mDisplay++;
                mHandler.postDelayed(this, DISPLAY_DURATION);
            } else {
                mHandler.removeCallbacks(this);
                mHandler.post(mResultRunnable);
            }
        }
    };

    private Runnable mResultRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded() || mBackPressed) {
                mHandler.removeCallbacks(this);
                return;
            }

            String subtitle;
            // Rotates correct answers, seconds and points every DISPLAY_DURATION ms with no end.
            // For example, an mDuration of 12400 formats as "12" seconds.
            if (mResultDisplay == 1) {
                subtitle = getString(R.string.recap_correct_num, mCorrectAnswers);
                mResultDisplay = 2;
            } else if (mResultDisplay == 2) {
                subtitle = getString(R.string.recap_secs, String.format(Locale.US, "%.0f", (float) mDuration / 1000));
                mResultDisplay = 3;
            } else {
                subtitle = getString(R.string.recap_points, mScore);
                mResultDisplay = 1;
            }

            getMainActivity().getNavbarController().animateSubtitle(subtitle);
            mHandler.postDelayed(this, DISPLAY_DURATION);
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Leave the screen if there is no cached game result
        if (GameResultCache.getInstance() == null) {
            goBack();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPromotion = (Promotion) getArguments().getSerializable(ARG_PROMOTION);
        mGameType = (GameType) getArguments().getSerializable(ARG_GAME_TYPE);

        // With no entry the fragment keeps its default fields: null items and answers, a score of
        // zero, and no display loop.
        GameResultCache.Entry entry = GameResultCache.getInstance().get(mPromotion.getParseId(), mGameType);
        if (entry == null) {
            return;
        }
        mQuizItems = entry.getQuizItems();
        mAnswers = entry.getAnswers();
        mScore = entry.getScore();
        mDuration = entry.getDuration();
        mFullScoreDuration = entry.getFullScoreDuration();
        // Counts the true entries: 7 true out of 10 answers gives 7.
        if (mAnswers != null) {
            mCorrectAnswers = 0;
            for (Boolean b : mAnswers) {
                if (b) {
                    mCorrectAnswers++;
                }
            }
        }

        // Must run after mAnswers is set, because that value decides between the score-only screen
        // and the timed loop.
        showAchievements();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParentView = (RecyclerView) inflater.inflate(R.layout.fragment_recap, container, false);
        // The adapter is sized from the activity's content area as it measures at this moment, not
        // from this fragment's own views.
        ViewGroup contentLayout = getMainActivity().findViewById(R.id.layoutContent);
        mAdapter = new RecapAdapter(mQuizItems, mAnswers, this,
                contentLayout.getWidth(), contentLayout.getHeight(), getNavbarController());

        RecyclerView recyclerView = mParentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        recyclerView.setAdapter(mAdapter);
        return mParentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Turn off clipping on the parent layouts so scaled images can draw outside their bounds
        setClip(false);
    }

    @Override
    public boolean onBackPressed() {
        if (!canCloseFragment()) {
            return true;
        }
        // The rating prompt appears once per player, only for game types ordered at or after
        // GAME_1 with a score of at least 900. The asked flag is saved right after the prompt is
        // shown.
        if (mGameType != null && mGameType.ordinal() >= GameType.GAME_1.ordinal() && mScore >= 900 && !Settings.isRatingAsked(Settings.getPlayer().getParseId())) {
            Dialogs.showRatingDialogChain(getActivity());
            Settings.saveRatingAsked(Settings.getPlayer().getParseId());
        }
        // Setting the flag before leaving stops both runnables at their next run, and clipping is
        // restored before the view is popped.
        mBackPressed = true;
        setClip(true);
        goBack();
        return true;
    }

    private void goBack() {
        // Resets the navbar titles, then sets them back to the promotion's title, location and
        // date. Without a promotion, only the pop happens.
        if (getNavbarController() != null && mPromotion != null) {
            getNavbarController().resetTitles();
            getNavbarController().animateTitleLayout(getString(R.string.home_promotion_title, mPromotion.getTitle(), mPromotion.getLocation()), mPromotion.getDateForNavbar(), false);
        }
        if (getActivity() != null) {
            getMainActivity().popFragment();
        }
    }

    /**
     * Walks up from the recap view, switching padding and child clipping on each ViewGroup. It
     * stops below the content root, which is left unchanged, or at the first parent that is not a
     * ViewGroup.
     */
    private void setClip(boolean clip) {
        ViewParent parent = mParentView;
        do {
            ((ViewGroup) parent).setClipToPadding(clip);
            ((ViewGroup) parent).setClipChildren(clip);
            ViewParent temp = parent.getParent();
            if (temp instanceof ViewGroup) {
                parent = temp;
            } else {
                parent = null;
            }
        } while (parent != null && ((ViewGroup) parent).getId() != android.R.id.content);
    }

    private void showAchievements() {
        if (mAnswers == null) { // Without answers only the total score is shown
            showTotalScore();
        } else if (mDisplay == 1) { // Start the display loop only once
            mHandler.postDelayed(mRunnable, DISPLAY_DURATION);
        }
    }

    private void showResults() {
        getMainActivity().getNavbarController().animateTitleLayout(getString(R.string.recap_results), getString(R.string.recap_points, mScore), false);
    }

    private void showCorrectAnswers() {
        int titleId = mCorrectAnswers > 1 ? R.string.recap_correct_answers : R.string.recap_correct_answer;
        getNavbarController().animateTitleLayout(getString(titleId), "" + mCorrectAnswers, false);
    }

    private void showDuration() {
        String subTitle;
        // Gives the signed offset from the full-score time in ms. With 30 s as the full-score
        // time, 28400 ms played gives -1600, shown as "1.6" under, and 31200 ms gives 1200, shown
        // as "1.2" over. 35000 ms is 3000 or more over, so the plain total of "35" seconds is
        // shown.
        float rightOnTime = mDuration - mFullScoreDuration * 1000;
        // Counts as right on time only when the offset rounds to zero, that is, within about half
        // a millisecond.
        if (Math.round(rightOnTime) == 0) {
            subTitle = getString(R.string.recap_right_on_time);
        } else if (rightOnTime < 0) {
            subTitle = getString(R.string.recap_secs_under, String.format(Locale.US, "%.1f", rightOnTime * -1 / 1000));
        } else if (rightOnTime < 3000) {
            subTitle = getString(R.string.recap_secs_over, String.format(Locale.US, "%.1f", rightOnTime / 1000));
        } else {
            subTitle = getString(R.string.recap_secs, String.format(Locale.US, "%.0f", (float) mDuration / 1000));
        }
        getNavbarController().animateTitleLayout(getString(R.string.recap_game_duration), subTitle, false);
    }

    private void showTotalScore() {
        // Shows the score without its bonus: 950 points with a 100-point happy hour bonus displays
        // as 850.
        int score = mScore;
        if (mGameType == GameType.HAPPY_HOUR_1 || mGameType == GameType.HAPPY_HOUR_2) {
            score -= ScoreManager.getInstance().getHappyHourBonusScore();
        } else if (mGameType == GameType.BONUS_1) {
            score -= ScoreManager.getInstance().getVideoBonusScore();
        } else if (mGameType == GameType.BONUS_2) {
            score -= ScoreManager.getInstance().getVideoBonusScore();
        }
        getNavbarController().animateTitleLayout(getString(R.string.recap_total_score), getString(R.string.recap_points, score), false);
    }

    private void showTotalScoreWithBonus() {
        getNavbarController().animateTitleLayout(getString(R.string.recap_total_with_bonus), getString(R.string.recap_points, mScore), false);
    }

    private void showBestScore() {
        // Best of the cached leaderboard scores at positions 2..4 and the local score
        int bestScore = 0;
        // If the leaderboard cache has no row for this promotion, or the row's score array has
        // fewer than five entries, the best score falls back to this game's score alone.
        if (LeaderboardCache.getInstance() != null &&
                LeaderboardCache.getInstance().has(mPromotion.getParseId())) {
            LeaderboardRow row = LeaderboardCache.getInstance().getPlayerRow(mPromotion.getParseId());
            if (row.getScores() != null && row.getScores().length >= 5) {
                bestScore = Math.max(row.getScores()[2], bestScore);
                bestScore = Math.max(row.getScores()[3], bestScore);
                bestScore = Math.max(row.getScores()[4], bestScore);
            }
        }

        bestScore = Math.max(bestScore, mScore);

        String subtitle = getString(R.string.recap_points, bestScore);
        getNavbarController().animateTitleLayout(getString(R.string.recap_best_score), subtitle, false);
    }

    @Override
    public void showAnswers(int position) {
        // Locks sound stopping before the answers screen opens, which receives all quiz items and
        // the tapped position.
        SoundFx.getInstance().lockStop();
        if(getContext() != null) {
            Intent intent = AnswersActivity.getIntent(getContext(), mQuizItems, position);
            // The request code must match the check in onActivityResult.
            startActivityForResult(intent, Rq.ACTIVITY_ANSWERS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Rq.ACTIVITY_ANSWERS) {
            if (data != null) {
                // A missing extra passes -1 to the adapter's selection.
                int selectedPosition = data.getIntExtra("selected", -1);
                mAdapter.setSelected(selectedPosition);
            }
            getNavbarController().show();
            // Delays the adapter's return animation by 200 ms after the navbar is shown again.
            mParentView.postDelayed(() -> {
                mAdapter.animateBack(false);
            }, 200);
        }
    }

    /**
     * Both values go into the arguments and are read back in onCreate to look up the cached game
     * result.
     */
    public static RecapFragment newInstance(Promotion promotion, GameType type) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PROMOTION, promotion);
        args.putSerializable(ARG_GAME_TYPE, type);
        RecapFragment fragment = new RecapFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
