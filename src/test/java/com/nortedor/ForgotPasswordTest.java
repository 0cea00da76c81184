/*
 * Drives the forgot-password screen opened from the login screen. A malformed address is rejected
 * with a toast, an unknown one produces a dialog with the server's message, and a known one makes
 * the screen finish without showing another dialog.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.nortedor.activity.dialog.ForgotPasswordActivity;
import com.nortedor.activity.dialog.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: login screen → Forgot password → an invalid and an unknown address, then the player's → the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void requestsReset() throws Exception {
        AppRun.standIns();
        Activity login = AppRun.open(LoginActivity.getIntent(RuntimeEnvironment.getApplication(), true));
        AppRun.pump(1500);
        login.findViewById(R.id.textForgotPassword).performClick();
        Intent intent = Screens.next(login);
        assertEquals(ForgotPasswordActivity.class.getName(), intent.getComponent().getClassName());
        // The login screen was opened with true, and the intent it starts for this screen must
        // carry EXTRA_FROM_SIGN_UP as true as well.
        assertTrue(intent.getBooleanExtra(LoginActivity.EXTRA_FROM_SIGN_UP, false));
        Activity forgot = AppRun.open(intent);
        AppRun.pump(1500);
        EditText email = forgot.findViewById(R.id.editEmail);

        // An address with no dot in its domain part fails the format check, so only a toast
        // appears and no request result is shown.
        email.setText("demo@standin");
        forgot.findViewById(R.id.textSend).performClick();
        AppRun.pump(500);
        assertEquals(forgot.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        email.setText("nobody@standin.example");
        forgot.findViewById(R.id.textSend).performClick();
        assertEquals("No user found with email nobody@standin.example", Screens.dialogMessage());
        // The number of dialogs shown so far is recorded so the success case can prove it added
        // none.
        int dialogs = ShadowDialog.getShownDialogs().size();

        email.setText("demo@standin.example");
        forgot.findViewById(R.id.textSend).performClick();
        AppRun.pumpUntil(10000, forgot::isFinishing);
        assertTrue(forgot.isFinishing());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
