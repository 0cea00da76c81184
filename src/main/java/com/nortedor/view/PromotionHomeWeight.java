/*
 * Holds the relative sizes of the promotion home screen's sections, together with flags for which
 * bonus and happy-hour slots are present. Subclasses fill everything in refresh from availability
 * flags. forFuture sets a fixed layout for a promotion that has not started: practice 1 and
 * go-for-tickets 3 out of a sum of 4, every other section 0, all slot flags cleared, and mFuture
 * set. The getters return whatever the last refresh or forFuture left; before either call, every
 * value is 0 or false.
 */
package com.nortedor.view;

public abstract class PromotionHomeWeight {
    /**
     * The total that the section weights are measured against; it is set together with them, for
     * example 100 in the on-site refresh and 4 in forFuture.
     */
    protected float mSum;
    protected float mPractice;
    protected float mGoForTickets;
    protected float mBonus;
    protected float mHappyHour;
    protected float mPlayable;
    protected float mUnplayable;

    protected boolean mHasBonus1;
    protected boolean mHasBonus2;
    protected boolean mHasHappy1;
    protected boolean mHasHappy2;
    /**
     * Only forFuture sets this to true; the on-site refresh clears it.
     */
    protected boolean mFuture;

    public abstract void refresh(boolean hasBonus1, boolean hasBonus2, boolean hasHappy2, int playableCount);

    public void forFuture() {
        mSum = 4;
        mPractice = 1;
        mGoForTickets = 3;
        mBonus = 0;
        mHappyHour = 0;
        mFuture = true;
        mPlayable = 0;
        mUnplayable = 0;
        mHasBonus1 = false;
        mHasBonus2 = false;
        mHasHappy1 = false;
        mHasHappy2 = false;
    }

    public float getSum() {
        return mSum;
    }

    public float getPractice() {
        return mPractice;
    }

    public float getGoForTickets() {
        return mGoForTickets;
    }

    public float getBonus() {
        return mBonus;
    }

    public float getHappyHour() {
        return mHappyHour;
    }

    public float getPlayable() {
        return mPlayable;
    }

    public float getUnplayable() {
        return mUnplayable;
    }

    public boolean hasBonus1() {
        return mHasBonus1;
    }

    public boolean hasBonus2() {
        return mHasBonus2;
    }

    public boolean hasHappy1() {
        return mHasHappy1;
    }

    public boolean hasHappy2() {
        return mHasHappy2;
    }

    public boolean isFuture() {
        return mFuture;
    }
}
