package com.nortedor.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nortedor.model.LeaderboardRow;
import com.nortedor.model.LeaderboardRowResult;

import org.junit.Test;

/** Rules of LeaderboardCache, keyed by promotion id as LeaderboardManager stores and the leaderboard screen reads. */
public class LeaderboardCacheTest {
    @Test
    public void storingAgainReplacesTheResultAndItsTime() throws Exception {
        LeaderboardRowResult first = new LeaderboardRowResult();
        LeaderboardRowResult second = new LeaderboardRowResult();
        LeaderboardRow me = new LeaderboardRow();
        second.setPlayerRow(me);
        LeaderboardCache.store("pA", first);
        long firstTime = LeaderboardCache.getInstance().getUpdatedAt("pA");
        // The clock counts in milliseconds; the pause makes the second store's time strictly
        // later.
        Thread.sleep(5);
        LeaderboardCache.store("pA", second);
        LeaderboardCache cache = LeaderboardCache.getInstance();
        assertSame(second, cache.getResult("pA"));
        // The player row is taken from the stored result.
        assertSame(me, cache.getPlayerRow("pA"));
        assertTrue(cache.getUpdatedAt("pA") > firstTime);
        // Another promotion's entry is apart: no result, no player row.
        assertFalse(cache.has("pB"));
        assertNull(cache.getPlayerRow("pB"));
    }

    @Test
    public void clearEmptiesButKeepsTheInstance() {
        LeaderboardCache.store("pA", new LeaderboardRowResult());
        LeaderboardCache cache = LeaderboardCache.getInstance();
        LeaderboardCache.clear();
        // clear() empties the same instance, so references held elsewhere see it empty.
        assertSame(cache, LeaderboardCache.getInstance());
        assertFalse(cache.has("pA"));
        assertNull(cache.getResult("pA"));
    }

    @Test(expected = NullPointerException.class)
    public void timeOfAPromotionNeverStoredIsNotZero() {
        // LeaderboardManager checks has() first; a missing time must not read as "fresh at 0".
        LeaderboardCache.clear();
        // Throws NullPointerException rather than returning a time.
        LeaderboardCache.getInstance().getUpdatedAt("never");
    }
}
