/*
 * Promotion-quiz game model that adds scoring and timing on top of GameModel's question sequence.
 * start sets the base score, a bonus chosen by game type, and the clock. pause and resume add
 * paused time that is left out of elapsed time. answer adds per-answer and streak points before
 * advancing, and updateTotalScore applies a one-time time penalty. Before handing out the next
 * question, it may swap in a training-wheel question when ScoreManager judges the projected score
 * low enough.
 */
package com.nortedor.model;

import com.nortedor.api.serivce.UserService;
import com.nortedor.model.event.GameType;
import com.nortedor.model.event.PromotionQuiz;
import com.nortedor.util.L;
import com.nortedor.util.Settings;
import com.nortedor.util.game.ScoreManager;

public class EventGameModel extends GameModel {
    private PromotionQuiz mQuiz;

    public EventGameModel(PromotionQuiz quiz) {
        super();
        mQuiz = quiz;
        mQuizItems = quiz.getQuestions();
    }

    @Override
    public QuizItem getNextQuizItem() {
        // Returning here also keeps the index mPosition + 1 used below valid for mQuizItems.
        if (mPosition + 1 >= getCount()) {
            return null;
        } else {
            //Check if need to switch off-hand for Training Wheel Questions
            int scoreUnder20 = estimateBestScoreWithCurrentPace();
                    L.d("ESTIMATED_SCORE", scoreUnder20 + "pts");
            // All four must hold: ScoreManager approves the projected score, the hardware
            // coefficient is exactly 1, the player is not suspended, and the training-wheel list
            // has an item at the next index.
            if (ScoreManager.getInstance().shouldUseTrainingWheel(scoreUnder20)
                    && Settings.getHardwareCoefficient() == 1f
                    && !UserService.isPlayerSuspended()
                    && (mPosition + 1 < mQuiz.getTrainingWheelQuestions().size())) {
                        L.d("TRAINING_WHEEL", "Need to replace question at index: " + (mPosition + 1));
                // The swap edits the quiz's list in place; super sees it only if getQuestions
                // returns the same list the constructor stored in mQuizItems.
                mQuiz.getQuestions().set(mPosition + 1, mQuiz.getTrainingWheelQuestions().get(mPosition + 1));
            }
            return super.getNextQuizItem();
        }
    }

    @Override
    public void start() {
        super.start();
        mStartTime = System.currentTimeMillis();
        mTotalAdditionalTime = 0;
        // Each start resets the score to the base value, discarding points from any earlier run.
        mScore = ScoreManager.getInstance().getBaseScore();
        // Both happy-hour types get the happy-hour bonus, both bonus types get the video bonus,
        // and any other type, null included, starts with no bonus.
        if (mQuiz.getGameType() == GameType.HAPPY_HOUR_1 || mQuiz.getGameType() == GameType.HAPPY_HOUR_2) {
            mBonusScore = ScoreManager.getInstance().getHappyHourBonusScore();
        } else if (mQuiz.getGameType() == GameType.BONUS_2) {
            mBonusScore = ScoreManager.getInstance().getVideoBonusScore();
        } else if (mQuiz.getGameType() == GameType.BONUS_1) {
            mBonusScore = ScoreManager.getInstance().getVideoBonusScore();
        } else {
            mBonusScore = 0f;
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Holds the pause timestamp for now; resume turns it into a duration.
        mCurrentAdditionalTime = System.currentTimeMillis();
    }

    @Override
    public void resume() {
        super.resume();
        // Skips a resume with no earlier pause. Example: paused at 10000 ms and resumed at 13000
        // ms adds 3000 ms to mTotalAdditionalTime.
        if (mCurrentAdditionalTime > 0) {
            mCurrentAdditionalTime = System.currentTimeMillis() - mCurrentAdditionalTime;
            mTotalAdditionalTime += mCurrentAdditionalTime;
            mCurrentAdditionalTime = 0;
        }
    }

    @Override
    public void updateTotalScore() {
        super.updateTotalScore();
        // The penalty is applied only once per model, however often this is called.
        if (mScoreUpdated) {
            return;
        }
        mScoreUpdated = true;
        mTimePassed = (int) (System.currentTimeMillis() - mStartTime - mTotalAdditionalTime);
        int seconds = mTimePassed / 1000;
        // Example: 26 s elapsed gives extraTime 6, the seconds beyond the 20 s full-score window.
        int extraTime = seconds - FULL_SCORE_GAME_DURATION;

        float tooFastScoreTime = ScoreManager.getInstance().getTooFastAnswerTimeFrame() * FULL_SCORE_GAME_DURATION;
        // Finishing under 20 s is penalised only inside the too-fast window. With a frame of 0.5
        // the window is 10 s, so finishing in 7 s gives extraTime (10 - 7) * 2 = 6, while 12 s
        // returns with no penalty.
        if (seconds < FULL_SCORE_GAME_DURATION) {
            if (tooFastScoreTime >= seconds) {
                extraTime = (int) ((tooFastScoreTime - seconds) * 2);
            } else {
                return ;
            }
        }

        double percentage = ScoreManager.getInstance().getPenaltyPercentageForExtraGameDuration(extraTime);
        // Score and bonus shrink by the same factor; a 0.1 penalty turns 500 into 450.
        mScore = (int) Math.round(mScore * (1d - percentage));
        mBonusScore = (int) Math.round(mBonusScore * (1d - percentage));
    }

    @Override
    public void answer(boolean correct) {
        QuizItem item = getCurrentQuizItem();
        float scoreAdded = 0;
        float bonusScoreAdded = 0;
        // The answer counts as right when the player's value matches the item's isCorrect value.
        if (correct == item.isCorrect()) {
            mRightAnswerStreak++;
            scoreAdded = ScoreManager.getInstance().getRightScoreValue();
            // The streak is incremented first, so the first right answer asks for the bonus at
            // streak 1.
            bonusScoreAdded = ScoreManager.getInstance().getScoreAfterStreak(mRightAnswerStreak);
        } else {
            mRightAnswerStreak = 0;
            scoreAdded = ScoreManager.getInstance().getWrongScoreValue();
        }
        mScore += scoreAdded;
        mBonusScore += bonusScoreAdded;
        mQuiz.addQuestionDisplayed(item.getQuestionParseId());
        // super.answer comes last because it advances mPosition; calling it earlier would shift
        // the current item.
        super.answer(correct);
    }

    @Override
    public int estimateBestScoreWithCurrentPace() {
        // Passes the capped total score and the pause-adjusted timing so the projection ignores
        // paused time.
        return ScoreManager.getInstance().estimateBestScore(getTotalScore(), mPosition, mRightAnswerStreak, mStartTime, mTotalAdditionalTime, FULL_SCORE_GAME_DURATION);
    }
}
