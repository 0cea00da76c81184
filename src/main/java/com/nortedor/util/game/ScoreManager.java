package com.nortedor.util.game;

import android.text.TextUtils;

import com.nortedor.crypto.Crypto;
import com.nortedor.util.L;
import com.nortedor.util.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manages various score related values
 */
public class ScoreManager {

	private static final ScoreManager INSTANCE = new ScoreManager();

	private int mTrainingWheelScoreLimit = 700;
	private int mTrainingWheelTimeLimit = 20; //s
	private int mInviteBonusScore = 25;
	private int mHappyHourBonusScore = 25;
	private int mVideoBonusScore = 10; //score boost when watching a video after a correct answer
	private int mBaseScore = 100;
	private float mRightScoreValue = 20f;
	private float mWrongScoreValue = 0f;
	private float mTooFastAnswerTimeFrame = 4f; //s
	/**
	 * Index is the streak count; values are bonus points added to a right answer. Replaced by
	 * server values in update.
	 */
	private List<Float> mStreakBonusPoints =
		Arrays.asList(0f, 0f, 10f, 10f, 15f, 15f, 20f, 20f, 20f,
			25f, 25f, 25f, 30f, 30f, 30f, 35f, 35f, 35f, 40f, 40f, 40f);

	private ScoreManager() {
	}

	public static ScoreManager getInstance() {
		return INSTANCE;
	}

	public void init() {
		String encryptedScoreString = Settings.getServerScoreString();
		if (!TextUtils.isEmpty(encryptedScoreString)) {
			update(encryptedScoreString);
		}
	}

	/**
	 * @param encryptedScoreString - string fetched from server*/
	public void update(String encryptedScoreString) {
		// Server values arrive as one encrypted string of at least 10 fields split by "|"; fewer
		// fields leaves every default unchanged. Any field that fails to parse keeps its previous
		// value.
		String decryptedString = Crypto.decrypt(encryptedScoreString);
		String[] params = decryptedString.split("\\|");
		if (params.length < 10) {
			return;
		}

		//Add 1000 - mBaseScore - (mRightScoreValue * rounds(20)) scores with the following phases

		mBaseScore = toInt(params[0], mBaseScore);
		mRightScoreValue = toFloat(params[1], mRightScoreValue);
		mWrongScoreValue = toFloat(params[2], mWrongScoreValue);
		mInviteBonusScore = toInt(params[3], mInviteBonusScore);
		mHappyHourBonusScore = toInt(params[4], mHappyHourBonusScore);
		mTrainingWheelScoreLimit = toInt(params[5], mTrainingWheelScoreLimit);
		mTrainingWheelTimeLimit = toInt(params[6], mTrainingWheelTimeLimit);
		mTooFastAnswerTimeFrame = toFloat(params[7], mTooFastAnswerTimeFrame);
		mVideoBonusScore = toInt(params[9], mVideoBonusScore);

		// Field 8 holds streak weights split by "*". They are scaled to share the bonus left over.
		// Example with defaults: 1000 - 100 - 20 * 20 = 500, so weights 1*1*2 give 125, 125 and
		// 250. If all weights are 0 the division gives NaN values.
		String[] streakPoints = params[8].split("\\*");
		//We should understand that how many percent of the remaining bonus is given by the streak point
		//(1000 - mBaseScore - (mRightScoreValue * rounds(20)))
		float pointSum = 0;
		for (String s : streakPoints) {
			pointSum += toFloat(s, 0);
		}
		int remainingBonus = (int) (1000 - mBaseScore - (mRightScoreValue * 20));
		List<Float> pointList = new ArrayList<>();
		for (String s : streakPoints) {
			float p = toFloat(s, 0);
			pointList.add(p / pointSum * remainingBonus);
		}
		mStreakBonusPoints = pointList;
	}

	public boolean shouldUseTrainingWheel(float userScore) {
		return userScore < mTrainingWheelScoreLimit;
	}

	/**
	 * Streaks past the end of the list earn no bonus.
	 */
	public int getScoreAfterStreak(int streak) {
		if (streak < mStreakBonusPoints.size()) {
			return mStreakBonusPoints.get(streak).intValue();
		} else {
			return 0;
		}
	}

