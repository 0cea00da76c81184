package com.nortedor.model.event;

import com.nortedor.api.ImageManager;
import com.nortedor.db.DatabaseHelper;
import com.nortedor.model.Copyright;
import com.nortedor.model.License;
import com.nortedor.model.QuizItem;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Size;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class EventQuestionData {

    /**
     * Help types for createQuizItem: BALANCED always picks randomly, TRAINING_WHEELS skips the
     * top-answer statistics unless happy hour is set, and NONE or any other value uses the
     * statistics whenever they were loaded.
     */
    public static final int GAME_HELP_TYPE_NONE = 0;
    public static final int GAME_HELP_TYPE_BALANCED = 1;
    public static final int GAME_HELP_TYPE_TRAINING_WHEELS = 2;

    private String mParseId;

    private List<String> mTrueAnswers;
    private List<String> mFalseAnswers;
    private String mImageName;
    private boolean mIsLive;

    private Copyright mCopyright;
    private String mLicenseParseId;

    private String mAssetNumber;
    private String mFunFact;
    private String mMoreUrl;
    private String mCollection;
    private String mBandName;

    /**
     * Null unless the Parse object has a non-null answerStats pointer; createQuizItem branches on
     * it, and the stats id falls back to an empty string when it is null.
     */
    private AnswerStatistics mAnswerStatistics;

    public static EventQuestionData fromParseObject(ParseObject object) {
        EventQuestionData questionData = new EventQuestionData();

        questionData.mParseId = object.getObjectId();
        questionData.mTrueAnswers = object.getList("trueAnswers");
        questionData.mFalseAnswers = object.getList("falseAnswers");
        questionData.mImageName = object.getString("imageName");
        questionData.mIsLive = object.getBoolean("isLive");
        questionData.mAssetNumber = object.getString("assetNumber");

        questionData.mFunFact = object.getString("funFact");
        questionData.mMoreUrl = object.getString("moreURL");
        questionData.mCollection = object.getString("collection");
        questionData.mBandName = object.getString("bandName");

        questionData.mCopyright = Copyright.fromParseObject(object);
        ParseObject licenseObject = object.getParseObject("license");
        if (licenseObject != null) {
            questionData.mLicenseParseId = licenseObject.getObjectId();

            List<License> licenseList = DatabaseHelper.getInstance().getLicenses();
            DatabaseHelper.closeLast();

            if (licenseList != null) {
                // There is no break, so if several stored licenses share the id, the last one in
                // the list wins.
                for (License license : licenseList) {
                    if (license.getParseId().equals(questionData.mLicenseParseId)) {
                        questionData.mCopyright.setLicenseName(license.getName());
                        questionData.mCopyright.setLicenseUrl(license.getUrl());
                    }
                }
            }
        }

        if (object.has("photographerURL")) {
            questionData.mCopyright.setPhotographerUrl(object.getString("photographerURL"));
        }
        if (object.has("photographerName")) {
            questionData.mCopyright.setPhotographerName(object.getString("photographerName"));
        }
        if (object.has("companyName")) {
            questionData.mCopyright.setCompanyName(object.getString("companyName"));
        }
        if (object.has("companyURL")) {
            questionData.mCopyright.setCompanyUrl(object.getString("companyURL"));
        }

        if (object.has("answerStats")) {
            ParseObject answerStatsObj = object.getParseObject("answerStats");
            if (answerStatsObj != null) {
                // Statistics are sized to the longer answer list, e.g. 3 true and 5 false answers
                // give 5.
                int highestSize = Math.max(Size.of(questionData.mTrueAnswers), Size.of(questionData.mFalseAnswers));
                questionData.mAnswerStatistics = AnswerStatistics.fromParseObject(answerStatsObj, highestSize);
            }
        }

        return questionData;
    }

    /**
     * Returns an empty list rather than null when CommonUtil.isEmpty reports the input empty;
     * otherwise one question per object, in input order.
     */
    public static List<EventQuestionData> fromParseObjectList(List<ParseObject> parseObjectList) {
        List<EventQuestionData> eventQuestionDataList = new ArrayList<>();
        if (!CommonUtil.isEmpty(parseObjectList)) {
            for (ParseObject parseObject : parseObjectList) {
                eventQuestionDataList.add(EventQuestionData.fromParseObject(parseObject));
            }
        }

        return eventQuestionDataList;
    }

    public QuizItem createQuizItem(GameType gameType) {
        return createQuizItem(gameType, GAME_HELP_TYPE_NONE, false);
    }

    /**
     * Both answer lists must be non-empty on the random paths, since Random.nextInt throws for a
     * bound of zero; the balanced and plain random paths draw from both lists even though only one
     * index is used.
     */
    public QuizItem createQuizItem(GameType gameType, int gameHelpType, boolean isHappyHour) {
        QuizItem quizItem = new QuizItem();

        Random random = new Random();

        // Coin flip between showing a true or a false answer; the statistics paths overwrite it,
        // while the practice and plain random paths keep it.
        boolean isCorrect = random.nextBoolean();
        int index;

        if (gameHelpType == GAME_HELP_TYPE_BALANCED) {
            // pick a random answer
            index = random.nextInt(mTrueAnswers.size());
            int falseIndex = random.nextInt(mFalseAnswers.size());

            if (!isCorrect) {
                index = falseIndex;
            }
        } else if (gameHelpType != GAME_HELP_TYPE_TRAINING_WHEELS && mAnswerStatistics != null) {
            // pick from the top answers of the statistics
            TrainingWheelQuestion question = mAnswerStatistics.getTrainingWheelQuestionFromTopAnswers(false);

            isCorrect = question.isCorrect();
            index = question.getIndex();

            // Statistics may name an index past the end of the current list; it is then replaced
            // by a random valid one, e.g. true index 4 with 3 true answers becomes 0, 1 or 2.
            if (isCorrect && index >= mTrueAnswers.size()) {
                index = random.nextInt(mTrueAnswers.size());
            } else if (!isCorrect && index >= mFalseAnswers.size()) {
                index = random.nextInt(mFalseAnswers.size());
            }
        } else {
            // Reached only for TRAINING_WHEELS or when no statistics exist, so the happy-hour flag
            // matters only with TRAINING_WHEELS and loaded statistics; otherwise PRACTICE, the
            // first GameType, takes index 0 of whichever list the coin flip chose, and later games
            // pick randomly.
            if (isHappyHour && mAnswerStatistics != null) {
                // pick from the top answers of the statistics
                TrainingWheelQuestion question = mAnswerStatistics.getTrainingWheelQuestionFromTopAnswers(true);

                isCorrect = question.isCorrect();
                index = question.getIndex();

                if (isCorrect && index >= mTrueAnswers.size()) {
                    index = random.nextInt(mTrueAnswers.size());
                } else if (!isCorrect && index >= mFalseAnswers.size()) {
                    index = random.nextInt(mFalseAnswers.size());
                }
            } else if (gameType.ordinal() <= GameType.PRACTICE.ordinal()) {
                // practice always uses the first answer
                index = 0;
            } else {
                // pick a random answer
                index = random.nextInt(mTrueAnswers.size());
                int falseIndex = random.nextInt(mFalseAnswers.size());

                if (!isCorrect) {
                    index = falseIndex;
                }
            }
        }

        // The text comes from the list selected by isCorrect, so index must belong to that list.
        quizItem.setText(isCorrect ? mTrueAnswers.get(index) : mFalseAnswers.get(index));
        quizItem.setCorrect(isCorrect);
        quizItem.setImage(ImageManager.getImageNameUrl(mImageName));
        quizItem.setQuestionParseId(mParseId);

        quizItem.setMoreUrl(mMoreUrl);
        quizItem.setAssetNumber(mAssetNumber);
        quizItem.setCopyright(mCopyright);
        quizItem.setBandName(mBandName);

        quizItem.setStatsId(mAnswerStatistics == null ? "" : mAnswerStatistics.getParseId());
        // The analytics tag is t or f plus the 1-based index, e.g. the false answer at index 2
        // gives f3.
        quizItem.setParseAnalyticsString(String.format(Locale.US, "%s%d", isCorrect ? "t" : "f", index + 1));

        return quizItem;
    }

    public List<String> getTrueAnswers() {
        return mTrueAnswers;
    }

    public List<String> getFalseAnswers() {
        return mFalseAnswers;
    }

    public String getImageName() {
        return mImageName;
    }

    public boolean isLive() {
        return mIsLive;
    }

    public Copyright getCopyright() {
        return mCopyright;
    }

    public String getLicenseParseId() {
        return mLicenseParseId;
    }

    public String getAssetNumber() {
        return mAssetNumber;
    }

    public String getFunFact() {
        return mFunFact;
    }

    public String getMoreUrl() {
        return mMoreUrl;
    }

    public String getCollection() {
        return mCollection;
    }

    public AnswerStatistics getAnswerStatistics() {
        return mAnswerStatistics;
    }

}
