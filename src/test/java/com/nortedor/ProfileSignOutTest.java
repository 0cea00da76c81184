/*
 * Signs a player in through UserService.startLogin, opens the profile screen and tries signing out
 * both ways. Answering no to the confirmation keeps the player and starts nothing. Answering yes
 * starts the splash with FLAG_ACTIVITY_CLEAR_TOP, and afterwards no player is stored, no Parse
 * user is current, and menu music is enabled again.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nortedor.activity.LnSplashActivity;
import com.nortedor.activity.dialog.ProfileActivity;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.Settings;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: the profile of a signed-in player with e-mail, and signing out from it back to the splash. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSignOutTest {

    @Test
    public void signOutFromProfile() {
        AppRun.standIns();
        Context context = RuntimeEnvironment.getApplication();
        UserService.startLogin("standin_fan", "standin-pass", e -> { });
        // Login runs asynchronously; the profile needs a stored player before it opens, so the
        // wait can last up to 6 s.
        AppRun.pumpUntil(6000, () -> Settings.getPlayer() != null);
        // Menu music is turned off here so the last assertion can show that signing out turned it
        // back on.
        Settings.saveMenuMusicEnabled(false);

        Activity profile = AppRun.open(new Intent(context, ProfileActivity.class));
        AppRun.pump(1500);
        // For a signed-in player this view reads sign_out rather than offering sign-up.
        TextView signOut = profile.findViewById(R.id.textSignUp);
        assertEquals(context.getString(R.string.sign_out), signOut.getText().toString());

        // Answering "no" to the confirmation keeps the player signed in.
        signOut.performClick();
        AppRun.pump(500);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(confirm.getWindow().getDecorView()).contains(context.getString(R.string.sign_out_confirm)));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.pump(500);
        assertNotNull(Settings.getPlayer());
        // No screen was started, so the profile stays open.
        assertNull(AppRun.nextStarted(profile));

        signOut.performClick();
        AppRun.pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda keep the intent it found while it polls.
        Intent[] next = new Intent[1];
        AppRun.pumpUntil(3000, () -> (next[0] = AppRun.nextStarted(profile)) != null);
        assertEquals(LnSplashActivity.class.getName(), next[0].getComponent().getClassName());
        // CLEAR_TOP is needed so the splash replaces the screens stacked above it instead of
        // opening on top of them.
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        AppRun.pump(1000);
        assertNull(Settings.getPlayer());
        assertNull(ParseUser.getCurrentUser());
        assertTrue(Settings.isMenuMusicEnabled());
    }
}
