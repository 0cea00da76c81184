/*
 * Opens the menu from the navbar again before each action, because each tap finishes it.
 * SignedIn.tap returns the Intent that a tap started, and the test inspects that Intent instead of
 * running its target. The test covers the rules and privacy links, the feedback mail, a tap
 * outside the buttons, and the tutorial replay, which must reach WelcomeActivity with onboarding
 * false.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.nortedor.activity.LnSplashActivity;
import com.nortedor.activity.MainActivity;
import com.nortedor.activity.dialog.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 23: the menu from the navbar: its links, feedback and the tutorial replay. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Taps the menu icon on the main screen and opens the Intent that tap started as a
     * MenuActivity, giving a fresh menu for each step.
     */
    private MenuActivity openMenu(MainActivity main) {
        return SignedIn.open(SignedIn.tap(main, main.findViewById(R.id.imageMenu)), MenuActivity.class);
    }

    @Test
    public void menuLinksFeedbackAndTutorial() {
        MainActivity main = SignedIn.main();

        MenuActivity menu = openMenu(main);
        assertTrue(AppRun.texts(menu.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Settings", "Rules", "Feedback", "Tutorial")));
        // The started Intent wraps the real ACTION_VIEW intent in EXTRA_INTENT, as a chooser does,
        // so the test unwraps it before checking the action and URL.
        Intent rules = SignedIn.tap(menu, menu.findViewById(R.id.textRules)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, rules.getAction());
        assertEquals("http://127.0.0.1:18089/pages/rules", rules.getDataString());
        assertTrue(menu.isFinishing());

        menu = openMenu(main);
        Intent terms = SignedIn.tap(menu, menu.findViewById(R.id.textPrivacy)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:18089/pages/terms", terms.getDataString());

        menu = openMenu(main);
        Intent chooser = SignedIn.tap(menu, menu.findViewById(R.id.textFeedback));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The feedback mail's subject must carry the signed-in username, standin_fan.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("standin_fan"));

        // A tap beside the buttons is a harmless slip: the menu closes and opens nothing.
        menu = openMenu(main);
        SignedIn.tap(menu, menu.findViewById(R.id.layoutParent));
        assertTrue(menu.isFinishing());
        assertNull(AppRun.nextStarted(menu));

        menu = openMenu(main);
        Intent tutorial = SignedIn.tap(menu, menu.findViewById(R.id.textTutorial));
        // Defaulting to true makes the assertion fail if the onboarding extra is missing, not only
        // if it is true.
        assertFalse(tutorial.getBooleanExtra("onboarding", true));
        LnSplashActivity splash = SignedIn.open(tutorial, LnSplashActivity.class);
        // Twenty seconds of pumping lets the slides advance to the last one before the simulated
        // tap.
        AppRun.pump(20000);
        splash.onClick(null); // a tap on the last slide
        AppRun.pump(500);
        Intent welcome = AppRun.nextStarted(splash);
        assertEquals("com.nortedor.activity.WelcomeActivity", welcome.getComponent().getClassName());
        assertFalse(welcome.getBooleanExtra("onboarding", true));
    }
}
