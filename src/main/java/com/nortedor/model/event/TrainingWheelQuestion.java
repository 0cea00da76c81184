package com.nortedor.model.event;

import java.util.Comparator;

/**
 * Holds a question's correctness, its index and a float value that is read only by the two
 * comparators. The comparators sort by that value, and Float.compare puts NaN after every other
 * number and -0.0 before 0.0.
 */
public class TrainingWheelQuestion {
    private boolean mCorrect;
    private int mIndex;
    private float mValue;

    public boolean isCorrect() {
        return mCorrect;
    }

    public void setCorrect(final boolean correct) {
        mCorrect = correct;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(final int index) {
        mIndex = index;
    }

    public void setValue(final float value) {
        mValue = value;
    }

    public static class AscendingComparator implements Comparator<TrainingWheelQuestion> {
        @Override
        public int compare(final TrainingWheelQuestion question1, final TrainingWheelQuestion question2) {
            return Float.compare(question1.mValue, question2.mValue);
        }
    }

    /**
     * The arguments are swapped relative to AscendingComparator, which sorts the highest value
     * first.
     */
    public static class DescendingComparator implements Comparator<TrainingWheelQuestion> {
        @Override
        public int compare(final TrainingWheelQuestion question1, final TrainingWheelQuestion question2) {
            return Float.compare(question2.mValue, question1.mValue);
        }
    }

}
