/*
 * Base quiz state that walks a question list by mPosition, sorting answers into right and wrong
 * lists alongside per-answer match flags and elapsed-time stamps. Subclasses fill mQuizItems and
 * override the empty hooks (pause, resume, score update, estimate) to add timing and scoring.
 * getTotalScore joins score and bonus and caps the sum at 1000.
 */
package com.nortedor.model;

import java.util.ArrayList;

public abstract class GameModel {
    protected ArrayList<QuizItem> mQuizItems = new ArrayList<>();
    protected ArrayList<QuizItem> mRightAnswers = new ArrayList<>();
    protected ArrayList<QuizItem> mWrongAnswers = new ArrayList<>();
    protected ArrayList<Boolean> mAnswerValues = new ArrayList<>();
    protected ArrayList<Long> mTimestamps = new ArrayList<>();
    protected int mPosition;
    public static final int FULL_SCORE_GAME_DURATION = 20;
    protected static final int ALLOWED_GAME_DURATION = 60;
    protected float mScore;
    protected float mBonusScore;
    protected int mTimePassed;
    protected long mStartTime;
    protected long mTotalAdditionalTime;
    protected long mCurrentAdditionalTime;
    protected int mRightAnswerStreak;
    protected boolean mScoreUpdated;

    public QuizItem getCurrentQuizItem() {
        // Throws once the game is over (mPosition equals the count), so check isOver first.
        return mQuizItems.get(mPosition);
    }

    public QuizItem getNextQuizItem() {
        if (mPosition + 1 < getCount()) {
            return mQuizItems.get(mPosition + 1);
        } else {
            return null;
        }
    }

    public int getCount() {
        return mQuizItems.size();
    }

    public QuizItem getItem(int position) {
        return mQuizItems.get(position);
    }

    public void answer(boolean val) {
        QuizItem item = getCurrentQuizItem();
        if (val == item.isCorrect()) {
            mRightAnswers.add(item);
        } else {
            mWrongAnswers.add(item);
        }
        // Stores whether the answer matched the item, not the raw answer value.
        mAnswerValues.add(val == item.isCorrect());
        // Elapsed game time without paused time; for example, a start at 1000, now at 9000 and
        // 2000 paused gives 6000.
        mTimestamps.add(System.currentTimeMillis() - mStartTime - mTotalAdditionalTime);
        mPosition++;
    }

    public boolean isOver() {
        return mPosition >= getCount();
    }

    public void start() {
        mPosition = 0;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    public int getTotalScore() {
        // The sum is rounded up before the cap: 412.2 + 30.5 = 442.7 becomes 443, and anything
        // over 1000 becomes 1000.
        return Math.min(1000, (int) Math.ceil(mScore + mBonusScore));
    }

    public int getTotalTime() {
        return mTimePassed;
    }

    public ArrayList<Boolean> getAnswerValues() {
        return mAnswerValues;
    }

    public ArrayList<Long> getTimestamps() {
        return mTimestamps;
    }

    /**
     * True once the start time is not in the future; while mStartTime is still 0 it is always
     * true.
     */
    public boolean checkTime() {
        return mStartTime <= System.currentTimeMillis();
    }

    public ArrayList<QuizItem> getRightAnswers() {
        return mRightAnswers;
    }

    public ArrayList<QuizItem> getWrongAnswers() {
        return mWrongAnswers;
    }

    public int estimateBestScoreWithCurrentPace() {
        return 0;
    }

    public void updateTotalScore() {

    }

    public int getFullScoreGameDuration() {
        return FULL_SCORE_GAME_DURATION;
    }
}
