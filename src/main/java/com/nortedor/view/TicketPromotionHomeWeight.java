package com.nortedor.view;

public class TicketPromotionHomeWeight extends PromotionHomeWeight {
    @Override
    public void refresh(boolean normal1, boolean bonus1, boolean bonus2, int count) {
        // Total is the number of equal shares; the practice amount is taken off first and the rest
        // split across them.
        float total = normal1 ? 5 : 4;
        total += bonus1 ? 1 : 0;
        total += bonus2 ? 1 : 0;

        mHasBonus1 = normal1;
        mHasBonus2 = bonus1;
        mHasHappy1 = true;
        mHasHappy2 = bonus2;
        mFuture = false;
        mSum = 100;
        mPractice = 13;

        // With normal1 and both bonuses, total is 7 and each share is 87 / 7, about 12.43.
        float normalSumGo = (mSum - mPractice) / total;
        mGoForTickets = normalSumGo * 3;
        mHappyHour = normalSumGo;
        if(bonus1) {
            mBonus = normalSumGo * 2;
        } else if(normal1) {
            mBonus = normalSumGo;
        } else {
            mBonus = 0;
        }
        if(bonus2) {
            mHappyHour = normalSumGo * 2;
        }
        mPlayable = normalSumGo;
        mUnplayable = normalSumGo;
    }
}
