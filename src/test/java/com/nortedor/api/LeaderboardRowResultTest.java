package com.nortedor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortedor.AppRun;
import com.nortedor.api.serivce.ContentService;
import com.nortedor.api.serivce.LoginTask;
import com.nortedor.model.LeaderboardRow;
import com.nortedor.model.LeaderboardRowResult;
import com.parse.ParseCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import standin.GameServer;

/** How LeaderboardManager.reloadLeaderboard builds a LeaderboardRowResult from the server's fragments. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LeaderboardRowResultTest.EditedCloud.class, instrumentedPackages = "com.parse")
public class LeaderboardRowResultTest {

    /** The server stand-in's answer to getLeaderboardRecords, edited by the test where set. */
    @Implements(ParseCloud.class)
    public static class EditedCloud {
        /**
         * Null leaves the answer as the server gave it. Each reload sets it again, so an edit
         * never carries over into the next call.
         */
        static Consumer<Map<String, Object>> sEdit;

        @Implementation
        @SuppressWarnings("unchecked")
        protected static <T> T callFunction(String name, Map params) {
            // Runs the real callFunction and edits its answer in place. Only the "data" map of
            // getLeaderboardRecords changes, before the manager reads it.
            T answer = Shadow.directlyOn(ParseCloud.class, "callFunction", ClassParameter.from(String.class, name), ClassParameter.from(Map.class, params));
            if (sEdit != null && "getLeaderboardRecords".equals(name)) sEdit.accept((Map<String, Object>) ((Map<String, Object>) answer).get("data"));
            return answer;
        }
    }

    /**
     * Static so the callback stays reachable while the manager's weak reference is the only other
     * one.
     */
    private static Callback<LeaderboardRowResult> sCallback;

    private static LeaderboardRowResult reload(Consumer<Map<String, Object>> edit) {
        EditedCloud.sEdit = edit;
        // One-element array so the lambda can write to it. It takes the result, or else the error,
        // whichever arrives first.
        Object[] out = new Object[1];
        sCallback = (result, e) -> out[0] = result != null ? result : e; // held weakly by the manager
        LeaderboardManager.reloadLeaderboard(true, "pTicketRock", sCallback);
        AppRun.pumpUntil(20000, () -> out[0] != null);
        // Pumping's outcome is not asserted; this check reports an error or a timeout through
        // String.valueOf.
        assertTrue(String.valueOf(out[0]), out[0] instanceof LeaderboardRowResult);
        return (LeaderboardRowResult) out[0];
    }

    private static String ranks(LeaderboardRowResult result) {
        StringBuilder s = new StringBuilder();
        // Separators print as "-", other rows as their rank, space-separated.
        for (LeaderboardRow row : result.getRows()) s.append(row.isSeparator() ? "-" : String.valueOf(row.getPosition())).append(' ');
        return s.toString().trim();
    }

    @Test
    public void resultRules() throws Exception {
        AppRun.standIns();
        // Ten more players below the seed's five, then the signed-in player last (rank 16).
        for (int i = 0; i <= 10; i++) {
            String player = i < 10 ? "pX" + i : "pDemo";
            if (i < 10) GameServer.get().save(null, "Player", null, new HashMap<>(Map.of("username", "x" + i)));
            Map<String, Object> row = new HashMap<>();
            // Points the row at the player saved just above, found again by username.
            row.put("player", new GameServer.Pointer("Player", i < 10 ? GameServer.get().find(null, "Player", List.of(new GameServer.Condition("username", "eq", "x" + i)), null, -1, 0, null).get(0).objectId : player));
            row.put("promotionId", "pTicketRock");
            row.put("score", i < 10 ? 600 - 30 * i : 100);
            row.put("d1", row.get("score"));
            GameServer.get().save(null, "PromotionLeaderboard", null, row);
        }
        boolean[] done = new boolean[1];
        LoginTask.Listener listener = e -> done[0] = e == null;
        new LoginTask("standin_fan", "standin-pass", listener).start();
        assertTrue(AppRun.pumpUntil(20000, () -> done[0]));
        // Promotions must be loaded before the leaderboard is reloaded.
        ContentService.updateContent(false);
        assertTrue(AppRun.pumpUntil(60000, () -> !ContentService.sContentUpdateInProgress));
        PromotionManager.loadPromotions(true);
        assertTrue(AppRun.pumpUntil(20000, () -> PromotionManager.getPromotions() != null));

        // The top ten and the player's neighbours come as two fragments: one separator between them,
        // none after the last; the player's index counts the separator, its rank does not.
        LeaderboardRowResult result = reload(null);
        // Ten top rows, a separator at index 10, then ranks 14 to 16 at indexes 11 to 13.
        assertEquals("1 2 3 4 5 6 7 8 9 10 - 14 15 16", ranks(result));
        assertEquals(16, result.getPosition());
        assertEquals(13, result.getPlayerIndex());
        assertEquals("pDemo", result.getRows().get(13).getPlayer().getParseId());
        assertEquals(10, result.getTopBatchSize());

        // The player's rows not listed: its row is appended after a separator when its rank leaves a gap...
        result = reload(data -> {
            ((List<?>) data.get("frag")).remove(1);
            // With the second fragment and "me" gone, rank 16 still ends the list after one
            // separator.
            data.remove("me");
        });
        assertEquals("1 2 3 4 5 6 7 8 9 10 - 16", ranks(result));
        assertEquals(11, result.getPlayerIndex());
        // ...and right after the last listed row when its rank follows it.
        result = reload(data -> {
            ((List<?>) data.get("frag")).remove(1);
            // Rank 11 directly follows rank 10, so no separator goes in and the player sits at
            // index 10.
            data.put("po", 11);
        });
        assertEquals("1 2 3 4 5 6 7 8 9 10 11", ranks(result));
        assertEquals(10, result.getPlayerIndex());
        assertEquals(11, result.getPlayerRow().getPosition());

        // No rank and no top batch from the server: rank 1 at least, a top batch of 5 at least.
        result = reload(data -> {
            // With no fragments the player's row is the only row, at index 0. A top batch of 3 is
            // raised to 5.
            data.remove("frag");
            data.remove("po");
            data.put("tb", 3);
        });
        assertEquals(1, result.getPosition());
        assertEquals(5, result.getTopBatchSize());
        assertEquals(0, result.getPlayerIndex());
        assertFalse(result.getRows().get(0).isSeparator());
    }
}
