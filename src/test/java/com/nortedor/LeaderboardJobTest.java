package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.nortedor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.GameServer;

/** Job 20: the player's stored score is ranked on the promotion home, and the leaderboard lists the rows. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardJobTest {
    @Test
    public void leaderboard() throws Exception {
        Map<String, Object> score = new HashMap<>();
        score.put("player", new GameServer.Pointer("Player", "pDemo"));
        score.put("promotionId", "pTicketRock");
        score.put("score", 1500);
        score.put("d1", 1500);
        GameServer.get().save(null, "PromotionLeaderboard", null, score);
        MainActivity main = T6App.signedInMain("pTicketRock");
        View root = main.getWindow().getDecorView();
        AppRun.pumpUntil(60000, () -> "3".equals(((TextView) main.findViewById(R.id.textCurrentRankValue)).getText().toString()));
        java.util.List<String> promo = AppRun.texts(root);
        assertEquals(promo.toString(), "1500", promo.get(promo.indexOf("YOUR BEST SCORE") - 2));
        main.findViewById(R.id.textCurrentRankValue).performClick();
        AppRun.pump(3000);
        // The stored scores, ranked: the player's own 1500 comes third, between bruno and chen_beats.
        String board = AppRun.texts(root).toString();
        assertTrue(board, board.contains("1, alice_rocks, 1850 pts, 2, bruno, 1620 pts, 3, standin_fan"));
        assertTrue(board, board.contains("4, chen_beats, 1400 pts, 5, dana, 990 pts"));
    }
}
