/*
 * Checks that a first content sync fills an empty local database, that the promotion manager then
 * loads promotions and filters and announces it by broadcast, and that a practice quiz for one
 * promotion builds with image URLs that load into a view. The steps must run in this order: the
 * quiz initializer reads a promotion the manager has loaded, and the image load uses that quiz's
 * first question. Each asynchronous step is driven by pumping the main looper until a condition
 * holds or a timeout passes.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortedor.api.ImageManager;
import com.nortedor.api.PromotionManager;
import com.nortedor.api.serivce.ContentService;
import com.nortedor.db.DatabaseHelper;
import com.nortedor.model.QuizItem;
import com.nortedor.model.event.GameType;
import com.nortedor.model.event.PromotionQuiz;
import com.nortedor.util.game.GameInitializer;
import com.nortedor.util.game.LnGameInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Issue 5: the first sync fills the local database from the server stand-in; a quiz's images come from the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {

    @Test
    public void syncFillsDatabaseAndPromotionsAndQuiz() {
        AppRun.standIns();
        assertTrue(RuntimeEnvironment.getApplication() instanceof BlinkApplication);
        // Before any sync there are no promotions. closeLast follows each getInstance read, so
        // every database access here is paired with its own close.
        assertTrue(DatabaseHelper.getInstance().getPromotions(null).isEmpty());
        DatabaseHelper.closeLast();

        // The call's true result is asserted, but the sync is only known to be done once the
        // static sContentUpdateInProgress flag drops, so the looper is pumped until then, for up
        // to 20 seconds.
        assertTrue(ContentService.updateContent(false));
        assertTrue(AppRun.pumpUntil(20000, () -> !ContentService.sContentUpdateInProgress));
        assertEquals(4, DatabaseHelper.getInstance().getPromotions(null).size());
        DatabaseHelper.closeLast();

        List<Intent> loaded = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { loaded.add(intent); }
        }, new IntentFilter(PromotionManager.ACTION_PROMO_LOADED));
        // Pumping before clearing lets any ACTION_PROMO_LOADED broadcast still queued from the
        // sync arrive and be discarded. The wait below then sees only the one that
        // loadPromotions(true) causes.
        AppRun.pump(2000);
        loaded.clear();
        PromotionManager.loadPromotions(true);
        assertTrue(AppRun.pumpUntil(10000, () -> !loaded.isEmpty()));
        assertTrue(PromotionManager.getPromotions().containsKey("pTicketRock"));
        assertTrue(PromotionManager.getPromotions().keySet().containsAll(List.of("pOnSitePop", "pEarlyBirdLegends")));
        assertFalse(PromotionManager.getFilters().isEmpty());

        List<Object> result = new ArrayList<>();
        // The listener adds either a failure status or the quiz to the list. Casting element 0 to
        // PromotionQuiz later makes a failed init fail the test instead of passing silently.
        LnGameInitializer init = new LnGameInitializer(new GameInitializer.InitListener() {
            @Override public void onInitFailed(GameInitializer.Status status) { result.add(status); }
            @Override public void onInitFinished(Object quiz) { result.add(quiz); }
        }, PromotionManager.getPromotion("pTicketRock"), "Rock");
        init.setGameType(GameType.PRACTICE);
        init.init();
        assertTrue(AppRun.pumpUntil(10000, () -> !result.isEmpty()));
        PromotionQuiz quiz = (PromotionQuiz) result.get(0);
        assertEquals(20, quiz.getQuestions().size());

        QuizItem item = quiz.getQuestions().get(0);
        // The URL itself is the assertion message, so a failure shows where the image actually
        // points.
        assertTrue(item.getImage(), item.getImage().startsWith("http://127.0.0.1:18089/images/"));
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageManager.loadImageByUrl(item.getImage(), view, 64, 64);
        assertTrue(AppRun.pumpUntil(10000, () -> view.getDrawable() != null));
        assertNotNull(view.getDrawable());
    }
}
