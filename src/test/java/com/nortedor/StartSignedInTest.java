package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nortedor.activity.MainActivity;
import com.nortedor.api.serivce.LoginTask;
import com.nortedor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 1 (and the start test of issue 6): with a signed-in player the start reaches the home with the seeded promotions. */
@RunWith(RobolectricTestRunner.class)
public class StartSignedInTest {

    private final List<Exception> login = new ArrayList<>();
    private final LoginTask.Listener listener = e -> login.add(e == null ? new Exception("ok") : e);

    @Test
    public void startWithPlayerOpensHomeWithPromotions() {
        AppRun.standIns();
        new LoginTask("standin_fan", "standin-pass", listener).start();
        assertTrue(AppRun.pumpUntil(10000, () -> !login.isEmpty()));
        assertEquals("ok", login.get(0).getMessage());
        assertEquals("standin_fan", Settings.getPlayer().getUsername());

        Context context = RuntimeEnvironment.getApplication();
        Activity splash = AppRun.open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        Intent[] next = new Intent[1];
        assertTrue(AppRun.pumpUntil(20000, () -> (next[0] = AppRun.nextStarted(splash)) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        Activity main = AppRun.open(next[0]);
        AppRun.pump(8000);
        List<String> shown = AppRun.texts(main.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Rock Night ticket game"));
    }
}
