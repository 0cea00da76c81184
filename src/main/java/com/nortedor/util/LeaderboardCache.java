/*
 * Caches leaderboard results in memory, keyed by a JSON string, together with the time each was
 * stored. One lazily created instance holds both maps; the static store and clear write to it and
 * the instance getters read it.
 */
package com.nortedor.util;

import com.nortedor.model.LeaderboardRow;
import com.nortedor.model.LeaderboardRowResult;

import java.util.HashMap;

/**
 * Cache for storing leaderboard results by game.
 */
public class LeaderboardCache {
    private static LeaderboardCache sInstance;

    private HashMap<String, LeaderboardRowResult> mResults;
    private HashMap<String, Long> mUpdatedAt;

    private LeaderboardCache() {
    }

    private static void init() {
        if (sInstance == null) {
            sInstance = new LeaderboardCache();
            sInstance.mResults = new HashMap<>();
            sInstance.mUpdatedAt = new HashMap<>();
        }
    }

    public static LeaderboardCache getInstance() {
        init();
        return sInstance;
    }

    /**
     * Storing under an existing key replaces the result and refreshes its timestamp to now.
     */
    public static void store(String json, LeaderboardRowResult result) {
        init();
        sInstance.mResults.put(json, result);
        sInstance.mUpdatedAt.put(json, System.currentTimeMillis());
    }

    /**
     * Empties both maps but keeps the instance, so a later getInstance returns the same object.
     */
    public static void clear() {
        if (sInstance != null) {
            if (sInstance.mResults != null) {
                sInstance.mResults.clear();
            }
            if (sInstance.mUpdatedAt != null) {
                sInstance.mUpdatedAt.clear();
            }
        }
    }

    public boolean has(String json) {
        return mResults.containsKey(json);
    }

    public LeaderboardRowResult getResult(String json) {
        return mResults.get(json);
    }

    /**
     * Unboxes the stored Long, so a key that was never stored throws; check has first.
     */
    public long getUpdatedAt(String json) {
        return mUpdatedAt.get(json);
    }

    public LeaderboardRow getPlayerRow(String json) {
        return mResults.get(json) != null ? mResults.get(json).getPlayerRow() : null;
    }
}
