package com.nortedor.model;

import java.io.Serializable;

public class QuizItem implements Serializable {
    private String mImage;
    private String mText;
    private String mStatsId;
    private String mBandName;
    private Copyright mCopyright;
    private boolean mCorrect;
    private boolean mTutorial;
    private String mQuestionParseId;
    private String mMoreUrl;
    private String mAssetNumber;
    private String parseAnalyticsString;

    /**
     * Leaves every field null or false; callers such as the tutorial model fill it through
     * setters.
     */
    public QuizItem() {}

    /**
     * Builds a regular, non-tutorial card.
     */
    public QuizItem(String image, String answerText, boolean correct) {
        this(image, answerText, correct, false);
    }

    public QuizItem(String image, String answerText, boolean correct, boolean tutorial) {
        mImage = image;
        mText = answerText;
        mCorrect = correct;
        mTutorial = tutorial;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public boolean isCorrect() {
        return mCorrect;
    }

    public void setCorrect(boolean correct) {
        mCorrect = correct;
    }

    public boolean isTutorial() {
        return mTutorial;
    }

    public void setTutorial(boolean tutorial) {
        mTutorial = tutorial;
    }

    public String getQuestionParseId() {
        return mQuestionParseId;
    }

    public void setQuestionParseId(String questionParseId) {
        mQuestionParseId = questionParseId;
    }

    public String getMoreUrl() {
        return mMoreUrl;
    }

    public void setMoreUrl(String moreUrl) {
        mMoreUrl = moreUrl;
    }

    public String getAssetNumber() {
        return mAssetNumber;
    }

    public void setAssetNumber(String assetNumber) {
        mAssetNumber = assetNumber;
    }

    public void setCopyright(Copyright copyright) {
        mCopyright = copyright;
    }

    public Copyright getCopyright() {
        return mCopyright;
    }

    public String getBandName() {
        return mBandName;
    }

    public void setBandName(String bandName) {
        mBandName = bandName;
    }

    public String getStatsId() {
        return mStatsId;
    }

    public void setStatsId(String statsId) {
        mStatsId = statsId;
    }

    public String getParseAnalyticsString() {
        return parseAnalyticsString;
    }

    public void setParseAnalyticsString(String parseAnalyticsString) {
        this.parseAnalyticsString = parseAnalyticsString;
    }
}
