/*
 * Opens the promotion home the way a reminder does: the launcher intent carries a promotionId
 * extra. openPromotion signs in first and then calls startAt. startAt empties the queue of started
 * activities, opens the splash, waits up to 20 s for the screen the splash starts, and builds
 * MainActivity from that intent. The test changes an event on the game server before anything
 * opens. It then checks texts, tiles, the prize dialog and the tickets page, two promotions that
 * are not open yet, and a happy-hour countdown under a shifted default time zone.
 */
package com.nortedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nortedor.activity.MainActivity;
import com.nortedor.api.PromotionManager;
import com.nortedor.api.serivce.LoginTask;
import com.nortedor.util.Settings;


import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nortedor.model.event.GameType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import standin.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 17: the promotion home, opened from the start with the promotionId a reminder carries. */
@RunWith(RobolectricTestRunner.class)
public class PromotionHomeTest {

    /** Signs in the seed player with the app's LoginTask, then starts the app for the promotion. */
    static ActivityController<MainActivity> openPromotion(String promotionId) {
        SignedIn.login();
        // Every caller needs a signed-in player, or the home opens without one.
        assertNotNull(Settings.getPlayer());
        return startAt(promotionId);
    }

    /** Starts the app for the promotion with the player signed in now. */
    static ActivityController<MainActivity> startAt(String promotionId) {
        Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent makes the app start as it does from the launcher, through
        // its splash.
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        start.putExtra("promotionId", promotionId);
        // Without draining the queue, a screen started earlier would be taken for the one the
        // splash starts.
        while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { } // started before
        Activity splash = AppRun.open(start);
        Intent[] next = new Intent[1];
        AppRun.pumpUntil(20000, () -> (next[0] = AppRun.nextStarted(splash)) != null);
        // MainActivity is built from the splash's own intent, so any extras the splash passes on,
        // such as the promotion, reach it; setup runs it through create, start and resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        AppRun.pump(3000);
        return main;
    }

