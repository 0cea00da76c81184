/*
 * Registers two new players in turn. For each, the test checks that the bonus screen shows and
 * shares the player's share id, then enters an invite code on the invite screen; the first player
 * also tries an unknown code and their own. It then logs in as standin_fan, whose code both
 * players entered, and checks that the team screen lists the recruits and shares that code.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.nortedor.activity.dialog.BonusActivity;
import com.nortedor.activity.dialog.InviteActivity;
import com.nortedor.activity.dialog.ProfileActivity;
import com.nortedor.activity.dialog.TeamUpActivity;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.PlayerCache;
import com.nortedor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 13: two new players share and enter standin_fan's invite code; standin_fan's team then lists them and shares that code. */
@RunWith(RobolectricTestRunner.class)
public class InviteTeamUpTest {

    static List<String> sendCode(Activity invite, String code) {
        // Compares the latest dialog before and after entering the code. It returns an empty list
        // when no new dialog appeared, otherwise the texts in the new dialog's window.
        Object dialog = ShadowDialog.getLatestDialog(), toast = ShadowToast.getLatestToast();
        PhoneEmailTest.enter(invite, R.id.editCode, code, R.id.textSend);
        return dialog == ShadowDialog.getLatestDialog() ? List.of()
                : AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void inviteCodesMakeATeam() {
        AppRun.standIns();
        Context context = RuntimeEnvironment.getApplication();
        for (String name : new String[] {"rookie", "rookie_two"}) {
            // Each registration replaces the current player, so the share id and the invite codes
            // below belong to the player just created.
            UserService.startRegistration(name, e -> { });
            AppRun.pumpUntil(6000, () -> Settings.getPlayer() != null && name.equals(Settings.getPlayer().getUsername()));
            String shareId = Settings.getPlayer().getShareId();
            Activity bonus = AppRun.open(new Intent(context, BonusActivity.class));
            AppRun.pump(1500);
            assertTrue(AppRun.texts(bonus.getWindow().getDecorView()).contains(shareId));
            bonus.findViewById(R.id.imageShare).performClick();
            // The started intent is a chooser, and the actual share intent, whose text must
            // contain the share id, is inside its EXTRA_INTENT.
            Intent share = AppRun.nextStarted(bonus).getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(shareId));
            Activity invite = SignedIn.open(SignedIn.tap(bonus, bonus.findViewById(R.id.textInvite)), InviteActivity.class);
            if (name.equals("rookie")) {
                // An unknown code and the player's own code each raise a dialog with the matching
                // message, and the invite screen stays open.
                assertTrue(sendCode(invite, "NOBODY0000").contains(context.getString(R.string.invite_code_not_found)));
                assertTrue(sendCode(invite, shareId).contains(context.getString(R.string.invite_code_own)));
                assertFalse(invite.isFinishing());
            }
            // The dialog texts returned here are ignored; success is judged by the toast and by
            // the screen finishing within five seconds.
            sendCode(invite, "standin_fan0042");
            assertEquals(context.getString(R.string.invite_code_success), ShadowToast.getTextOfLatestToast());
            assertTrue(AppRun.pumpUntil(5000, invite::isFinishing));
            // the accepted code is kept: the bonus screen offers no second one
            assertEquals(View.GONE, AppRun.open(new Intent(context, BonusActivity.class)).findViewById(R.id.textInvite).getVisibility());
        }

        UserService.startLogin("standin_fan", "standin-pass", e -> { });
        // The wait also requires PlayerCache to have referrals, so the team screen has the
        // recruits loaded before it opens.
        AppRun.pumpUntil(6000, () -> "standin_fan".equals(Settings.getPlayer().getUsername())
                && PlayerCache.getInstance().hasReferrals());
        Activity profile = AppRun.open(new Intent(context, ProfileActivity.class));
        AppRun.pump(1500);
        Activity team = SignedIn.open(SignedIn.tap(profile, profile.findViewById(R.id.textTeamUp)), TeamUpActivity.class);
        assertTrue(AppRun.texts(team.getWindow().getDecorView()).contains("rookie"));
        // both recruits and the invite row are in the team's row (the second scrolls in)
        assertEquals(3, ((androidx.recyclerview.widget.RecyclerView) team.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // "Grow your team" shares standin_fan's own code, the one that puts a new player on this team
        // (the app's share chooser, wrapped in the screen's own)
        Intent chooser = SignedIn.tap(team, team.findViewById(R.id.textGrowTeam)).getParcelableExtra(Intent.EXTRA_INTENT);
        // The tap's intent wraps the screen's chooser, which wraps the app's chooser, which wraps
        // the share intent holding the text, so EXTRA_INTENT is unwrapped twice.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("/invite/standin_fan0042"));
    }
}
