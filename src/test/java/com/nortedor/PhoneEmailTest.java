/*
 * Signs in through UserService, then uses three screens that write to the current ParseUser:
 * NotificationMethodActivity, ContactActivity and EmailVerificationActivity. Each entry goes
 * through enter(), which waits until the screen finishes or a new dialog or toast appears.
 * Assertions then check which of those happened and what the user now holds. Midway, registering
 * "newfan" switches the player, so the phone and e-mail checks that follow run against the values
 * already saved for the demo player.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.nortedor.activity.dialog.ContactActivity;
import com.nortedor.activity.dialog.EmailVerificationActivity;
import com.nortedor.activity.dialog.NotificationMethodActivity;
import com.nortedor.activity.dialog.ProfileActivity;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.Settings;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the winner's notification method, the profile's contact screen (phone) and e-mail verification. */
@RunWith(RobolectricTestRunner.class)
public class PhoneEmailTest {

    /**
     * Takes the latest dialog and toast before the tap, so the wait ends only on a new one and not
     * on one left over from an earlier step. It gives up silently after 4 s, so callers must
     * assert the outcome themselves.
     */
    static void enter(Activity activity, int edit, String text, int button) {
        Object dialog = ShadowDialog.getLatestDialog(), toast = ShadowToast.getLatestToast();
        ((EditText) activity.findViewById(edit)).setText(text);
        activity.findViewById(button).performClick();
        AppRun.pumpUntil(4000, () -> activity.isFinishing() || ShadowDialog.getLatestDialog() != dialog
                || ShadowToast.getLatestToast() != toast);
    }

    @Test
    public void phoneAndEmail() {
        AppRun.standIns();
        Context context = RuntimeEnvironment.getApplication();
        UserService.startLogin("standin_fan", "standin-pass", e -> { });
        // Login runs in the background and its callback is ignored, so the test waits until
        // Settings holds a player.
        AppRun.pumpUntil(6000, () -> Settings.getPlayer() != null);

        // A winner picks a text message: the number is saved on the user, digits only.
        Activity method = AppRun.open(new Intent(context, NotificationMethodActivity.class)
                .putExtra("image", "http://127.0.0.1:18089/images/win.jpg").putExtra("promotionId", "x"));
        AppRun.pump(2500);
        assertTrue(AppRun.texts(method.getWindow().getDecorView()).toString().contains("demo@standin.example"));
        // The separators are stripped before saving: "555-867-5309" is stored as "5558675309".
        enter(method, R.id.editPhone, "555-867-5309", R.id.textSendText);
        assertTrue(method.isFinishing());
        assertEquals("5558675309", ParseUser.getCurrentUser().getString("phoneNumber"));

        // A new player opens Contact from the profile: a short number, then the taken one, then a new one.
        UserService.startRegistration("newfan", e -> { });
        // A player is already set from the first login, so the wait ends only when the stored
        // username becomes newfan.
        AppRun.pumpUntil(6000, () -> "newfan".equals(Settings.getPlayer().getUsername()));
        Activity profile = AppRun.open(new Intent(context, ProfileActivity.class));
        AppRun.pump(1500);
        Activity contact = SignedIn.open(SignedIn.tap(profile, profile.findViewById(R.id.textContact)), ContactActivity.class);
        // "555 12" has only five digits, so the contact screen must refuse it and stay open.
        enter(contact, R.id.editPhone, "555 12", R.id.textBack);
        assertFalse(contact.isFinishing());
        // With its punctuation removed this is 5558675309, the number already saved above, so the
        // screen must show the already-exists error in a dialog.
        enter(contact, R.id.editPhone, "(555) 867-5309", R.id.textBack);
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(context.getString(R.string.error_phone_already_exists)));
        // Closing the dialog frees the contact screen; enter() still compares against this same
        // dialog object, so only a newer dialog would end its next wait.
        ShadowDialog.getLatestDialog().dismiss();
        // "+1 555 123 4567" is expected to be stored as the ten digits "5551234567", without the
        // plus, the spaces or the leading 1.
        enter(contact, R.id.editPhone, "+1 555 123 4567", R.id.textBack);
        assertTrue(contact.isFinishing());
        assertEquals("5551234567", ParseUser.getCurrentUser().getString("phoneNumber"));

        // E-mail verification: a taken address is refused, a new one is set on the user.
        Activity verify = AppRun.open(new Intent(context, EmailVerificationActivity.class));
        AppRun.pump(1500);
        // This address is the one the notification-method screen showed earlier, so it must be
        // refused with a toast while the screen stays open.
        enter(verify, R.id.editEmail, "demo@standin.example", R.id.textUseEmail);
        assertEquals(context.getString(R.string.error_email_already_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isFinishing());
        enter(verify, R.id.editEmail, "newfan@standin.example", R.id.textUseEmail);
        assertTrue(verify.isFinishing());
        assertEquals("newfan@standin.example", ParseUser.getCurrentUser().getEmail());
    }
}
