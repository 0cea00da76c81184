/*
 * Holds the state of one quiz round for a promotion in memory: the promotion, the quiz and
 * training-wheel questions, the chosen genre, the game type, and the ids of the questions already
 * shown.
 */
package com.nortedor.model.event;

import com.nortedor.model.QuizItem;

import java.io.Serializable;
import java.util.ArrayList;

public class PromotionQuiz implements Serializable {
    private Promotion mPromotion;
    /**
     * The lists start empty rather than null. The getters return the live lists, and the setters
     * replace the reference without copying it.
     */
    private ArrayList<QuizItem> mQuestions = new ArrayList<>();
    private String mGenre;
    private String mGenreId;
    /**
     * addQuestionDisplayed appends without checking for duplicates, so an id shown twice is listed
     * twice.
     */
    private ArrayList<String> mQuestionsDisplayed = new ArrayList<>();
    private GameType mGameType;
    private ArrayList<QuizItem> mTrainingWheelQuestions = new ArrayList<>();
    private String mStopSignImage;

    public String getStopSignImage() {
        return mStopSignImage;
    }

    public void setStopSignImage(String stopSignImage) {
        mStopSignImage = stopSignImage;
    }

    public GameType getGameType() {
        return mGameType;
    }

    public void setGameType(GameType gameType) {
        mGameType = gameType;
    }

    public Promotion getPromotion() {
        return mPromotion;
    }

    public void setPromotion(final Promotion promotion) {
        mPromotion = promotion;
    }

    public ArrayList<QuizItem> getQuestions() {
        return mQuestions;
    }

    public void setQuestions(final ArrayList<QuizItem> questions) {
        mQuestions = questions;
    }

    public String getGenreTitle() {
        return mGenre;
    }

    public void setGenreTitle(final String genre) {
        this.mGenre = genre;
    }

    public void setGenreId(final String genreId) {
        mGenreId = genreId;
    }

    public String getGenreId() {
        return mGenreId;
    }

    public ArrayList<String> getQuestionsDisplayed() {
        return mQuestionsDisplayed;
    }

    public void addQuestionDisplayed(final String questionId) {
        mQuestionsDisplayed.add(questionId);
    }

    public ArrayList<QuizItem> getTrainingWheelQuestions() {
        return mTrainingWheelQuestions;
    }

    public void setTrainingWheelQuestions(ArrayList<QuizItem> trainingWheelQuestions) {
        mTrainingWheelQuestions = trainingWheelQuestions;
    }
}
