/*
 * Drives sign-in from the launcher screen under Robolectric, opening each screen from the Intent
 * the previous one started (Screens.next, then AppRun.open) and pumping so the looper settles. On
 * the login form it tries inputs in order, each one failing a different check: an empty username,
 * a two-character password, then a wrong password. Each failure is read from a toast or dialog.
 * Only the right password must start MainActivity, fill Settings with the player and leave a Parse
 * session for the same username.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.nortedor.activity.MainActivity;
import com.nortedor.activity.dialog.LoginActivity;
import com.nortedor.activity.dialog.LoginChooserActivity;
import com.nortedor.util.Settings;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 7: splash → Log in → login chooser → username and password (empty, short, wrong, right) → home. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logsInWithPassword() throws Exception {
        AppRun.standIns();
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launch intent is used, so the test starts at whichever activity
        // the manifest marks as the launcher.
        Activity splash = AppRun.open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        AppRun.pump(3000);
        splash.findViewById(R.id.textLogin).performClick();
        Intent intent = Screens.next(splash);
        assertEquals(LoginChooserActivity.class.getName(), intent.getComponent().getClassName());
        Activity chooser = AppRun.open(intent);
        AppRun.pump(1500);
        chooser.findViewById(R.id.textLogin).performClick();
        intent = Screens.next(chooser);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        Activity login = AppRun.open(intent);
        AppRun.pump(1500);
        EditText username = login.findViewById(R.id.editUsername);
        EditText password = login.findViewById(R.id.editPassword);

        // Both fields are still empty here, so the username check must fire before the password is
        // looked at.
        login.findViewById(R.id.textLogin).performClick();
        AppRun.pump(500);
        assertEquals(login.getString(R.string.error_invalid_username), ShadowToast.getTextOfLatestToast());
        username.setText("standin_fan");
        // "ab" is too short, so the password check must reject it locally before any server call.
        password.setText("ab");
        login.findViewById(R.id.textLogin).performClick();
        AppRun.pump(500);
        assertEquals(login.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
        password.setText("wrong-pass");
        login.findViewById(R.id.textLogin).performClick();
        // Unlike the checks above, this password passes the local rules and reaches the server;
        // its refusal is expected in a dialog, and no Parse user may be left signed in.
        assertEquals("Invalid username/password.", Screens.dialogMessage());
        assertEquals(null, ParseUser.getCurrentUser());

        password.setText("standin-pass");
        login.findViewById(R.id.textLogin).performClick();
        intent = Screens.next(login);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The default of false means the assertion fails if MainActivity is started without the
        // check_clipboard extra.
        assertTrue(intent.getBooleanExtra("check_clipboard", false));
        // Settings must hold the player that the server links to this account, pDemo, with the
        // same username as the Parse session.
        assertEquals("pDemo", Settings.getPlayer().getParseId());
        assertEquals("standin_fan", Settings.getPlayer().getUsername());
        assertEquals("standin_fan", ParseUser.getCurrentUser().getUsername());
    }
}
