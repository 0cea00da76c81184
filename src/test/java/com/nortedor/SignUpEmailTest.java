/*
 * Registers a new player, then walks profile → sign-up chooser → e-mail sign-up and tries four
 * submissions. A two-letter password and an e-mail without "@" are each rejected with a toast. An
 * e-mail already used on the server is rejected with a dialog. A new e-mail closes the screen. The
 * last checks confirm the account registered at the start now carries the e-mail and can log in
 * with its username and the new password.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.nortedor.activity.dialog.ProfileActivity;
import com.nortedor.activity.dialog.SignUpActivity;
import com.nortedor.activity.dialog.SignUpChooserActivity;
import com.nortedor.api.serivce.SignUpTask;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.Settings;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

/** Job 9: a new player's profile → Sign up → e-mail sign-up: short password, bad and taken e-mail, then a new one → account with password. */
@RunWith(RobolectricTestRunner.class)
public class SignUpEmailTest {
    /**
     * The field starts as a non-null Exception so the wait below can tell "no answer yet" from
     * success, which the listener reports as null.
     */
    private Exception mSignUp = new Exception("pending");
    private final SignUpTask.Listener mListener = e -> mSignUp = e;

    @Test
    public void signsUpWithEmail() throws Exception {
        AppRun.standIns();
        UserService.startRegistration("MailFan", mListener);
        // Waits up to 10 s for registration to report success; a failure leaves the field non-null
        // and the wait times out.
        AppRun.pumpUntil(10000, () -> mSignUp == null);
        Activity profile = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        AppRun.pump(1500);
        profile.findViewById(R.id.textSignUp).performClick();
        // Screens.next polls until the profile starts a screen with a component, so the assertion
        // gets a real target.
        Intent intent = Screens.next(profile);
        assertEquals(SignUpChooserActivity.class.getName(), intent.getComponent().getClassName());
        Activity chooser = AppRun.open(intent);
        AppRun.pump(1500);
        chooser.findViewById(R.id.textSignUp).performClick();
        intent = Screens.next(chooser);
        assertEquals(SignUpActivity.class.getName(), intent.getComponent().getClassName());
        Activity signUp = AppRun.open(intent);
        AppRun.pump(1500);
        EditText password = signUp.findViewById(R.id.editPassword);
        EditText email = signUp.findViewById(R.id.editEmail);

        password.setText("ab");
        signUp.findViewById(R.id.textSignUp).performClick();
        AppRun.pump(500);
        // Validation happens before any network call, so a 500 ms pump is enough for the toast.
        assertEquals(signUp.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
        password.setText("mail-pass");
        email.setText("mailfan.example");
        signUp.findViewById(R.id.textSignUp).performClick();
        AppRun.pump(500);
        assertEquals(signUp.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        // This address belongs to an existing account on the server, so the error comes back as a
        // dialog. Screens.dialogMessage reads the dialog and dismisses it so the next submit
        // starts clean.
        email.setText("demo@standin.example");
        signUp.findViewById(R.id.textSignUp).performClick();
        assertEquals(signUp.getString(R.string.error_user_already_exists), Screens.dialogMessage());

        email.setText("mailfan@standin.example");
        signUp.findViewById(R.id.textSignUp).performClick();
        // Success is signalled by the sign-up screen finishing; failures leave it open.
        AppRun.pumpUntil(10000, signUp::isFinishing);
        assertTrue(signUp.isFinishing());
        assertEquals("mailfan@standin.example", ParseUser.getCurrentUser().getEmail());
        assertEquals("mailfan@standin.example", Settings.getPlayer().getEmail());
        // Logging in with the registration name and the new password must return the same
        // objectId. This shows the existing account gained a password, rather than a second
        // account being made.
        assertEquals(ParseUser.getCurrentUser().getObjectId(), GameServer.get().logIn("MailFan", "mail-pass").objectId);
    }
}
