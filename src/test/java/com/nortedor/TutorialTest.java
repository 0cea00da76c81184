/*
 * Plays WelcomeActivity's tutorial with the onboarding flag set. Right statements are answered by
 * taps and wrong ones by left swipes. Two GameLayouts take turns as the front card, and front
 * picks whichever is enabled. After five statements the text lines appear, and only a tap on them
 * starts CountDownActivity with the onboarding game.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.nortedor.activity.CountDownActivity;
import com.nortedor.activity.WelcomeActivity;
import com.nortedor.view.GameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: the tutorial game, answered by taps (right) and swipes (wrong), with its hints, → the onboarding game. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void tutorialTeachesThenOpensOnboardingGame() {
        AppRun.standIns();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("onboarding", true);
        Activity welcome = AppRun.open(intent);
        GameLayout one = welcome.findViewById(R.id.gameLayout1);
        GameLayout two = welcome.findViewById(R.id.gameLayout2);
        TextView hint = welcome.findViewById(R.id.textHint);
        // Lets the first card's entry animation settle before the first tap.
        AppRun.pump(500);

        IntroTest.tap(front(one, two));             // 1: "red" is right
        AppRun.pump(1000);
        GameLayout card = front(one, two);
        assertTrue(AppRun.texts(card).contains("This picture is yellow"));
        // Tapping a wrong statement does not answer it: the hint reads "Wrong!" and the same card
        // stays in front.
        IntroTest.tap(card);                         // 2: a tap on a wrong statement keeps the card and hints
        // 2500 ms is longer than the other waits so the hint has time to appear.
        AppRun.pump(2500);
        assertEquals("Wrong!", hint.getText().toString());
        assertSame(card, front(one, two));
        // A swipe of -400 px (to the left) is the accepted answer for a wrong statement.
        IntroTest.swipe(card, -400);                 // ...a swipe answers it
        AppRun.pump(1000);
        IntroTest.tap(front(one, two));              // 3: "blue" is right
        AppRun.pump(1000);
        IntroTest.swipe(front(one, two), -400);      // 4, 5: wrong statements swiped away
        AppRun.pump(1000);
        IntroTest.swipe(front(one, two), -400);
        AppRun.pump(1000);

        View lines = welcome.findViewById(R.id.textLines);
        assertEquals(View.VISIBLE, lines.getVisibility());
        // After the last card nothing starts by itself; the next screen waits for a tap on the
        // lines.
        assertNull(AppRun.nextStarted(welcome));
        AppRun.pump(2000);
        lines.performClick();
        Intent next = AppRun.nextStarted(welcome);
        assertEquals(CountDownActivity.class.getName(), next.getComponent().getClassName());
        // CountDownActivity receives 20 images for the onboarding game, and the onboarding flag is
        // carried over.
        assertEquals(20, next.getParcelableArrayListExtra("images").size());
        assertTrue(next.getBooleanExtra("onboarding", false));
    }

    /**
     * Expects exactly one card enabled at a time; if neither is, the second is returned.
     */
    static GameLayout front(GameLayout one, GameLayout two) {
        return one.isEnabled() ? one : two;
    }
}
