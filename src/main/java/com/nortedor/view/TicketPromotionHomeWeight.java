/*
 * Fills the inherited weight fields for the ticket promotion screen. A fixed 13 of the 100 goes to
 * practice, and the remaining 87 is split into equal shares. Each section then takes one or more
 * of those shares, and the number of shares depends on the flags.
 */
package com.nortedor.view;

public class TicketPromotionHomeWeight extends PromotionHomeWeight {
    @Override
    public void refresh(boolean hasBonus1, boolean hasBonus2, boolean hasHappy2, int playableCount) {
        // The base is 4 shares, and the first bonus, the second bonus and the second happy hour
        // each add one.
        float total = hasBonus1 ? 5 : 4;
        total += hasBonus2 ? 1 : 0;
        total += hasHappy2 ? 1 : 0;

        mHasBonus1 = hasBonus1;
        mHasBonus2 = hasBonus2;
        mHasHappy1 = true;
        mHasHappy2 = hasHappy2;
        mFuture = false;
        mSum = 100;
        mPractice = 13;

        // With both bonuses and the second happy hour, total is 7 and each share is 87 / 7, about
        // 12.43.
        float share = (mSum - mPractice) / total;
        mGoForTickets = share * 3;
        mHappyHour = share;
        // The second bonus takes priority: with it set, the bonus gets two shares whatever
        // hasBonus1 is. With only the first bonus, total is 5, the share is 17.4, and the bonus
        // gets 17.4.
        if(hasBonus2) {
            mBonus = share * 2;
        } else if(hasBonus1) {
            mBonus = share;
        } else {
            mBonus = 0;
        }
        if(hasHappy2) {
            mHappyHour = share * 2;
        }
        mPlayable = share;
        mUnplayable = share;
    }
}