	/**
	 * @param time: The extra game duration time in minute
	 * @return The percentage of the penalty
	 */
	public double getPenaltyPercentageForExtraGameDuration(float time) {
		// First going to add all minute's penalty until we reach x minute
		double sum = 0;
		// Adds the full rate of each whole minute before the current one, then a tenth of the next
		// rate per started tenth of a minute. Example 1.35: 0.10, then part 3, number 2, adds 0.01
		// / 10 * 4 for 0.104. The total is capped at 90%.
		int number = (int) Math.floor(time);
		for (int i = 0; i < number; i++) {
			sum += getPenaltyPercentage(i);
		}
		// When x minute is reached we need to calculate the penalty for x - 1, x - 2, ... x - x.0
		// First calculate which is x.0 - x.9
		int part = (int) Math.floor(time * 10);
		part = part % 10;
		number += 1;
		// Dividing the last penalty percentage by 10 will assure that the increment
		// is spread out on 10 decimal numbers 0.0 - 0.9, otherwise the incrementing part
		// of the penalty would happen only at x.0
		sum += ((getPenaltyPercentage(number) / 10) * (part + 1));
		return Math.min(sum, 0.9);
	}


	/**
	 * @param currentScore: The score reached so far
	 * @param answeredNumber: The number of questions the user was asked
	 * @param streak: The current streak
	 * @param gameStartingTime: The timestamp when the game begun
	 * @param extraGameDuration: Extra game duration in mil sec
	 * @param answerTimeLimit: The time in seconds which is given for the user
	 *                         to take more then 20 sec to answer 20 questions
	 * @return Estimate score: The best score which can be reached by a player to end the game
	 **/
	public int estimateBestScore(int currentScore, int answeredNumber, int streak,
	                             long gameStartingTime, long extraGameDuration,
	                             int answerTimeLimit) {
		// Assumes every remaining answer of the 20 is right and the streak keeps growing, giving
		// an upper bound.
		int notAnsweredNumber = 20 - Math.max(0, answeredNumber);
		// Calculating the streak bonus with the highest streak in case everything ends correctly
		int streakIndex = streak;

		for (int i = 0; i < notAnsweredNumber; i++) {
			streakIndex++;
			int streakAwardItem = getScoreAfterStreak(streakIndex);
			currentScore += (mRightScoreValue + streakAwardItem);
		}
		long gameDuration =
			(System.currentTimeMillis() - gameStartingTime - extraGameDuration);
		// The cast binds before the division, so the long is truncated to int first.
		int gameDurationInSec = (int) gameDuration / 1000;
		// Projects the elapsed seconds to a full 20 question game; fewer than 20 projected seconds
		// returns the maximum of 1000.
		float answerSpeed = ((float) gameDurationInSec / Math.max(1, (float) answeredNumber)) * 20;
		int extraDurationSeconds = (int) (answerSpeed - answerTimeLimit);
		double totalPenaltyPercentage;
		if (answerSpeed < 20) {
			return 1000;
		} else {
			totalPenaltyPercentage =
				getPenaltyPercentageForExtraGameDuration(Math.min(60, extraDurationSeconds));
		}
		return (int) Math.round(currentScore * (1.0 - totalPenaltyPercentage));
	}

	/** score needed to use training wheel */
	public int getTrainingWheelScoreLimit() {
		return mTrainingWheelScoreLimit;
	}

	/** time limit to answer questions in training wheel mode */
	public int getTrainingWheelTimeLimit() {
		return mTrainingWheelTimeLimit;
	}

	public int getInviteBonusScore() {
		return mInviteBonusScore;
	}

	public int getHappyHourBonusScore() {
		return mHappyHourBonusScore;
	}

	public int getBaseScore() {
		return mBaseScore;
	}

	public float getRightScoreValue() {
		return mRightScoreValue;
	}

	public float getWrongScoreValue() {
		return mWrongScoreValue;
	}

	public float getTooFastAnswerTimeFrame() {
		return mTooFastAnswerTimeFrame;
	}

	public List<Float> getStreakBonusPoints() {
		return mStreakBonusPoints;
	}

	/** scores that a user gets for watching a video when answer is correct */
	public int getVideoBonusScore() {
		return mVideoBonusScore;
	}

	private static int toInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			L.e(e);
		}
		return defaultValue;
	}

	private static float toFloat(String s, float defaultValue) {
		try {
			return Float.parseFloat(s);
		} catch (Exception e) {
			L.e(e);
		}
		return defaultValue;
	}

	/**
	 * @param time: The extra game duration time in minute
	 * @return The percentage increment for different time frames
	 */
	public double getPenaltyPercentage(int time) {
		// Rates are per minute of overrun; beyond 100 minutes none is added.
		if (time < 1) { //0 - 59 sec
			return 0.10;
		} else if (time < 2) { //1:00 - 1:59 min
			return 0.02;
		} else if (time < 11) { //2:00 - 10:59 min
			return 0.01;
		} else if (time < 39) { //11:00 - 38:59 min
			return 0.005;
		} else if (time < 100) { //39:00 - 99:59 min
			return 0.005;
		} else {
			return 0;
		}
	}
}
