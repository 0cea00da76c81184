package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.nortedor.activity.CountDownActivity;
import com.nortedor.activity.dialog.RegistrationActivity;
import com.nortedor.util.CommonUtil;
import com.nortedor.view.GameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** Job 4: the onboarding game on CountDownActivity: countdown, 20 image cards answered by tap or swipe → registration. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void twentyCardsThenRegistration() {
        AppRun.standIns();
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<Uri> images = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Cards onboarding_0 to onboarding_19, passed as resource URIs.
            images.add(Uri.parse(CommonUtil.getResourcePath(app, CommonUtil.getDrawableRes(app.getResources(), "onboarding_" + i, app.getPackageName()))));
        }
        // The intent WelcomeActivity sends through CountDownActivity.startActivity(context, images, true).
        ActivityController<CountDownActivity> controller = Robolectric.buildActivity(CountDownActivity.class, new Intent(app, CountDownActivity.class)
                .putParcelableArrayListExtra("images", images).putExtra("onboarding", true)).setup();
        Activity game = controller.get();
        GameLayout one = game.findViewById(R.id.gameLayout1);
        GameLayout two = game.findViewById(R.id.gameLayout2);
        // 4 s covers the countdown before the first card shows.
        AppRun.pump(4000);
        assertTrue(AppRun.texts(one).contains("This picture is red"));

        // Taps say "right", swipes say "wrong"; every fourth card gets the other answer (a mistake).
        boolean[] right = {true, false, false, false, true, true, true, false, true, false,
                false, true, false, true, true, false, true, false, true, false};
        for (int i = 0; i < 20; i++) {
            if (i == 10) {
                // Away from the game for 55 s halfway through: the time bar goes on where it stopped.
                controller.pause();
                AppRun.pump(55000);
                controller.resume();
            }
            // Nothing may start before all 20 cards are answered.
            assertNull(AppRun.nextStarted(game));
            GameLayout card = TutorialTest.front(one, two);
            // Card i is tapped when right[i] differs from (i % 4 == 3), else swiped: card 0
            // (right) is tapped, card 3 (wrong, a mistake slot) is tapped too.
            if (right[i] != (i % 4 == 3)) IntroTest.tap(card); else IntroTest.swipe(card, -400);
            AppRun.pump(1000);
        }
        Intent next = AppRun.nextStarted(game);
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        // The game screen finishes as it hands over to registration.
        assertTrue(game.isFinishing());
    }
}
