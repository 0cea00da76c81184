/*
 * A single Robolectric test syncs the catalogue once, then checks PromotionManager's indexes,
 * filters and region rules in five groups that run in a fixed order and share the static counter
 * sLoaded. sync registers a local broadcast receiver that increments sLoaded on each
 * ACTION_PROMO_LOADED broadcast. load() takes a snapshot of that counter, calls
 * loadPromotions(true) and pumps until the counter grows, so every group works on freshly rebuilt
 * indexes. regionFilterAndEventFilters saves a filter region in Settings, runs last, and the test
 * never clears that region.
 */
package com.nortedor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortedor.AppRun;
import com.nortedor.api.serivce.ContentService;
import com.nortedor.model.Filter;
import com.nortedor.model.event.Event;
import com.nortedor.model.event.Promotion;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Settings;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Issue 8: PromotionManager's indexes and filters over the seed catalogue synced from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PromotionManagerRulesTest {

    /** The app starts once per JVM (EventBus's default instance), so the rule groups share one run. */
    @Test
    public void rules() throws Exception {
        // sync has to come first: it registers the receiver that load() counts on and waits for
        // the content update to finish.
        sync();
        filtersAndIndexes();
        closestRegion();
        canPromotionBeShown();
        regionFilterAndEventFilters();
    }

    private void sync() {
        AppRun.standIns();
        // The receiver is registered once on the application's LocalBroadcastManager and is never
        // unregistered, so it also counts the broadcasts from every later load().
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sLoaded++;
            }
        }, new IntentFilter(PromotionManager.ACTION_PROMO_LOADED));
        // The assertion requires updateContent(false) to return true; the wait below then needs
        // both the update flag cleared and at least one promo-loaded broadcast.
        assertTrue(ContentService.updateContent(false));
        // The sync ends with the app's own load of the promotions.
        assertTrue(AppRun.pumpUntil(20000, () -> !ContentService.sContentUpdateInProgress && sLoaded > 0));
    }

    /**
     * A counter that only grows; load() compares it to an earlier reading instead of resetting it.
     */
    private static int sLoaded;

    /** Rebuilds the indexes and waits for the app's own "promo_loaded" broadcast. */
    private static void load() {
        // Reading the count before the call keeps a broadcast from an earlier load from ending
        // this wait; the assertion fails unless pumpUntil reports true within 120000 ms.
        int before = sLoaded;
        PromotionManager.loadPromotions(true);
        assertTrue(AppRun.pumpUntil(120000, () -> sLoaded > before));
    }

    /**
     * Only Promotion and Event elements are handled; any other element type reaches the Event cast
     * and throws ClassCastException.
     */
    private static List<String> ids(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) out.add(o instanceof Promotion ? ((Promotion) o).getParseId() : ((Event) o).getParseId());
        return out;
    }

    private void filtersAndIndexes() {
        load();
        List<String> filters = new ArrayList<>();
        for (Filter f : PromotionManager.getFilters()) filters.add(f.getAdapterTitle());
        // Genres in database order, then venues sorted by title.
        assertEquals(List.of("Rock", "Pop", "Hip-Hop", "Harbor", "Riverside"), filters);
        // Lookup is by filter value, not title: the lowercase "rock" finds the Rock genre, the
        // venue id "vHarbor" finds Harbor, and an unknown value gives null.
        assertEquals("Rock", PromotionManager.getFilterByValue("rock").getAdapterTitle());
        assertEquals("Harbor", PromotionManager.getFilterByValue("vHarbor").getAdapterTitle());
        assertNull(PromotionManager.getFilterByValue("Jazz"));
        // Soonest event first; an event with two genres is listed under both.
        assertEquals(List.of("pOnSitePop", "pEarlyBirdLegends"), ids(PromotionManager.getPromotionsByGenre("Pop")));
        assertEquals(List.of("pTicketRock", "pOnSitePop"), ids(PromotionManager.getPromotionsByVenue("vHarbor")));
        // Featured: the featured events' promotions, by genre and by venue.
        assertEquals(List.of("pTicketRock", "pEarlyBirdLegends"), ids(PromotionManager.getFeaturedPromotionsByFilter("Rock")));
        assertEquals(List.of("pTicketRock"), ids(PromotionManager.getFeaturedPromotionsByFilter("vHarbor")));
        // An unknown genre name gives an empty string, not null.
        assertEquals("gPop", PromotionManager.getGenreId("Pop"));
        assertEquals("", PromotionManager.getGenreId("Jazz"));
    }

    private void regionFilterAndEventFilters() {
        load();
        // Saving the region changes nothing until the next load, which rebuilds the promotions map
        // for New York only.
        Settings.saveFilterRegion(PromotionManager.getRegion("rNewYork"));
        load();
        // The keys are copied into a TreeSet so the comparison does not depend on the map's
        // iteration order.
        assertEquals(List.of("pEarlyBirdLegends", "pLastCallHipHop"), new ArrayList<>(new java.util.TreeSet<>(PromotionManager.getPromotions().keySet())));
        assertEquals(List.of("eRockLegends"), ids(PromotionManager.getFilteredEventsByGenres(new String[] {"gRock"}, null)));
        // A genre name is not a genre id; a null in the array turns the check off.
        assertTrue(PromotionManager.getFilteredEventsByGenres(new String[] {"Rock"}, null).isEmpty());
        // With the genre check off, both events remaining after the region filter match the second
        // array {"standin"}; the next line gets nothing for {"other"}.
        assertEquals(2, PromotionManager.getFilteredEventsByGenres(new String[] {null}, new String[] {"standin"}).size());
        assertTrue(PromotionManager.getFilteredEventsByGenres(null, new String[] {"other"}).isEmpty());
    }

    private void closestRegion() {
        load();
        // Each location lies nearer to one seeded region, for example 34.1, -118.3 is closest to
        // Los Angeles.
        assertEquals("rLosAngeles", PromotionManager.findClosestRegion(CommonUtil.newLocation(34.1, -118.3)).getParseId());
        assertEquals("rNewYork", PromotionManager.findClosestRegion(CommonUtil.newLocation(41.0, -74.2)).getParseId());
    }

    private void canPromotionBeShown() throws Exception {
        load();
        // A real synced event is reused so that each case below differs only in the promotion's
        // own fields.
        Event event = PromotionManager.getPromotion("pTicketRock").getEvent();
        // The same instant is passed to every check, so the window ends built from now compare
        // exactly; before and after lie 3600000 ms (one hour) on either side.
        long now = System.currentTimeMillis();
        Date before = new Date(now - 3600000L);
        Date after = new Date(now + 3600000L);
        assertTrue(PromotionManager.canPromotionBeShown(promo(event, 0, true, false, before, after), true, now));
        // Promotion type 6 is hidden even with the flag false, while type 0 passes.
        assertFalse(PromotionManager.canPromotionBeShown(promo(event, 6, true, false, before, after), false, now));
        // Not live or beta-only: hidden only when live and published are checked.
        assertFalse(PromotionManager.canPromotionBeShown(promo(event, 0, false, false, before, after), true, now));
        assertTrue(PromotionManager.canPromotionBeShown(promo(event, 0, false, true, before, after), false, now));
        assertFalse(PromotionManager.canPromotionBeShown(promo(event, 0, true, true, before, after), true, now));
        // The visibility window, both ends included; a missing end hides it.
        assertTrue(PromotionManager.canPromotionBeShown(promo(event, 0, true, false, new Date(now), new Date(now)), true, now));
        assertFalse(PromotionManager.canPromotionBeShown(promo(event, 0, true, false, after, after), true, now));
        assertFalse(PromotionManager.canPromotionBeShown(promo(event, 0, true, false, before, before), true, now));
        assertFalse(PromotionManager.canPromotionBeShown(promo(event, 0, true, false, null, after), true, now));
        // A promotion with no event is hidden even when the flag is false.
        assertFalse(PromotionManager.canPromotionBeShown(promo(null, 0, true, false, before, after), false, now));
    }

    /**
     * The row is saved before conversion; visibleFrom and visibleUntil are only put when non-null,
     * so passing null leaves that end missing.
     */
    private static Promotion promo(Event event, int type, boolean live, boolean beta, Date from, Date until) throws Exception {
        ParseObject row = new ParseObject("LiveNationPromotion");
        row.put("promotionType", type);
        row.put("isLive", live);
        row.put("betaOnly", beta);
        if (from != null) row.put("visibleFrom", from);
        if (until != null) row.put("visibleUntil", until);
        row.save();
        Promotion promotion = Promotion.fromParseObject(row);
        promotion.setEvent(event);
        return promotion;
    }
}
