package com.nortedor;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.nortedor.activity.MainActivity;
import com.nortedor.api.serivce.ContentService;
import com.nortedor.api.serivce.LoginTask;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Jobs 20-22: the seed player signs in with LoginTask, the content syncs as on the splash, then MainActivity opens. */
final class T6App {
    private static LoginTask.Listener sListener; // LoginTask holds its listener weakly

    private T6App() {}

    static MainActivity signedInMain(String promotionId) {
        try {
            AppRun.standIns();
        } catch (IllegalStateException e) {
            // Only while another test JVM on this machine holds the port: its stand-in answers the same paths.
        }
        boolean[] done = new boolean[1];
        sListener = e -> done[0] = e == null;
        new LoginTask("standin_fan", "standin-pass", sListener).start();
        assertTrue("signed in", waitFor(() -> done[0]));
        // The splash's content sync, which fills the local database before the splash opens MainActivity.
        ContentService.updateContent(false);
        assertTrue("content synced", waitFor(() -> !ContentService.sContentUpdateInProgress));
        MainActivity main = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_PROMOTION_ID, promotionId)); // as a reminder opens a promotion
        AppRun.pump(5000);
        return main;
    }

    /** Taps the clickable view that holds the text. */
    static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text + " not in " + AppRun.texts(root), !found.isEmpty());
        View v = found.get(0);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppRun.pump(3000);
    }

    /** Pumps until the condition holds, for up to a minute of real time (the server answers on other threads). */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppRun.pump(100);
        }
        return condition.getAsBoolean();
    }
}
