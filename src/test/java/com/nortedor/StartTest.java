package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.nortedor.activity.LnSplashActivity;
import com.nortedor.db.DatabaseHelper;
import com.nortedor.util.Dialogs;
import com.nortedor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1 (and the start test of issue 6): with no player the launcher splash checks the server, syncs and shows the intro slides. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithoutPlayerShowsIntroSlides() {
        AppRun.standIns();
        Context context = RuntimeEnvironment.getApplication();
        Activity splash = AppRun.open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        assertTrue(splash instanceof LnSplashActivity);

        View logo = splash.findViewById(R.id.layoutLogo);
        // The logo is hidden once the splash is done with the server and the sync; 20 s is the
        // upper bound.
        assertTrue(AppRun.pumpUntil(20000, () -> logo.getVisibility() == View.GONE));
        AppRun.pump(1000);
        assertTrue(AppRun.texts(splash.findViewById(R.id.textLines1)).contains(context.getString(R.string.intro_1_line_1)));
        // With no player the splash stays and starts nothing.
        assertNull(AppRun.nextStarted(splash));
        assertNull(Settings.getPlayer());

        // The server's answers reached the app: its default genre, and the content of the first sync.
        assertEquals("Rock", Settings.getDefaultGenre());
        // The four promotions of the first sync.
        assertEquals(4, DatabaseHelper.getInstance().getPromotions(null).size());

        // A forced update on a device with no store app says so and closes the app.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Dialogs.forceUpdate(splash);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.pump(500);
        assertEquals(context.getString(R.string.error_no_activity_found), ShadowToast.getTextOfLatestToast());
        // The activity finishes after the toast.
        assertTrue(splash.isFinishing());
    }
}
