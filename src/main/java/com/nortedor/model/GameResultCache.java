/*
 * Process-wide in-memory cache of finished game results, keyed first by promotion id and then by
 * game type, so each promotion keeps at most one result per type. put overwrites the entry for
 * that pair. get returns null for a null id, an unknown promotion or a null type. Nothing is
 * persisted.
 */
package com.nortedor.model;

import com.nortedor.model.event.GameType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GameResultCache {
    private static GameResultCache sInstance;
    private Map<String, Entries> mEntries = new HashMap<>();

    private GameResultCache() {

    }

    public static GameResultCache getInstance() {
        if (sInstance == null) {
            sInstance = new GameResultCache();
        }
        return sInstance;
    }

    /**
     * Existing Entries and Entry objects are reused and updated in place, so an Entry obtained
     * earlier from get shows the new values.
     */
    public void put(String promotionId, GameType type, ArrayList<QuizItem> items, ArrayList<Boolean> isRightAnswer, int score, int duration, int fullScoreTime) {
        Entries entries = mEntries.get(promotionId);
        if (entries == null) {
            entries = new Entries();
        }
        Entry entry = entries.mEntries.get(type);
        if (entry == null) {
            entry = new Entry();
        }
        // The lists are stored by reference, so later changes by the caller show up in the cache.
        entry.mQuizItems = items;
        entry.mAnswers = isRightAnswer;
        entry.mScore = score;
        entry.mDuration = duration;
        entry.mFullScoreDuration = fullScoreTime;
        entry.mGameType = type;
        entries.mEntries.put(type, entry);
        mEntries.put(promotionId, entries);
    }

    public Entry get(String promotionId, GameType type) {
        if (promotionId == null) {
            return null;
        }
        Entries entries = mEntries.get(promotionId);
        if (entries == null || type == null) {
            return null;
        }
        return entries.mEntries.get(type);
    }

    private static class Entries {
        Map<GameType, Entry> mEntries = new HashMap<>();
    }

    public static class Entry {
        ArrayList<QuizItem> mQuizItems;
        ArrayList<Boolean> mAnswers;
        int mScore;
        int mDuration;
        int mFullScoreDuration;
        GameType mGameType;

        public ArrayList<QuizItem> getQuizItems() {
            return mQuizItems;
        }

        public ArrayList<Boolean> getAnswers() {
            return mAnswers;
        }

        public int getScore() {
            return mScore;
        }

        public int getDuration() {
            return mDuration;
        }

        public int getFullScoreDuration() {
            return mFullScoreDuration;
        }

        public GameType getGameType() {
            return mGameType;
        }
    }

}