    @Test
    public void promotionHome() throws Exception {
        // the last call's event loses its venue: its own time zone dates it
        GameServer.get().save(null, "LiveNationEvent", "eHipHopJam",
                new HashMap<>(Map.of("venue", GameServer.DELETE, "eventDateEnd", GameServer.DELETE, "timeZone", "America/New_York")));
        // The home opens after the server edit, so it loads the event without its venue.
        MainActivity main = openPromotion("pTicketRock").get();
        List<String> shown = AppRun.texts(main.getWindow().getDecorView());
        // The texts are matched against the joined list, so a phrase that is part of a longer view
        // text still counts.
        for (String text : List.of("Rock Night ticket game", "Harbor Stadium", "WARM UP", "GO FOR TICKETS", "NO BLOCKING", "PLAY")) {
            assertTrue(text, shown.toString().contains(text));
        }
        for (GameType game : new GameType[] {GameType.GAME_1, GameType.GAME_2, GameType.GAME_3}) {
            // Each of the three game tiles must be present on an open promotion.
            assertNotNull(PlayGameTest.tile(main.getWindow().getDecorView(), game));
        }
        main.findViewById(R.id.layoutPrize).performClick();
        AppRun.pump(500);
        String prize = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        assertTrue(prize, prize.contains("Two tickets to Rock Night ticket game") && prize.contains("Score 1000 to unlock 20% off tickets"));
        ShadowDialog.getLatestDialog().dismiss();
        // Tickets open one page, the buy-ticket page for the event's tickets.
        while (AppRun.nextStarted(main) != null) { } // started before
        main.findViewById(R.id.layoutTickets).performClick();
        AppRun.pump(500);
        // The intent that was started wraps the page to open in EXTRA_INTENT, so the data string
        // is read from the wrapped intent.
        Intent page = AppRun.nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(page.getDataString(), page.getDataString().contains("tickets"));
        // A second call returning null shows the tap started exactly one screen.
        assertNull(AppRun.nextStarted(main));

        // a last call that opens in ten days, listed as open soon: no game to play yet
        Intent lastCall = new Intent(main, MainActivity.class).putExtra(MainActivity.EXTRA_PROMOTION_ID, "pLastCallHipHop");
        MainActivity notYet = Robolectric.buildActivity(MainActivity.class, lastCall).setup().get();
        AppRun.pump(3000);
        // A promotion that has not opened yet shows no game 1 tile.
        assertEquals(null, PlayGameTest.tile(notYet.getWindow().getDecorView(), GameType.GAME_1));
        // With the venue removed, the subtitle is the event date written in the event's own zone,
        // America/New_York, with this full US pattern.
        SimpleDateFormat newYork = new SimpleDateFormat("MMMM d, yyyy EEEE h:mm aa zzz", Locale.US);
        newYork.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        assertEquals(newYork.format(PromotionManager.getPromotion("pLastCallHipHop").getEvent().getEventDate()),
                ((TextView) notYet.findViewById(R.id.textSubtitle)).getText().toString());

        // a contest that opens in two days: no game to play, a reminder offered instead
        Intent intent = new Intent(main, MainActivity.class).putExtra(MainActivity.EXTRA_PROMOTION_ID, "pOnSitePop");
        MainActivity later = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppRun.pump(3000);
        assertEquals(null, PlayGameTest.tile(later.getWindow().getDecorView(), GameType.GAME_1));
        TextView opens = later.findViewById(R.id.textBlocked);
        // The expected day is taken as now plus two days of 86,400,000 ms each, formatted in the
        // default zone, so it matches the date the screen shows for a contest opening in two days.
        String day = new SimpleDateFormat("MMM dd", Locale.US).format(new Date(System.currentTimeMillis() + 2 * 86_400_000L));
        assertEquals("You can play again on " + day, opens.getText().toString());
        opens.performClick();
        AppRun.pump(500);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(ask.getWindow().getDecorView()).contains("Do you want a reminder when this contest opens?"));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // a reminder on the device
        AppRun.pump(500);
        // The negative button is the on-device choice, and it confirms with a toast.
        assertEquals("Reminder set", ShadowToast.getTextOfLatestToast());

        // At 17:59:50 on the device the happy hour counts down to 18:00 and stops at zero.
        TimeZone zone = TimeZone.getDefault();
        // Calendar.getInstance reads the default zone, so after this the device clock reads
        // 17:59:50 and the wait below ends at 18:00:02, about 12 s later and well under the 30 s
        // limit.
        TimeZone.setDefault(at(17, 59, 50));
        Intent rock = new Intent(main, MainActivity.class).putExtra(MainActivity.EXTRA_PROMOTION_ID, "pTicketRock");
        MainActivity evening = Robolectric.buildActivity(MainActivity.class, rock).setup().get();
        AppRun.pumpUntil(30000, () -> Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 18 && Calendar.getInstance().get(Calendar.SECOND) >= 2);
        AppRun.pump(2000);
        TextView happy = PlayGameTest.tile(evening.getWindow().getDecorView(), GameType.HAPPY_HOUR_1).findViewById(R.id.textTicketPlay);
        // The countdown stops at zero instead of going negative or starting over.
        assertEquals("0:00:00", happy.getText().toString());
        TimeZone.setDefault(zone);
    }

    /** A time zone in which the device's clock reads h:m:s now. */
    static TimeZone at(int h, int m, int s) {
        // The offset is the target time of day minus the current UTC instant, wrapped into one
        // day. For example, at 12:00:00 UTC a target of 17:59:50 (64,790,000 ms) gives 21,590,000
        // ms, a zone of +5:59:50. An offset over half a day is taken a day back, so a target of
        // 01:00 at 23:00 UTC gives +2 h and a target of 23:00 at 01:00 gives 22 h, shifted to -2
        // h; either way the clock reads the target. The int cast cannot overflow, since the offset
        // stays under one day.
        long day = 86_400_000L;
        long offset = Math.floorMod((h * 3600 + m * 60 + s) * 1000L - System.currentTimeMillis(), day);
        return new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "device");
    }
}
