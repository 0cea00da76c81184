/*
 * Walks a Facebook account through linking and sign-in. A new player without an e-mail links it
 * from the profile, a second player is refused the same account, and after sign-out the login
 * chooser's Facebook option brings back the first player. The test ends by checking that the
 * e-mail Facebook supplied must still be verified before game 1 starts. Each screen is driven by
 * clicking its views and reading the intent it starts next.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.nortedor.activity.CountDownActivity;
import com.nortedor.activity.MainActivity;
import com.nortedor.activity.dialog.EmailVerificationActivity;
import com.nortedor.activity.dialog.LoginChooserActivity;
import com.nortedor.activity.dialog.ProfileActivity;
import com.nortedor.activity.dialog.SignUpChooserActivity;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.Settings;
import com.parse.ParseUser;
import com.parse.facebook.ParseFacebookUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: linking the Facebook stand-in account from the profile, then signing in with it from the splash. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    /**
     * Remembers the latest dialog before the click so a new dialog can be told from an old one. It
     * then polls for up to six seconds until the activity starts another screen or a different
     * dialog shows. It returns the started intent, or null when the click only raised a dialog or
     * nothing happened.
     */
    static Intent tap(Activity activity, int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        activity.findViewById(id).performClick();
        // A one-element array lets the lambda store the intent it found, because a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        AppRun.pumpUntil(6000, () -> (next[0] = AppRun.nextStarted(activity)) != null || ShadowDialog.getLatestDialog() != dialog);
        return next[0];
    }

    static Activity register(String username) {
        // Waits up to six seconds for Settings to report this username as the current player, then
        // opens the profile. Success is not asserted here, so a timeout only shows up later as the
        // wrong player.
        UserService.startRegistration(username, e -> { });
        AppRun.pumpUntil(6000, () -> Settings.getPlayer() != null && username.equals(Settings.getPlayer().getUsername()));
        return AppRun.open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
    }

    @Test
    public void linkThenSignInWithFacebook() {
        AppRun.standIns();
        Context context = RuntimeEnvironment.getApplication();

        // A player without e-mail links Facebook: profile "Sign up" -> chooser -> Facebook.
        Activity profile = register("linker");
        AppRun.pump(1500);
        Intent chooser = tap(profile, R.id.textSignUp);
        assertEquals(SignUpChooserActivity.class.getName(), chooser.getComponent().getClassName());
        Activity signUp = AppRun.open(chooser);
        AppRun.pump(1500);
        signUp.findViewById(R.id.layoutFacebook).performClick();
        AppRun.pumpUntil(6000, signUp::isFinishing);
        // Kept so the later Facebook sign-in can be checked to restore this same player instead of
        // creating a new one.
        String linkedPlayer = Settings.getPlayer().getParseId();
        assertEquals(ParseFacebookUtils.STANDIN_FACEBOOK_ID, Settings.getPlayer().getFacebookId());
        assertEquals(ParseFacebookUtils.STANDIN_FACEBOOK_EMAIL, ParseUser.getCurrentUser().getEmail());

        // Mistake: a second player tries to link the same Facebook account.
        Activity profile2 = register("second");
        AppRun.pump(1500);
        Activity signUp2 = AppRun.open(tap(profile2, R.id.textSignUp));
        AppRun.pump(1500);
        // The returned intent is not used: the refused link should raise an error dialog, and
        // tap's wait also ends on a new dialog.
        tap(signUp2, R.id.layoutFacebook);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(error.getWindow().getDecorView()).contains(context.getString(R.string.error_fb_already_linked)));
        error.dismiss();

        // Signed out, the chooser the splash's login opens -> Facebook brings back the linked player.
        Settings.logout();
        AppRun.pump(1000);
        Activity login = AppRun.open(new Intent(context, LoginChooserActivity.class));
        AppRun.pump(1500);
        Intent main = tap(login, R.id.layoutFacebook);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(linkedPlayer, Settings.getPlayer().getParseId());
        assertEquals(ParseFacebookUtils.STANDIN_FACEBOOK_ID, Settings.getPlayer().getFacebookId());

        // The address Facebook brought is not verified yet: game 1 asks for one, then starts.
        MainActivity home = PromotionHomeTest.startAt("pTicketRock").get();
        Activity verify = AppRun.open(PlayGameTest.tapGame1(home));
        assertEquals(EmailVerificationActivity.class, verify.getClass());
        AppRun.pump(1500);
        PhoneEmailTest.enter(verify, R.id.editEmail, "fb.rocker@example.net", R.id.textUseEmail);
        assertTrue(verify.isFinishing());
        assertEquals(CountDownActivity.class.getName(), PlayGameTest.tapGame1(home).getComponent().getClassName());
    }
}
