/*
 * Reloads the leaderboard for one promotion every 150000 ms through a Handler, from start until
 * stop; the runnable reposts itself while mRunning is true.
 */
package com.nortedor.util;

import android.os.Handler;

import com.nortedor.api.LeaderboardManager;

/**
 * Periodic updater for leaderboard data.
 */
public class LeaderboardUpdater {
    private static final int UPDATE_INTERVAL = 150000; // 2.5 minutes

    private boolean mRunning;
    private Handler mHandler = new Handler();

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                LeaderboardManager.reloadLeaderboard(true, mPromotionId, null);
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    private String mPromotionId;

    public LeaderboardUpdater(String promotionId) {
        mPromotionId = promotionId;
    }

    /**
     * Calling stop first removes any queued run, so a second start does not double the schedule;
     * the first reload comes one interval later, not at once.
     */
    public void start() {
        stop();
        mRunning = true;
        mHandler.postDelayed(mRunnable, UPDATE_INTERVAL);
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mRunnable);
    }

}
