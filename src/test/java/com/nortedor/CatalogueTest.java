package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortedor.activity.MainActivity;
import com.nortedor.controller.LnNavbarController;
import com.nortedor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.GameServer;

/** Job 14: the synced catalogue on the home: genre and venue filters, promotions, featured carousel. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Test
    public void homeListsPromotionsByGenreAndVenue() throws Exception {
        // The Rock video ad has no end date: it keeps running.
        GameServer.get().save(null, "VideoAd", "vaRockFeatured", new HashMap<>(Map.of("endsAt", GameServer.DELETE)));
        MainActivity main = HomeRun.home();
        View genres = main.findViewById(R.id.recyclerGenres);
        View featured = main.findViewById(R.id.recyclerFeatured);
        // The filter row lists the genres, then a "Venues" entry, then the venue names. The taps
        // below find their targets by these labels.
        assertEquals(List.of("Rock", "Pop", "Hip-Hop", "Venues", "Harbor"), AppRun.texts(genres));

        // Rock (first filter): both Rock promotions, and the Rock video ad between them (3 dots).
        String rock = String.join("|", AppRun.texts(featured));
        assertTrue(rock, rock.contains("Rock Night ticket game") && rock.contains("Rock Legends early bird"));
        assertFalse(rock.contains("Pop Live"));
        // The carousel has three pages: the two Rock promotions and the video ad.
        assertEquals(3, dots(main));

        HomeRun.tap(genres, "Pop");
        String pop = String.join("|", AppRun.texts(featured));
        assertTrue(pop, pop.contains("Pop Live on-site game") && pop.contains("Rock Legends early bird"));
        assertFalse(pop.contains("Rock Night"));
        // Under Pop, the promotions list shows an "OPEN SOON" label.
        assertTrue(AppRun.texts(main.findViewById(R.id.recyclerPromotions)).contains("OPEN SOON"));

        HomeRun.tap(genres, "Harbor");
        String harbor = String.join("|", AppRun.texts(featured));
        assertTrue(harbor, harbor.contains("Rock Night ticket game") && harbor.contains("Pop Live on-site game"));
        assertFalse(harbor.contains("Rock Legends"));
        // Two promotions leave room after them: the coming-soon footer shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutComingSoon).getVisibility());

        // Signed out while the home stays below (the profile's sign-out): the home's next content
        // update finds no player, and the navbar shows no name.
        Settings.logout();
        // The logout alone does not change the navbar. This broadcast makes the home run its
        // content update, which then finds no player.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("update_ui"));
        // Gives the main looper time to deliver the local broadcast and redraw.
        AppRun.pump(1000);
        assertEquals("", ((TextView) main.findViewById(R.id.textNavbarProfile)).getText().toString());
    }

    /**
     * Reads the page count from the navbar's circle indicator. The cast assumes the home's navbar
     * is an LnNavbarController.
     */
    private static int dots(MainActivity main) {
        return ((LnNavbarController) main.getNavbarController()).getCircleIndicator().getCount();
    }
}
