/*
 * Fills the weights for an on-site promotion: practice takes a fixed 20 of a sum of 100, and the
 * remaining 80 is divided into three parts plus one for each bonus flag. Happy-hour weights and
 * flags are forced to zero; hasHappy2 and playableCount are not read.
 */
package com.nortedor.view;

public class OnSitePromotionHomeWeight extends PromotionHomeWeight {

    @Override
    public void refresh(boolean hasBonus1, boolean hasBonus2, boolean hasHappy2, int playableCount) {
        float totalParts = hasBonus1 ? 4 : 3;
        totalParts += hasBonus2 ? 1 : 0;

        mHasBonus1 = hasBonus1;
        mHasBonus2 = hasBonus2;
        mHasHappy1 = false;
        mHasHappy2 = false;
        mFuture = false;

        // Example: hasBonus1 only gives 4 parts, so weight is 20, go-for-tickets is 60, bonus is
        // 20, and playable and unplayable are 20 each.
        float weight = 80f / totalParts;
        mSum = 100f;
        mPractice = 20f;
        mGoForTickets = weight * 3;
        mHappyHour = 0;

        if (hasBonus2) {
            mBonus = 2 * weight;
        } else if (hasBonus1) {
            mBonus = weight;
        } else {
            mBonus = 0;
        }

        mPlayable = weight;
        mUnplayable = weight;
    }
}
