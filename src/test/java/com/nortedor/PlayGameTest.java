package com.nortedor;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nortedor.activity.CountDownActivity;
import com.nortedor.activity.MainActivity;
import com.nortedor.model.GameResultCache;
import com.nortedor.model.event.GameType;
import com.nortedor.view.GameLayout;
import com.nortedor.view.PromotionHomePlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: play game 1 of a ticket promotion from its home; game 2 first is refused (game 1 missing). */
@RunWith(RobolectricTestRunner.class)
public class PlayGameTest {

    /**
     * Searches the view tree depth first and returns the first tile of the given game type in
     * child order, or null if the tree holds none.
     */
    static PromotionHomePlayView tile(View view, GameType type) {
        if (view instanceof PromotionHomePlayView && ((PromotionHomePlayView) view).getGameType() == type) return (PromotionHomePlayView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PromotionHomePlayView found = tile(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The next activity the home started that is not the notification permission request. */
    static Intent nextScreen(MainActivity main) {
        Intent intent;
        // Intents without a component are skipped; null means nothing else has been started since
        // the last call.
        while ((intent = AppRun.nextStarted(main)) != null && intent.getComponent() == null) { }
        return intent;
    }

    /** Taps game 1 on the home; returns the screen it started. */
    static Intent tapGame1(MainActivity main) {
        tile(main.getWindow().getDecorView(), GameType.GAME_1).performClick();
        // A one-element array, because the lambda may only capture an effectively final variable.
        Intent[] next = new Intent[1];
        AppRun.pumpUntil(10000, () -> (next[0] = nextScreen(main)) != null);
        return next[0];
    }

    /** Taps game 1 on the home, plays it tapping "yes" on every card, and comes back to the home. */
    static void playGame1(ActivityController<MainActivity> main) {
        Intent next = tapGame1(main.get());
        assertEquals(CountDownActivity.class.getName(), next.getComponent().getClassName());
        // The home goes to the background while the game runs and is restarted at the end, as on a
        // device.
        main.pause().stop();
        ActivityController<CountDownActivity> game = Robolectric.buildActivity(CountDownActivity.class, next).setup();
        AppRun.pump(3500); // the 3-2-1 count
        // At most 60 rounds of about 0.7 s each (0.4 s pumped and 0.3 s parked), ending early once
        // the game finishes.
        for (int i = 0; i < 60 && !game.get().isFinishing(); i++) {
            // Both cards are tapped each round, so every card gets "yes" whichever one is showing.
            for (int id : new int[] {R.id.gameLayout1, R.id.gameLayout2}) {
                GameLayout card = game.get().findViewById(id);
                long t = SystemClock.uptimeMillis();
                // As on a screen, the rest of a touch goes only to a card that took its start.
                if (card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0))) {
                    card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
                }
            }
            AppRun.pump(400);
            // The game times itself by the real clock: about 8 s for its 20 cards, under the 20 s of a full score.
            java.util.concurrent.locks.LockSupport.parkNanos(300_000_000L);
        }
        AppRun.pumpUntil(10000, game.get()::isFinishing);
        assertTrue(game.get().isFinishing());
        game.pause().stop().destroy();
        // The home comes back to the front so it can take the result; the pump lets it refresh.
        main.restart().start().resume();
        AppRun.pump(4000);
    }

    @Test
    public void playGame() {
        ActivityController<MainActivity> main = PromotionHomeTest.openPromotion("pTicketRock");
        // game 2 before game 1: the home says game 1 is missing and starts no game
        tile(main.get().getWindow().getDecorView(), GameType.GAME_2).performClick();
        AppRun.pump(3000);
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("You have not played the previous game yet."));
        // Null here means the refused tap started no game screen.
        assertEquals(null, nextScreen(main.get()));
        ShadowDialog.getLatestDialog().dismiss();

        playGame1(main);
        GameResultCache.Entry result = GameResultCache.getInstance().get("pTicketRock", GameType.GAME_1);
        assertEquals(20, result.getAnswers().size());
        // The player's leaderboard row for this promotion must be unique and hold game 1's score
        // in d1 and its 20 questions in d1o.
        List<GameServer.Obj> rows = GameServer.get().find(null, "PromotionLeaderboard",
                List.of(new GameServer.Condition("promotionId", "eq", "pTicketRock"),
                        new GameServer.Condition("player", "eq", new GameServer.Pointer("Player", "pDemo"))), null, -1, 0, null);
        assertEquals(1, rows.size());
        assertEquals(result.getScore(), ((Number) rows.get(0).fields.get("d1")).intValue());
        assertEquals(20, ((List<?>) rows.get(0).fields.get("d1o")).size());
        // each answer's statistics entry (statsId, answer shown, right or wrong) was counted once
        int counted = 0, right = 0;
        for (GameServer.Obj stats : GameServer.get().find(null, "LiveNationAnswerStats", null, null, -1, 0, null)) {
            for (String key : stats.fields.keySet()) {
                // For example, "t3r" matches both patterns and counts toward both totals; "f3w"
                // counts only toward the total.
                if (key.matches("[tf]\\d+[rw]")) counted += ((Number) stats.fields.get(key)).intValue();
                if (key.matches("[tf]\\d+r")) right += ((Number) stats.fields.get(key)).intValue();
            }
        }
        assertEquals(20, counted);
        assertEquals(result.getAnswers().stream().filter(b -> b).count(), right);
        // The served rules (seed.json "scoreRules"): base 100, 20 a right answer and its streak
        // bonus, 0 a wrong one; a game of 5 to 20 s, as this one, keeps its full score.
        int[] streakBonus = {0, 0, 10, 10, 15, 15, 20, 20, 20, 25, 25, 25, 30, 30, 30, 35, 35, 35, 40, 40, 40};
        int expected = 100, streak = 0;
        for (boolean rightAnswer : result.getAnswers()) {
            streak = rightAnswer ? streak + 1 : 0;
            if (rightAnswer) expected += 20 + streakBonus[streak];
        }
        assertTrue("took " + result.getDuration(), result.getDuration() > 5000 && result.getDuration() < 20000);
        // All 20 right gives 100 + 20 × 20 + 500 in streak bonuses = 1000, exactly the cap.
        assertEquals(Math.min(1000, expected), result.getScore());
    }
}
