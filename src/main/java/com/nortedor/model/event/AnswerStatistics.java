/*
 * Turns per-question answer counts stored on a Parse object into two parallel lists of success
 * ratios, one for the true-answer side and one for the false-answer side, indexed by question
 * number. getTrainingWheelQuestionFromTopAnswers wraps every ratio in a TrainingWheelQuestion and
 * sorts the entries in one of two orders. It then makes a weighted random pick biased toward the
 * head of the sorted list. The lists are filled only by fromParseObject, so instances should be
 * created through it.
 */
package com.nortedor.model.event;

import com.nortedor.util.Size;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class AnswerStatistics {

    private String mParseId;
    /**
     * Entry i holds the ratio for question i, and both lists get exactly maxQuestions entries from
     * fromParseObject.
     */
    private List<Float> mTrueAnswerStats;
    private List<Float> mFalseAnswerStats;

    /**
     * Reads four counts per question from keys built from a t or f prefix, the question index and
     * an r or w suffix. A key whose getNumber result is null counts as 0. For maxQuestions of zero
     * or less, both lists stay empty.
     */
    public static AnswerStatistics fromParseObject(ParseObject parseObject, int maxQuestions) {
        AnswerStatistics answerStatistics = new AnswerStatistics();

        answerStatistics.mParseId = parseObject.getObjectId();
        answerStatistics.mTrueAnswerStats = new ArrayList<>();
        answerStatistics.mFalseAnswerStats = new ArrayList<>();

        for (int i = 0; i < maxQuestions; i++) {
            String trueRightKey = "t" + i + "r";
            String trueWrongKey = "t" + i + "w";
            String falseRightKey = "f" + i + "r";
            String falseWrongKey = "f" + i + "w";

            int trueRight = 0;
            int trueWrong = 0;
            int falseRight = 0;
            int falseWrong = 0;

            Number value = parseObject.getNumber(trueRightKey);
            if (value != null) {
                trueRight = value.intValue();
            }

            value = parseObject.getNumber(trueWrongKey);
            if (value != null) {
                trueWrong = value.intValue();
            }

            value = parseObject.getNumber(falseRightKey);
            if (value != null) {
                falseRight = value.intValue();
            }

            value = parseObject.getNumber(falseWrongKey);
            if (value != null) {
                falseWrong = value.intValue();
            }

            // The ratio is right over right plus wrong, so 3 right and 1 wrong store 0.75. A
            // question with no answers stores 0 instead of dividing by zero.
            int count = trueWrong + trueRight;
            if (count == 0) {
                answerStatistics.mTrueAnswerStats.add(0f);
            } else {
                answerStatistics.mTrueAnswerStats.add(
                        (float) trueRight / count);
            }

            count = falseWrong + falseRight;
            if (count == 0) {
                answerStatistics.mFalseAnswerStats.add(0f);
            } else {
                answerStatistics.mFalseAnswerStats.add(
                        (float) falseRight / count);
            }
        }

        return answerStatistics;
    }

    public String getParseId() {
        return mParseId;
    }

    public List<Float> getTrueAnswerStats() {
        return mTrueAnswerStats;
    }

    public List<Float> getFalseAnswerStats() {
        return mFalseAnswerStats;
    }

    /**
     * Builds one entry per stored ratio, true side first and false side second, each keeping its
     * question index. Every index therefore appears twice, and only the correct flag tells the two
     * apart.
     */
    public TrainingWheelQuestion getTrainingWheelQuestionFromTopAnswers(boolean showFalseAnswers) {
        List<TrainingWheelQuestion> questionList = new ArrayList<>();

        int size = Size.of(mTrueAnswerStats);

        for (int i = 0; i < size; i++) {
            TrainingWheelQuestion question = new TrainingWheelQuestion();
            question.setCorrect(true);
            question.setIndex(i);
            question.setValue(
                    mTrueAnswerStats.get(i));
            questionList.add(question);
        }

        size = Size.of(mFalseAnswerStats);

        for (int i = 0; i < size; i++) {
            TrainingWheelQuestion question = new TrainingWheelQuestion();
            question.setCorrect(false);
            question.setIndex(i);
            question.setValue(
                    mFalseAnswerStats.get(i));
            questionList.add(question);
        }

        // The sort order decides which entries the weighted pick favours: DescendingComparator
        // when showFalseAnswers is true, AscendingComparator otherwise.
        if (showFalseAnswers) {
            Collections.sort(questionList, new TrainingWheelQuestion.DescendingComparator());
        } else {
            Collections.sort(questionList, new TrainingWheelQuestion.AscendingComparator());
        }

        int questionCount = questionList.size();
        int chosenIndex = 0;
        int maxGroup = 5;
        // maxRandom grows with the list, so the thresholds below are fractions of it. With both
        // lists empty it is 0, and Random.nextInt throws IllegalArgumentException.
        int maxRandom = questionCount * maxGroup;
        // The value is uniform over 0 to maxRandom minus 1. With 8 entries, maxRandom is 40 and
        // the thresholds round to 20, 30, 34, 37 and 39. That gives index 0 for 21 of the 40
        // values, 1 for 10, 2 for 4, 3 for 3 and 4 for 2; index 5 needs a value above 39 and
        // cannot occur.
        int randomNumber = new Random().nextInt(maxRandom);

        // Weighted pick that strongly favours the first entries of the sorted list
        if (randomNumber > Math.round(0.5f * maxRandom)) {
            if (randomNumber > Math.round(0.75f * maxRandom)) {
                if (randomNumber > Math.round(0.85f * maxRandom)) {
                    if (randomNumber > Math.round(0.93f * maxRandom)) {
                        if (randomNumber > Math.round(0.98f * maxRandom)) {
                            chosenIndex = 5;
                        } else {
                            chosenIndex = 4;
                        }
                    } else {
                        chosenIndex = 3;
                    }
                } else {
                    chosenIndex = 2;
                }
            } else {
                chosenIndex = 1;
            }
        } else {
            chosenIndex = 0;
        }

        // Clamps to the last entry for short lists. With 2 entries, maxRandom is 10 and the
        // thresholds are 5, 8 and 9, so 9 maps to index 2 and is returned as index 1.
        return questionList.get(Math.min(chosenIndex, questionList.size() -1));
    }
}
