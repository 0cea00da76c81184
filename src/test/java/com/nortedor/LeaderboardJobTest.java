package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedor.activity.MainActivity;
import com.nortedor.api.PromotionManager;
import com.nortedor.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import standin.GameServer;

/** Job 20: the player's stored score is ranked on the promotion home, and the leaderboard lists the rows. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardJobTest {
    /**
     * The player's own best in pTicketRock is 1500, stored as both score and d1; the home must
     * show it and rank it third.
     */
    @Test
    public void leaderboard() throws Exception {
        Map<String, Object> score = new HashMap<>();
        score.put("player", new GameServer.Pointer("Player", "pDemo"));
        score.put("promotionId", "pTicketRock");
        score.put("score", 1500);
        score.put("d1", 1500);
        GameServer.get().save(null, "PromotionLeaderboard", null, score);
        // The Pop Live on-site game ended an hour ago with thirteen players ahead of the player.
        GameServer.get().save(null, "LiveNationPromotion", "pOnSitePop", Map.of("availableFrom", new Date(System.currentTimeMillis() - 3 * 86400000L),
                "availableUntil", new Date(System.currentTimeMillis() - 3600000L)));
        // Thirteen fans score 900 down to 888 (900 - i for i = 0..12), all above the player's 100,
        // so the player ranks fourteenth, below the top ten.
        for (int i = 0; i < 13; i++) {
            String fan = GameServer.get().save(null, "Player", null, Map.of("username", "fan" + i)).objectId;
            GameServer.get().save(null, "PromotionLeaderboard", null, Map.of("player", new GameServer.Pointer("Player", fan),
                    "promotionId", "pOnSitePop", "score", 900 - i, "d1", 900 - i));
        }
        GameServer.get().save(null, "PromotionLeaderboard", null, Map.of("player", new GameServer.Pointer("Player", "pDemo"),
                "promotionId", "pOnSitePop", "score", 100, "d1", 100));
        MainActivity main = T6App.signedInMain("pTicketRock");
        View root = main.getWindow().getDecorView();
        // The rank arrives after the board loads, so this waits up to 60 s for it to read "3"
        // rather than pumping a fixed time.
        AppRun.pumpUntil(60000, () -> "3".equals(((TextView) main.findViewById(R.id.textCurrentRankValue)).getText().toString()));
        java.util.List<String> promo = AppRun.texts(root);
        // In the home's text order the best score sits two entries before its label.
        assertEquals(promo.toString(), "1500", promo.get(promo.indexOf("YOUR BEST SCORE") - 2));
        main.findViewById(R.id.textCurrentRankValue).performClick();
        AppRun.pump(3000);
        // The stored scores, ranked: the player's own 1500 comes third, between bruno and chen_beats.
        String board = AppRun.texts(root).toString();
        // The fixed rows around the player's 1500: 1620 above it and 1400 below.
        assertTrue(board, board.contains("1, alice_rocks, 1850 pts, 2, bruno, 1620 pts, 3, standin_fan"));
        assertTrue(board, board.contains("4, chen_beats, 1400 pts, 5, dana, 990 pts"));

        // The Pop Live board, opened from the home, lists the top ten, a separator, then the player's
        // neighbours and the player, whose row is the one that opens with its scores.
        main.onBackPressed();
        AppRun.pump(2000);
        main.onBackPressed();
        AppRun.pump(2000);
        List<Fragment> shown = main.getSupportFragmentManager().getFragments();
        ((HomeFragment) shown.get(shown.size() - 1)).onPromotionClicked(PromotionManager.getPromotion("pOnSitePop")); // a tap on its list item
        AppRun.pump(3000);
        shown = main.getSupportFragmentManager().getFragments();
        RecyclerView rows = shown.get(shown.size() - 1).getView().findViewById(R.id.recyclerView);
        // The player's row is the adapter's last; RecyclerView only lays out rows on screen, so it
        // is scrolled into view before findViewByPosition.
        int last = rows.getAdapter().getItemCount() - 1;
        rows.scrollToPosition(last);
        AppRun.pump(500);
        View row = rows.getLayoutManager().findViewByPosition(last);
        assertEquals("standin_fan", ((TextView) row.findViewById(R.id.textUsername)).getText().toString());
        assertEquals("the player's row opens", View.VISIBLE, row.findViewById(R.id.layoutScoreDetail).getVisibility());

        // At 23:59:50 on the device the discount the score unlocked counts down to midnight, then
        // on through the next day.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(PromotionHomeTest.at(23, 59, 50));
        MainActivity night = AppRun.open(new Intent(main, MainActivity.class).putExtra(MainActivity.EXTRA_PROMOTION_ID, "pTicketRock"));
        // Passes once the device clock reads hour 0, second 2 or later, just past midnight.
        AppRun.pumpUntil(30000, () -> Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0 && Calendar.getInstance().get(Calendar.SECOND) >= 2);
        AppRun.pump(2000);
        String discount = ((TextView) night.findViewById(R.id.textDiscountTicketBadge)).getText().toString();
        // After midnight the countdown restarts for the next day, so it reads 23:59 and some
        // seconds.
        assertTrue(discount, discount.contains("Expires in 23:59:"));
        TimeZone.setDefault(zone);
    }
}
