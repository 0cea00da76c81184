package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nortedor.activity.MainActivity;
import com.nortedor.api.serivce.LoginTask;

import org.robolectric.RuntimeEnvironment;

/** Jobs 14-16: the seed player signs in with the app's LoginTask, then the app starts to its home. */
final class HomeRun {
    private HomeRun() {}

    static MainActivity home() {
        AppRun.standIns();
        boolean[] done = new boolean[1];
        LoginTask.Listener listener = e -> done[0] = e == null; // the task holds it weakly
        new LoginTask("standin_fan", "standin-pass", listener).start();
        assertTrue(AppRun.pumpUntil(20000, () -> done[0]));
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
        root.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        android.view.View v = found.get(0);
        while (!v.hasOnClickListeners() && v.getParent() instanceof android.view.View) {
            v = (android.view.View) v.getParent();
        }
        v.performClick();
        AppRun.pump(1500);
    }
}
