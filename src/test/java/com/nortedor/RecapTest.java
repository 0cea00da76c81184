package com.nortedor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.nortedor.activity.AnswersActivity;
import com.nortedor.activity.MainActivity;
import com.nortedor.model.GameResultCache;
import com.nortedor.model.QuizItem;
import com.nortedor.model.event.GameType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: after game 1 the recap opens on the promotion; a card opens its answer with the photo credits. */
@RunWith(RobolectricTestRunner.class)
public class RecapTest {

    @Test
    public void recapAndAnswers() throws Exception {
        ActivityController<MainActivity> main = PromotionHomeTest.openPromotion("pTicketRock");
        PlayGameTest.playGame1(main);
        GameResultCache.Entry result = GameResultCache.getInstance().get("pTicketRock", GameType.GAME_1);
        List<String> shown = AppRun.texts(main.get().getWindow().getDecorView());
        RecyclerView cards = main.get().findViewById(R.id.recyclerView);
        assertNotNull(cards);
        AppRun.pump(2000);
        // The third card (index 2) should open the answer for the third quiz item.
        cards.getChildAt(2).performClick();
        AppRun.pump(3000);
        ShadowActivity.IntentForResult answers = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(AnswersActivity.class.getName(), answers.intent.getComponent().getClassName());
        // The answers screen is opened by hand from the intent the recap started.
        AnswersActivity answersScreen = AppRun.open(answers.intent);
        AppRun.pump(1000);
        QuizItem third = result.getQuizItems().get(2);
        List<String> page = AppRun.texts(answersScreen.getWindow().getDecorView());
        assertTrue(page.contains("More about " + third.getBandName()));
        // The credit line is the photographer and the license name, separated by a newline.
        assertTrue(page.contains(third.getCopyright().getPhotographerName() + "\n" + third.getCopyright().getLicenseName()));

        // Reopened later from game 1's tile, the recap marks the same cards: each answer stays with its card,
        // also on a question that has no answer statistics.
        List<QuizItem> played = result.getQuizItems();
        // Deleting answerStats from the first question means the reload must cope with a question
        // that has none.
        GameServer.get().save(null, "LiveNationQuestions", played.get(0).getQuestionParseId(), new HashMap<>(Map.of("answerStats", GameServer.DELETE)));
        // The marks are kept before reopening, to compare them with the reloaded ones.
        List<Boolean> marks = result.getAnswers();
        MainActivity later = PromotionHomeTest.startAt("pTicketRock").get();
        PlayGameTest.tile(later.getWindow().getDecorView(), GameType.GAME_1).performClick();
        // A reference check: the wait ends only once the cache holds a newly loaded list.
        assertTrue(AppRun.pumpUntil(10000, () -> result.getQuizItems() != played));
        for (int i = 0; i < played.size(); i++) {
            assertEquals(played.get(i).getQuestionParseId(), result.getQuizItems().get(i).getQuestionParseId());
            assertEquals(marks.get(i), result.getAnswers().get(i));
        }

        // A stored game of seven cards, in a larger window: its recap opens from the tile with cards
        // sized to this window, and a tap on a card of the part-filled second row opens its answer,
        // to which the recap comes back on that card.
        RuntimeEnvironment.setQualifiers("w720dp-h400dp-land");
        // A stored game 1 of seven questions for the seed player, with no play needed.
        GameServer.get().save(null, "PromotionLeaderboard", null, Map.of("player", new GameServer.Pointer("Player", "pDemo"),
                "promotionId", "pEarlyBirdLegends", "score", 300, "d1", 300,
                "d1o", List.of("qRock01", "qRock02", "qRock03", "qRock04", "qRock05", "qRock06", "qRock07")));
        MainActivity seven = PromotionHomeTest.startAt("pEarlyBirdLegends").get();
        PlayGameTest.tile(seven.getWindow().getDecorView(), GameType.GAME_1).performClick();
        AppRun.pump(5000);
        // Index 5 is the sixth card, the first in the second row when five fit in each row.
        View card = ((RecyclerView) seven.findViewById(R.id.recyclerView)).getChildAt(5);
        // Each card is a fifth of the content width, rounded down by integer division.
        assertEquals(seven.findViewById(R.id.layoutContent).getWidth() / 5, card.getWidth());
        card.performClick();
        AppRun.pump(3000);
        Intent sixth = shadowOf(seven).getNextStartedActivityForResult().intent;
        assertEquals(AnswersActivity.class.getName(), sixth.getComponent().getClassName());
        // Hands back the result the answers screen would return.
        shadowOf(seven).receiveResult(sixth, Activity.RESULT_OK, new Intent().putExtra("selected", 6));
        AppRun.pump(3000);
        // A translation of zero means the card is in its resting place after the return.
        assertEquals(0f, card.getTranslationY(), 0f);
    }
}
