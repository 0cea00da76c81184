/*
 * Helpers for the home-screen tests: one signs the player in and follows the launcher to
 * MainActivity, the other taps a list item found by its visible text.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nortedor.activity.MainActivity;

import org.robolectric.RuntimeEnvironment;

/** Jobs 14-16: the seed player signs in with the app's LoginTask, then the app starts to its home. */
final class HomeRun {
    private HomeRun() {}

    /**
     * Signing in first makes the splash forward to MainActivity. The helper waits up to 20 seconds
     * for the splash to start something, asserts it is the home, opens it, and pumps 5 seconds so
     * the content can settle.
     */
    static MainActivity home() {
        SignedIn.login();
        Context context = RuntimeEnvironment.getApplication();
        Activity splash = AppRun.open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        Intent[] next = new Intent[1];
        AppRun.pumpUntil(20000, () -> (next[0] = AppRun.nextStarted(splash)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        MainActivity main = AppRun.open(next[0]);
        AppRun.pump(5000);
        return main;
    }

    /** Taps the list item (or view) that shows the text. */
    static void tap(android.view.View root, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // get(0) throws when no view shows the text. The loop climbs from a matching text view to
        // the first ancestor with a click listener, because a text label inside a list row usually
        // does not handle taps. If no ancestor has one, the topmost view reached is clicked.
        root.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        android.view.View v = found.get(0);
        while (!v.hasOnClickListeners() && v.getParent() instanceof android.view.View) {
            v = (android.view.View) v.getParent();
        }
        v.performClick();
        AppRun.pump(1500);
    }
}
