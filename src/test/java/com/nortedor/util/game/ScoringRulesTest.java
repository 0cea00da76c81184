/*
 * JUnit tests under Robolectric on the ScoreManager singleton's streak, overtime-penalty and
 * best-score arithmetic, Settings' promotion-blocking checks and the GameResultCache singleton.
 * Each test method is independent: the scoring ones read only ScoreManager, blockingRules
 * initialises Settings itself, and the cache test only puts and gets.
 */
package com.nortedor.util.game;

import com.nortedor.model.GameResultCache;
import com.nortedor.model.PlayerBlockingData;
import com.nortedor.model.QuizItem;
import com.nortedor.model.event.GameType;
import com.nortedor.util.Settings;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Rules under jobs 17-19: ScoreManager's scoring, Settings' blocking rules, GameResultCache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // not the app's own, whose EventBus can be set up once per JVM
public class ScoringRulesTest {
    /**
     * Every test instance takes the same singleton; none of the scoring calls here change its
     * state.
     */
    private final ScoreManager mScores = ScoreManager.getInstance();

    @Test
    public void streakBonusAndTrainingWheel() {
        // The streak bonus grows with the streak (2 gives 10, 20 gives 40), while a streak of 1
        // and any streak past 20 give 0.
        assertEquals(0, mScores.getScoreAfterStreak(1));
        assertEquals(10, mScores.getScoreAfterStreak(2));
        assertEquals(40, mScores.getScoreAfterStreak(20));
        assertEquals(0, mScores.getScoreAfterStreak(21)); // past the list: no bonus
        // 700 is the first score that no longer uses the training wheel.
        assertTrue(mScores.shouldUseTrainingWheel(699));
        assertFalse(mScores.shouldUseTrainingWheel(700));
    }

    @Test
    public void penaltyForOvertime() {
        // The rate per unit of overtime falls as the unit index grows and is zero from 100 onward.
        assertEquals(0.10, mScores.getPenaltyPercentage(0), 1e-9);
        assertEquals(0.02, mScores.getPenaltyPercentage(1), 1e-9);
        assertEquals(0.01, mScores.getPenaltyPercentage(10), 1e-9);
        assertEquals(0.005, mScores.getPenaltyPercentage(50), 1e-9);
        assertEquals(0, mScores.getPenaltyPercentage(100), 1e-9);
        // whole units summed, then a tenth of the next rate per started tenth: 1.35 -> 0.10 + 0.001 * 4
        assertEquals(0.104, mScores.getPenaltyPercentageForExtraGameDuration(1.35f), 1e-6);
        // The 20-unit total of 0.2555 is the same 25.55 % that bestScoreEstimate takes off for 20
        // s over the 20 s limit.
        assertEquals(0.2555, mScores.getPenaltyPercentageForExtraGameDuration(20), 1e-6);
        // 400 units give the same 0.655 as the sum up to 100, because every later rate is zero.
        assertEquals(0.655, mScores.getPenaltyPercentageForExtraGameDuration(400), 1e-6); // nothing added past 100
    }

    @Test
    public void bestScoreEstimate() {
        // Start times are offsets from this one instant; for the 20_400 ms case, 300 + 200 + 160 =
        // 660, and 660 × (1 − 0.2555) = 491.37 gives 491.
        long now = System.currentTimeMillis();
        // no time spent yet: the pace projects under 20 s, so the best is the full 1000
        assertEquals(1000, mScores.estimateBestScore(300, 10, 0, now, 0, 20));
        // 10 answers in 20 s projects 40 s: 300 + 10 right (200) + streak bonus 1..10 (160), less 25.55 %
        assertEquals(491, mScores.estimateBestScore(300, 10, 0, now - 20_400, 0, 20));
        // paused time does not count against the pace
        assertEquals(1000, mScores.estimateBestScore(300, 10, 0, now - 20_400, 20_400, 20));
    }

    @Test
    public void blockingRules() {
        // Settings is initialised by hand with the plain Application before any save or blocking
        // check.
        Settings.init(RuntimeEnvironment.getApplication());
        assertFalse(Settings.isPlayerBlockedFromPromotion("pTicketRock"));
        PlayerBlockingData block = new PlayerBlockingData();
        block.setGlobal(true);
        // A global block one day ahead (86_400_000 ms) blocks every promotion id.
        block.setUntil(System.currentTimeMillis() + 86_400_000L);
        Settings.savePlayerBlockingData(block);
        assertTrue(Settings.isPlayerBlockedFromPromotion("pTicketRock"));
        block.setUntil(System.currentTimeMillis() - 1000); // a global block that has run out
        Settings.savePlayerBlockingData(block);
        assertFalse(Settings.isPlayerBlockedFromPromotion("pTicketRock"));
        // A non-global block only covers the ids in its events list.
        block.setGlobal(false);
        block.setEvents(Arrays.asList("pOnSitePop"));
        Settings.savePlayerBlockingData(block);
        assertTrue(Settings.isPlayerBlockedFromPromotion("pOnSitePop"));
        assertFalse(Settings.isPlayerBlockedFromPromotion("pTicketRock"));
        // Saving null clears the blocking data, so nothing is blocked.
        Settings.savePlayerBlockingData(null);
        assertFalse(Settings.isPlayerBlockedFromPromotion("pOnSitePop"));
    }

    @Test
    public void resultCacheKeepsTheLatestPerPromotionAndGame() {
        // Entries are keyed by promotion id and game type together.
        GameResultCache cache = GameResultCache.getInstance();
        ArrayList<QuizItem> items = new ArrayList<>(Arrays.asList(new QuizItem()));
        ArrayList<Boolean> answers = new ArrayList<>(Arrays.asList(true));
        cache.put("pA", GameType.GAME_1, items, answers, 400, 21000, 20);
        cache.put("pA", GameType.GAME_2, items, answers, 500, 22000, 20);
        cache.put("pA", GameType.GAME_1, items, answers, 650, 19000, 20); // a replay replaces game 1
        assertEquals(650, cache.get("pA", GameType.GAME_1).getScore());
        assertEquals(19000, cache.get("pA", GameType.GAME_1).getDuration());
        assertSame(GameType.GAME_2, cache.get("pA", GameType.GAME_2).getGameType());
        assertEquals(500, cache.get("pA", GameType.GAME_2).getScore());
        assertNull(cache.get("pA", GameType.GAME_3));
        assertNull(cache.get("pB", GameType.GAME_1));
        // A null promotion id or a null game type returns null and does not throw.
        assertNull(cache.get(null, GameType.GAME_1));
        assertNull(cache.get("pA", null));
    }
}
