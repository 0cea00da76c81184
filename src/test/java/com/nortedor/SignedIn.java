package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.nortedor.activity.MainActivity;
import com.nortedor.api.serivce.LoginTask;
import com.nortedor.api.serivce.UserService;


/** Test helper: the seed player logs in, then the app starts from its launcher to MainActivity. */
final class SignedIn {
    private SignedIn() {}

    /** The seed player logs in through the app's own LoginTask. */
    static void login() {
        AppRun.standIns();
        // One-element arrays so the lambda can write to them.
        Exception[] result = {null};
        boolean[] done = {false};
        LoginTask.Listener listener = e -> { result[0] = e; done[0] = true; };
        UserService.startLogin("standin_fan", "standin-pass", listener);
        // A separate done flag is needed because a null result means success.
        assertTrue("login finished", AppRun.pumpUntil(15000, () -> done[0]));
        assertNull(result[0]);
    }

    static MainActivity main() {
        return HomeRun.home();
    }

    /** Taps the view and lets the screen's animations end; returns the screen it then started. */
    static Intent tap(Activity activity, View view) {
        view.performClick();
        AppRun.pump(1200);
        // Null when the tap started nothing; open then fails on it.
        return AppRun.nextStarted(activity);
    }

    /** Opens the started screen and lets its buttons move in. */
    static <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = AppRun.open(intent);
        AppRun.pump(1200);
        return activity;
    }
}
