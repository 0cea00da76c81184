/*
 * Drives the username screen through each outcome. The Player count taken first is the baseline
 * for every later check. A name with a bad word shows error_bad_word in a toast, and a name
 * already held shows error_user_already_exists in a dialog. A second screen that finishes right
 * after its bad-word callback must add no Player within 3 s. A new name, with its spaces stripped,
 * then leads to ProfileImageActivity marked as onboarding, with the same name in Settings and in
 * ParseUser, exactly one Player row, a game age of 0 and a Counter equal to the baseline plus one.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.nortedor.activity.dialog.ProfileImageActivity;
import com.nortedor.activity.dialog.RegistrationActivity;
import com.nortedor.util.Analytics;
import com.nortedor.util.Settings;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import standin.GameServer;

/** Job 5: the onboarding game's end opens the username screen; a bad word, a taken name, then a new name → profile image. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void registersNewName() throws Exception {
        AppRun.standIns();
        // Counted before anything runs, so the checks below are relative to whatever players the
        // server already had.
        int players = GameServer.get().count(null, "Player", null);
        Activity screen = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class));
        AppRun.pump(4000);
        EditText name = screen.findViewById(R.id.editUsername);

        name.setText("xXShitXx");
        screen.findViewById(R.id.textDone).performClick();
        AppRun.pumpUntil(3000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.error_bad_word), ShadowToast.getTextOfLatestToast());

        name.setText("Standin_Fan");
        screen.findViewById(R.id.textDone).performClick();
        AppRun.pumpUntil(5000, () -> ShadowDialog.getLatestDialog() != null);
        // A taken name is reported in the dialog's message view, not in a toast.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.error_user_already_exists), message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Leaving the screen while the user limit is checked starts no sign-up.
        RegistrationActivity left = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class));
        ((EditText) left.findViewById(R.id.editUsername)).setText("GoneFan");
        // The bad-word callback is called directly with false, and the screen is finished at once,
        // so whatever follows that check runs against a finishing screen.
        left.onBadWordCheckFinished(false);
        left.finish();
        // assertFalse on the poll means the Player count did not rise at any point in the 3 s.
        assertFalse(AppRun.pumpUntil(3000, () -> GameServer.get().count(null, "Player", null) > players));

        name.setText("New Fan 7");
        // The username field strips spaces from text set on it, so "New Fan 7" is stored as
        // NewFan7.
        assertEquals("NewFan7", name.getText().toString());
        screen.findViewById(R.id.textDone).performClick();
        Intent next = null;
        // Up to 50 pumps of 200 ms each, about 10 s, for the sign-up round trip and the next
        // screen to start.
        for (int i = 0; i < 50 && next == null; i++) {
            AppRun.pump(200);
            next = AppRun.nextStarted(screen);
        }
        assertEquals(ProfileImageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("onboarding", false));
        assertEquals("NewFan7", Settings.getPlayer().getUsername());
        assertEquals("NewFan7", ParseUser.getCurrentUser().getUsername());
        // events logged for the new player give the game age in days since signup
        Map<String, String> params = new HashMap<>();
        Analytics.logEvent(Analytics.E_USERNAME_SELECTED, params);
        // A player who signed up today has a game age of "0" days.
        assertEquals("0", params.get(Analytics.P_GAME_AGE));
        // A query through the Parse SDK on the lowercased copy of the name finds exactly one row,
        // so no duplicate was created.
        assertEquals(1, ParseQuery.getQuery("Player").whereEqualTo("lowUsername", "newfan7").find().size());
        // the created-user counter moved by one
        AppRun.pumpUntil(3000, () -> !GameServer.get().find(null, "Counter", null, null, -1, 0, null).isEmpty());
        // The first Counter row's count must equal the baseline plus one, which ties the counter
        // to this single sign-up.
        assertEquals(players + 1, ((Number) GameServer.get().find(null, "Counter", null, null, -1, 0, null).get(0).fields.get("count")).intValue());
    }
}
