/*
 * Runs after the base class's server-time check succeeds: onServerTimeChecked first checks the
 * user's status, then the required games, and only then asks ContentService for questions with
 * this object as the callback. onFinished then turns the answer into a PromotionQuiz or a failure
 * status. Both checks read mGameType and mLeaderboardRow, so setGameType and setLeaderboardRow
 * must be called before init.
 */
package com.nortedor.util.game;

import android.text.TextUtils;
import android.util.Pair;

import com.nortedor.api.Callback;
import com.nortedor.api.PromotionManager;
import com.nortedor.api.serivce.ContentService;
import com.nortedor.api.serivce.UserService;
import com.nortedor.model.LeaderboardRow;
import com.nortedor.model.QuizItem;
import com.nortedor.model.event.EventQuestionData;
import com.nortedor.model.event.GameType;
import com.nortedor.model.event.Promotion;
import com.nortedor.model.event.PromotionQuiz;
import com.nortedor.util.L;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Builds a PromotionQuiz, if as a result we should get a quiz, not list of items
 */
public class LnGameInitializer extends GameInitializer implements Callback<Pair<List<EventQuestionData>, Integer>> {

	private Promotion mPromotion;
	private String mGenre;

	// used for: status checking
	private LeaderboardRow mLeaderboardRow;
	private GameType mGameType;

	public LnGameInitializer(InitListener listener, Promotion promo, String genre) {
		super(listener);
		mPromotion = promo;
		mGenre = genre;
	}

	private void createPromotionQuiz() {
		ContentService.getQuestionsForLn(mPromotion.getParseId(),
			mGenre,
			mGameType,
			this);
	}

	private Status checkUserStatus() {
		// Practice games skip every account check, so a suspended or email-less user can still
		// practise.
		if (mGameType == GameType.PRACTICE) { //practice doesn't need to check
			return Status.OK;
		}

		if (UserService.isPlayerSuspended()) {
			return Status.USER_SUSPENDED;
		}

		// A current user with an empty or missing email is reported as not subscribed.
		if (TextUtils.isEmpty(ParseUser.getCurrentUser().getEmail())) {
			return Status.USER_NOT_SUBSCRIBED;
		}
		if (UserService.isLinkedWithFacebook() && !UserService.isFacebookEmailVerified()) {
			return Status.VERIFY_FACEBOOK_EMAIL;
		}

		return Status.OK;
	}

	private Status checkGameStatus() {
		if (mGameType == GameType.PRACTICE) {
			return Status.OK;
		}

		// For any non-practice game, a missing leaderboard row counts as a missing required game.
		if (mLeaderboardRow == null) {
			return Status.GAME_MISSING;
		}

		// Check for required games
		for (GameType reqGame : mGameType.getRequiredGames()) {
			int score = mLeaderboardRow.getScore(reqGame);
			// A required game counts as played only with a score above zero. For example, if the
			// required games are A and B and the row holds A=50, B=0, the result is GAME_MISSING.
			if (score <= 0) {
				return Status.GAME_MISSING;
			}
		}

		return Status.OK;
	}

	/** In case of games that has required games, determines by which game is calling init */
	public void setGameType(GameType type) {
		mGameType = type;
	}

	public void setLeaderboardRow(LeaderboardRow row) {
		mLeaderboardRow = row;
	}

	@Override
	protected void onServerTimeChecked() {
		super.onServerTimeChecked();

		// Only the first failing status is reported, and user problems take priority over game
		// problems.
		Status status = checkUserStatus();
		if (status != Status.OK) {
			mInitListener.onInitFailed(status);
			return;
		}

		// Check game
		status = checkGameStatus();
		if (status != Status.OK) {
			mInitListener.onInitFailed(status);
			return;
		}

		createPromotionQuiz();
	}

	@Override
	public void onFinished(Pair<List<EventQuestionData>, Integer> result, Exception ex) {
		// Both a service exception and a null result end init with FAILED_TO_GET_QUESTIONS.
		if (ex != null || result == null) {
			mInitListener.onInitFailed(Status.FAILED_TO_GET_QUESTIONS);
			return;
		}
		List<EventQuestionData> qData = result.first;
		int requiredGameHelp = result.second;
		L.d("LnGameInitializer", "Required game help type: " + requiredGameHelp);

		// Exactly 20 questions are required. A null list or any other count, such as 19 or 21,
		// fails.
		if (qData != null && qData.size() == 20) {
			// Shuffling comes before conversion, so the normal and training-wheel lists follow the
			// same shuffled order.
			Collections.shuffle(qData);
			PromotionQuiz promotionQuiz = new PromotionQuiz();
			promotionQuiz.setPromotion(mPromotion);
			promotionQuiz.setGameType(mGameType);
			// nextInt(3) picks the image suffix 0, 1 or 2.
			promotionQuiz.setStopSignImage("background_done_" + new Random().nextInt(3));
			promotionQuiz.setGenreTitle(mGenre);
			promotionQuiz.setGenreId(PromotionManager.getGenreId(mGenre));

			// Convert found questions to QuizItems
			// VERY IMPORTANT that we should build these separately.
			// Every question can be used twice.
			ArrayList<QuizItem> quizItems = new ArrayList<>();
			ArrayList<QuizItem> twQuizItems = new ArrayList<>(); //Training Wheel
			for (int i = 0; i < qData.size(); i++) {
				EventQuestionData data = qData.get(i);
				QuizItem quizItem = data.createQuizItem(mGameType, requiredGameHelp, false);
				quizItems.add(quizItem);

				if (requiredGameHelp == EventQuestionData.GAME_HELP_TYPE_TRAINING_WHEELS) {
					// The last argument, true, builds the training-wheel variant of the same
					// question.
					QuizItem twQuizItem = data.createQuizItem(mGameType, requiredGameHelp, true);
					twQuizItems.add(twQuizItem);
				}
			}

			promotionQuiz.setQuestions(quizItems);
			// For other help types the training wheel list is set but empty.
			promotionQuiz.setTrainingWheelQuestions(twQuizItems);
			mInitListener.onInitFinished(promotionQuiz);
		} else {
			mInitListener.onInitFailed(Status.FAILED_TO_GET_QUESTIONS);
		}
	}
}
