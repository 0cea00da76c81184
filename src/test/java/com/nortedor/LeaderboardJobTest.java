package com.nortedor;

import static org.junit.Assert.assertEquals;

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
        MainActivity main = T6App.signedInMain();
        View root = main.getWindow().getDecorView();
        T6App.tap(main.findViewById(R.id.recyclerPromotions), "PLAY NOW"); // Rock Night ticket game, the open one
        T6App.waitFor(() -> "3".equals(((TextView) main.findViewById(R.id.textCurrentRankValue)).getText().toString()));
        System.out.println("== promo " + AppRun.texts(root));
        main.findViewById(R.id.textCurrentRankValue).performClick();
        AppRun.pump(3000);
        System.out.println("== lb " + AppRun.texts(root));
    }
}
