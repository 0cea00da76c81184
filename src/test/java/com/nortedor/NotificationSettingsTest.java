/*
 * Walks from the menu to notification settings, then to the genre selector and the region selector
 * for the signed-in demo player. After each step the test checks both the screen and what the
 * server holds, read back through GameServer.fetch. Switching the ticket reminder from ON to OFF
 * must change the player's settingsValue. Two genre taps must leave two genres on the user, and
 * choosing New York must store a region pointer, return RESULT_OK and lead back to notification
 * settings.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortedor.activity.MainActivity;
import com.nortedor.activity.dialog.GenreSelectorActivity;
import com.nortedor.activity.dialog.MenuActivity;
import com.nortedor.activity.dialog.NotificationSettingsActivity;
import com.nortedor.activity.dialog.RegionSelectorActivity;
import com.nortedor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;

/** Job 25: notification settings from the menu, the genre selector and the user's region selector. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    /**
     * Fetches the _User record uDemo from the server on each call, so every assertion sees what
     * has been saved by then rather than an earlier copy.
     */
    private static Map<String, Object> user() throws Exception {
        return standin.GameServer.get().fetch(null, "_User", "uDemo", null).fields;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void remindersGenresAndRegion() throws Exception {
        MainActivity main = SignedIn.main();
        MenuActivity menu = SignedIn.open(SignedIn.tap(main, main.findViewById(R.id.imageMenu)), MenuActivity.class);
        NotificationSettingsActivity notif = SignedIn.open(SignedIn.tap(menu, menu.findViewById(R.id.textNotifications)), NotificationSettingsActivity.class);
        assertEquals("ON", text(notif, R.id.textTicketReminderState));

        SignedIn.tap(notif, notif.findViewById(R.id.layoutTicketReminder));
        AppRun.pump(2000);
        assertEquals("OFF", text(notif, R.id.textTicketReminderState));
        assertFalse(Settings.isTicketReminderEnabled());
        String saved = (String) standin.GameServer.get().fetch(null, "Player", "pDemo", null).fields.get("settingsValue");
        // settingsValue is a "|"-separated string whose first field is parsed as an integer; after
        // the reminder is switched off, the bit with value 65536 in it must be clear.
        assertEquals(0, Integer.parseInt(saved.split("\\|")[0]) & 65536);

        GenreSelectorActivity genres = SignedIn.open(SignedIn.tap(notif, notif.findViewById(R.id.layoutGenres)), GenreSelectorActivity.class);
        ViewGroup grid = genres.findViewById(R.id.layoutGenres);
        // At least two genre cells are needed because the first two are tapped below.
        assertTrue(grid.getChildCount() >= 2);
        SignedIn.tap(genres, grid.getChildAt(0));
        SignedIn.tap(genres, grid.getChildAt(1));
        AppRun.pump(2000);
        // After the two taps and a pump for the save, the user's newEventGenres list must hold
        // exactly two entries.
        assertEquals(2, ((List<?>) user().get("newEventGenres")).size());
        genres.onBackPressed();
        AppRun.pump(2000);
        // Going back from the genre selector starts a new notification settings screen, so the
        // test opens that started Intent and reads the genre state from it.
        notif = SignedIn.open(AppRun.nextStarted(genres), NotificationSettingsActivity.class);
        assertTrue(text(notif, R.id.textGenreState).length() > 0);

        Intent regionIntent = SignedIn.tap(notif, notif.findViewById(R.id.layoutLocation));
        // The default of -1 makes a missing type extra fail the check, as well as a wrong one.
        assertEquals(RegionSelectorActivity.TYPE_USER, regionIntent.getIntExtra(RegionSelectorActivity.EXTRA_TYPE, -1));
        RegionSelectorActivity regions = SignedIn.open(regionIntent, RegionSelectorActivity.class);
        ViewGroup buttons = regions.findViewById(R.id.layoutButtons);
        assertEquals(2, buttons.getChildCount());
        Intent afterRegion = null;
        // Buttons are matched by their text, not by position, and only the tap on the New York
        // button is kept as afterRegion.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (AppRun.texts(buttons.getChildAt(i)).contains("New York")) {
                afterRegion = SignedIn.tap(regions, buttons.getChildAt(i));
            }
        }
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(regions).getResultCode());
        // The region is saved in the background, so the test polls for up to 5 s; a failing fetch
        // counts as not saved yet instead of ending the wait.
        assertTrue(AppRun.pumpUntil(5000, () -> {
            try {
                Object region = user().get("region");
                return region instanceof standin.GameServer.Pointer && "rNewYork".equals(((standin.GameServer.Pointer) region).objectId);
            } catch (Exception e) {
                return false;
            }
        }));
        // If no button showed New York, afterRegion is still null and this line fails the test.
        assertEquals(NotificationSettingsActivity.class.getName(), afterRegion.getComponent().getClassName());
    }
}
