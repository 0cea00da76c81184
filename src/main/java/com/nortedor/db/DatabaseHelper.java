/*
 * Wraps an encrypted SQLite database, opened through ORMLite with a key from Keygen, as one shared
 * helper. Each caller takes a reference with getInstance and gives it back with close, and the
 * connection shuts only when the count of such references falls to zero. The schema is created per
 * brand in onCreate and then moved forward by cumulative version steps in onUpgrade. Each entity
 * type has read methods and a transactional bulk upsert, and several readers load related rows
 * into maps keyed by parseId and attach them in memory. Failures are logged through L rather than
 * thrown, so callers see null or partial results instead of exceptions.
 */
package com.nortedor.db;

import android.text.TextUtils;

import com.nortedor.BlinkApplication;
import com.nortedor.api.PromotionManager;
import com.nortedor.crypto.Keygen;
import com.nortedor.model.Genre;
import com.nortedor.model.Leaderboard;
import com.nortedor.model.License;
import com.nortedor.model.NewsQuizData;
import com.nortedor.model.VideoAd;
import com.nortedor.model.WinnerData;
import com.nortedor.model.event.Discount;
import com.nortedor.model.event.Event;
import com.nortedor.model.event.EventQuizData;
import com.nortedor.model.event.Promotion;
import com.nortedor.model.event.Region;
import com.nortedor.model.event.Venue;
import com.nortedor.util.Brand;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.nortedor.util.Settings;
import com.j256.ormlite.cipher.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public final static String DATABASE_NAME = "20go.db";
    /**
     * Raising this number makes the base helper call onUpgrade with the old value, so each schema
     * change needs a matching oldVersion check there.
     */
    private static final int DATABASE_VERSION = 33;

    /**
     * The single shared helper; it is cleared in close once the last reference is released, so the
     * next getInstance builds a new one.
     */
    private static DatabaseHelper sInstance;
    /**
     * Counts getInstance calls that have not yet been matched by a close call.
     */
    private static AtomicInteger sOpenCount = new AtomicInteger();

    private DatabaseHelper() {
        super(BlinkApplication.get(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the helper lazily and counts every call, including those that reuse the existing
     * instance, so each call must be matched by exactly one close for the connection to be
     * released.
     */
    public static DatabaseHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DatabaseHelper();
        }
        sOpenCount.incrementAndGet();
        return sInstance;
    }

    /**
     * Closes the last opened DatabaseHelper instance.
     */
    public static void closeLast() {
        // This goes through the counting close below, so it releases a single reference and shuts
        // the connection only if that was the last one. Without an instance it does nothing.
        if (sInstance != null) {
            sInstance.close();
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
        // All table creation shares one try block, so the first failing createTable stops the
        // remaining tables from being created, and the error is only logged.
        try {
            // When Brand.isLn() is true the event, promotion, discount, ad, region and venue
            // tables are created; otherwise only the news quiz table is created. The four tables
            // after the branch are created in both cases.
            if (Brand.isLn()) {
                TableUtils.createTable(connectionSource, EventQuizData.class);
                TableUtils.createTable(connectionSource, Event.class);
                TableUtils.createTable(connectionSource, Promotion.class);
                TableUtils.createTable(connectionSource, Discount.class);
                TableUtils.createTable(connectionSource, VideoAd.class);
                TableUtils.createTable(connectionSource, Region.class);
                TableUtils.createTable(connectionSource, Venue.class);
            } else {
                TableUtils.createTable(connectionSource, NewsQuizData.class);
            }
            TableUtils.createTable(connectionSource, Genre.class);
            TableUtils.createTable(connectionSource, License.class);
            TableUtils.createTable(connectionSource, Leaderboard.class);
            TableUtils.createTable(connectionSource, WinnerData.class);
        } catch (Exception e) {
            L.e(e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {

        // The steps are not exclusive: every block whose threshold is above oldVersion runs, in
        // ascending order. For example, a device on version 27 applies the 28 through 33 steps one
        // after another. Each step has its own try, so a failing step is logged and the later
        // steps still run.
        if (oldVersion < 3) {
            try {
                TableUtils.createTable(connectionSource, VideoAd.class);
            } catch (Exception e) {
                L.w(e);
            }
        }

        if (oldVersion < 11) {
            try {
                // Within one try, a failing statement (for instance, a column that already exists)
                // skips the remaining statements of that step.
                getDao(VideoAd.class).executeRaw("ALTER TABLE 'videoAd' ADD COLUMN regionId string;");
                getDao(VideoAd.class).executeRaw("ALTER TABLE 'videoAd' ADD COLUMN lat double;");
                getDao(VideoAd.class).executeRaw("ALTER TABLE 'videoAd' ADD COLUMN lng double;");
                getDao(VideoAd.class).executeRaw("ALTER TABLE 'videoAd' ADD COLUMN radius double;");
            } catch (Exception e) {
                L.w(e);
            }
        }

        if (oldVersion < 13) {
            try {
                getDao(Region.class).executeRaw("ALTER TABLE 'region' ADD COLUMN lat double;");
                getDao(Region.class).executeRaw("ALTER TABLE 'region' ADD COLUMN lng double;");
            } catch (Exception e) {
                L.w(e);
            }
        }

        if (oldVersion < 14) {
            try {
                // A failure here, such as the table not existing, is logged as a warning and the
                // upgrade continues.
                database.rawExecSQL("DROP TABLE videofallback;");
            } catch (Exception e) {
                L.w(e);
            }
        }

        if (oldVersion < 15) {
            try {
                // These defaults make existing regions live and not beta-only, so getRegions keeps
                // returning them after the upgrade.
                getDao(Region.class).executeRaw("ALTER TABLE 'region' ADD COLUMN betaOnly INTEGER DEFAULT 0;");
                getDao(Region.class).executeRaw("ALTER TABLE 'region' ADD COLUMN isLive INTEGER DEFAULT 1;");
            } catch (Exception e) {
                L.w(e);
            }
        }

        if (oldVersion < 16) {
            try {
                getDao(VideoAd.class).executeRaw("ALTER TABLE 'videoAd' ADD COLUMN startsAt string;");
                getDao(VideoAd.class).executeRaw("ALTER TABLE 'videoAd' ADD COLUMN endsAt string;");
            } catch (Exception e) {
                L.w(e);
            }
        }

        if (oldVersion < 22) {
            try {
                // The drop has its own try so that a missing event table does not prevent the
                // tables below from being created.
                database.rawExecSQL("DROP TABLE event;");
            } catch (Exception e) {
                L.w(e);
            }
            try {
                TableUtils.createTable(connectionSource, Event.class);
                TableUtils.createTable(connectionSource, Promotion.class);
                TableUtils.createTable(connectionSource, Discount.class);

                // These ALTERs share a try with the createTable calls above, so they are skipped
                // if any of those tables fails to be created.
                getDao(WinnerData.class).executeRaw("ALTER TABLE 'winnerData' ADD COLUMN promotionId string;");
                getDao(WinnerData.class).executeRaw("ALTER TABLE 'winnerData' ADD COLUMN promotionEventId string;");
                // resetTimestamp lowers the saved content timestamp, which triggers another
                // content download after the schema change.
                resetTimestamp();
            } catch (Exception e) {
                L.w(e);
            }
        }

        if (oldVersion < 23) {
            try {
                database.rawExecSQL("DROP TABLE leaderboard;");
            } catch (Exception e) {
                L.w(e);
            }
        }

        if (oldVersion < 25) {
            try {
                TableUtils.createTable(connectionSource, Genre.class);
                TableUtils.createTable(connectionSource, License.class);
            } catch (Exception e) {
                L.w(e);
            }
        }

        if (oldVersion < 26) {
            try {
                // Each later step that adds columns also calls resetTimestamp, and from here on
                // failures are logged with L.e rather than L.w.
                getDao(Promotion.class).executeRaw("ALTER TABLE 'promotion' ADD COLUMN earlyBirdAvailableFrom string;");
                resetTimestamp();
            } catch (Exception e) {
                L.e(e);
            }
        }

        if (oldVersion < 27) {
            try {
                getDao(Event.class).executeRaw("ALTER TABLE 'event' ADD COLUMN calendarLink string;");
                resetTimestamp();
            } catch (Exception e) {
                L.e(e);
            }
        }

        if (oldVersion < 28) {
            try {
                getDao(Promotion.class).executeRaw("ALTER TABLE 'promotion' ADD COLUMN teamUpPromotion integer;");
                resetTimestamp();
            } catch (Exception e) {
                L.e(e);
            }
        }

        if (oldVersion < 29) {
            try {
                getDao(Event.class).executeRaw("ALTER TABLE 'event' ADD COLUMN featuredVideoName string;");
                getDao(Event.class).executeRaw("ALTER TABLE 'event' ADD COLUMN featuredVideoHasText integer;");
                resetTimestamp();
            } catch (Exception e) {
                L.e(e);
            }
        }

        if (oldVersion < 30) {
            try {
                getDao(Event.class).executeRaw("ALTER TABLE 'videoAd' ADD COLUMN targetUrl string;");
                getDao(Event.class).executeRaw("ALTER TABLE 'videoAd' ADD COLUMN targetButtonText string;");
                resetTimestamp();
            } catch (Exception e) {
                L.e(e);
            }
        }

        if (oldVersion < 31) {
            try {
                getDao(Promotion.class).executeRaw("ALTER TABLE 'promotion' ADD COLUMN tba string;");
                getDao(Event.class).executeRaw("ALTER TABLE 'event' ADD COLUMN tba string;");
                resetTimestamp();
            } catch (Exception e) {
                L.e(e);
            }
        }

        if (oldVersion < 32) {
            try {
                // Both drops share one try, so if the first table is already gone the second drop
                // is skipped.
                getDao(Event.class).executeRaw("DROP TABLE 'featuredad';");
                getDao(Event.class).executeRaw("DROP TABLE 'eventAd';");
            } catch (Exception e) {
                L.w(e);
            }
            try {
                // If one of these five columns already exists, the columns after it and the
                // timestamp reset are skipped.
                getDao(Event.class).executeRaw("ALTER TABLE 'event' ADD COLUMN bonusAdUseGenreAds integer;");
                getDao(Event.class).executeRaw("ALTER TABLE 'event' ADD COLUMN bonusAdFillFromGenres integer;");
                getDao(Event.class).executeRaw("ALTER TABLE 'event' ADD COLUMN bonusAdFillFromLabels string;");
                getDao(Event.class).executeRaw("ALTER TABLE 'event' ADD COLUMN stopAdUseGenreAds integer;");
                getDao(Event.class).executeRaw("ALTER TABLE 'event' ADD COLUMN labels string;");
                resetTimestamp();
            } catch (Exception e) {
                L.e(e);
            }
        }

        // This threshold equals DATABASE_VERSION; the next schema change needs a new block after
        // this one that follows the same pattern.
        if (oldVersion < 33) {
            try {
                getDao(Venue.class).executeRaw("ALTER TABLE 'venue' ADD COLUMN shortTitle string;");
                getDao(VideoAd.class).executeRaw("ALTER TABLE 'videoAd' ADD COLUMN venueIds string;");
                resetTimestamp();
            } catch (Exception e) {
                L.e(e);
            }
        }
    }

    @Override
    protected String getPassword() {
        return Keygen.generateDbKey();
    }

    @Override
    public void close() {
        // Each call decrements the count, including the call made by closeLast. At zero or below,
        // the singleton is cleared and the base close shuts the connection.
        if (sOpenCount.decrementAndGet() <= 0) { //close DatabaseHelper only when reference is 0
            sInstance = null;
            super.close();
        }
    }

    private void resetTimestamp() {
        // A positive timestamp is saved as 1, which keeps it positive but as low as possible. Zero
        // or a negative value is written back unchanged, so the never-downloaded state stays as it
        // is. For example, 5000 becomes 1 and 0 stays 0.
        long timestamp = Settings.getLastContentUpdateTimestamp();
        Settings.saveLastContentUpdateTimestamp(timestamp > 0 ? 1 : timestamp); //if data was downloaded, reset timestamp to 1 just to trigger another download
    }

    public List<NewsQuizData> getNewsQuizzes() {
        // Returns every row, or null if the query fails.
        List<NewsQuizData> items = null;
        try {
            items = getDao(NewsQuizData.class).queryBuilder().query();
        } catch (Exception e) {
            L.e(e);
        }
        return items;
    }

    /**
     * columnName goes straight into the ORDER BY clause, and asc chooses ascending or descending
     * order.
     */
    public List<NewsQuizData> getNewsQuizzes(String columnName, boolean asc) {
        List<NewsQuizData> items = null;
        try {
            items = getDao(NewsQuizData.class).queryBuilder().orderBy(columnName, asc).query();
        } catch (Exception e) {
            L.e(e);
        }
        return items;
    }

    /**
     * Upserts each item inside one transaction, so an exception rolls back the whole batch and is
     * only logged. Rows that are not in the list are left in place.
     */
    public void updateNewsQuizzes(final List<NewsQuizData> items) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), () -> {
                Dao<NewsQuizData, ?> dao = getDao(NewsQuizData.class);
                for (NewsQuizData i : items) {
                    dao.createOrUpdate(i);
                }

                return null;
            });
        } catch (Exception e) {
            L.e(e);
        }
    }

    /**
     * Returns the first row whose parseId matches, or null when none matches or the query fails.
     */
    public NewsQuizData getNewsQuizData(String parseId) {
        NewsQuizData item = null;
        try {
            item = getDao(NewsQuizData.class).queryBuilder().where().eq("parseId", parseId).queryForFirst();
        } catch (Exception e) {
            L.e(e);
        }
        return item;
    }

    /**
     * Unlike getPromotions, this looks up each related row with its own query. It returns null
     * when no promotion matches.
     */
    public Promotion getPromotion(String parseId) {
        try {
            Promotion item = getDao(Promotion.class).queryBuilder().where().eq("parseId", parseId).queryForFirst();
            try {
                // A relation is attached only when its id is non-empty. A failure in this block is
                // logged, and the promotion is still returned with whatever was attached so far.
                if (!TextUtils.isEmpty(item.getEventId())) {
                    Event event = getDao(Event.class).queryBuilder().where().eq("parseId", item.getEventId()).queryForFirst();
                    if (event != null) {
                        item.setEvent(event);
                        // The venue belongs to the event rather than to the promotion, so it is
                        // looked up only after the event is found.
                        Venue venue = getDao(Venue.class).queryBuilder().where().eq("parseId", event.getVenueId()).queryForFirst();
                        if (venue != null) {
                            item.getEvent().setVenue(venue);
                        }
                    }
                }
                if (!TextUtils.isEmpty(item.getRegionId())) {
                    Region region = getDao(Region.class).queryBuilder().where().eq("parseId", item.getRegionId()).queryForFirst();
                    if (region != null) {
                        item.setRegion(region);
                    }
                }
                if (!TextUtils.isEmpty(item.getDiscountId())) {
                    Discount discount = getDao(Discount.class).queryBuilder().where().eq("parseId", item.getDiscountId()).queryForFirst();
                    if (discount != null) {
                        item.setDiscount(discount);
                    }
                }
            } catch (Exception e) {
                L.e(e);
            }
            return item;
        } catch (Exception e) {
            L.e(e);
        }
        return null;
    }

    /**
     * @param eventId filters by eventId - will return promotions for this event, provide null to get all promotions
     * @return list of promotions related to provided event id
     */
    public List<Promotion> getPromotions(String eventId) {
        List<Promotion> items = null;
        try {
            // TextUtils.isEmpty treats both null and the empty string as no filter, so either one
            // returns all promotions.
            if (TextUtils.isEmpty(eventId)) {
                items = getDao(Promotion.class).queryBuilder().query();
            } else {
                items = getDao(Promotion.class).queryBuilder().where().eq("eventId", eventId).query();
            }
        } catch (Exception e) {
            L.e(e);
            return null;
        }
        // Each related table is read once into a map keyed by parseId, so attaching costs one map
        // lookup per promotion instead of one query each. If several rows share a parseId, the
        // last one read wins.
        try {
            //load relations (events/regions/discounts/venues)
            List<Event> events = getEvents();
            Map<String, Event> eventMap = new HashMap<>();
            for (Event e : events) {
                eventMap.put(e.getParseId(), e);
            }

            CloseableIterator<Region> regions = getDao(Region.class).iterator();
            Map<String, Region> regionMap = new HashMap<>();
            while (regions.hasNext()) {
                Region r = regions.next();
                regionMap.put(r.getParseId(), r);
            }
            regions.closeQuietly();

            // getDiscounts also attaches each discount's event, read separately from the events in
            // eventMap.
            List<Discount> discounts = getDiscounts();
            Map<String, Discount> discountMap = new HashMap<>();
            for (Discount d : discounts) {
                discountMap.put(d.getParseId(), d);
            }

            CloseableIterator<Venue> venues = getDao(Venue.class).iterator();
            Map<String, Venue> venueMap = new HashMap<>();
            while (venues.hasNext()) {
                Venue r = venues.next();
                venueMap.put(r.getParseId(), r);
            }
            venues.closeQuietly();

            for (Promotion p : items) {
                // A null or unmatched id gets null from the map, so the relation on the promotion
                // is set to null.
                p.setEvent(eventMap.get(p.getEventId()));
                p.setRegion(regionMap.get(p.getRegionId()));
                p.setDiscount(discountMap.get(p.getDiscountId()));
                if (p.getEvent() != null) {
                    // This replaces the venue that getEvents attached with the matching entry from
                    // this method's own venue map.
                    p.getEvent().setVenue(venueMap.get(p.getEvent().getVenueId()));
                }
            }
        } catch (Exception e) {
            // A failure while linking is logged, and the promotions are returned with whatever
            // relations were set so far.
            L.e(e);
        }
        return items;
    }

    /**
     * Uses the same all-or-nothing transactional upsert as updateNewsQuizzes.
     */
    public void updatePromotions(final List<Promotion> items) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), () -> {
                Dao<Promotion, ?> dao = getDao(Promotion.class);
                for (Promotion i : items) {
                    dao.createOrUpdate(i);
                }

                return null;
            });
        } catch (Exception e) {
            L.e(e);
        }
    }

    public Promotion getNextPromotionByEvent(String eventId, boolean showOnlyPublic) {
        List<Promotion> allPromotions = getPromotions(eventId);
        // Returns null when the event has no promotions or when they could not be read.
        if (CommonUtil.isEmpty(allPromotions)) {
            return null;
        }

        if (showOnlyPublic) {
            //filter out promotions that can't be shown now
            long now = System.currentTimeMillis();
            List<Promotion> promotionsToRemove = new ArrayList<>();
            for (Promotion item : allPromotions) {
                if (!PromotionManager.canPromotionBeShown(item, true, now)) {
                    promotionsToRemove.add(item);
                }
            }
            // Collecting the promotions first and removing them afterwards avoids modifying the
            // list while iterating over it.
            allPromotions.removeAll(promotionsToRemove);
        }

        //return the one which is opened/openingsoon
        Collections.sort(allPromotions, (promotion, promotion2) -> promotion.getAvailableFrom().compareTo(promotion2.getAvailableFrom()));
        // After sorting by availableFrom in ascending order, the earliest promotion with an open
        // contest or early bird wins. Failing that, the earliest one opening in the future wins,
        // and failing that, the earliest overall. Example: A (earliest, neither open nor
        // upcoming), B (open) and C (upcoming) gives B; without B it gives C; with only A it gives
        // A.
        Promotion result = null;
        for (Promotion item : allPromotions) {
            if (item.isContestOpen() || item.isEarlyBirdOpen()) {
                result = item;
                break;
            }
        }

        if (result == null) {
            for (Promotion item : allPromotions) {
                if (item.isContestOpeningInTheFuture() || item.isEarlyBirdOpeningInTheFuture()) {
                    result = item;
                    break;
                }
            }
        }

        //it means that we have some promotions for this event, but absolutely no contest/earlybird active, nor upcoming - we choose the first
        if (result == null && !allPromotions.isEmpty()) {
            // If filtering removed every promotion, the list is empty and null is returned.
            result = allPromotions.get(0);
        }

        return result;
    }

    public List<Discount> getDiscounts() {
        List<Discount> items = null;
        try {
            // Returns null if the discount query fails; a later failure while linking events still
            // returns the discounts.
            items = getDao(Discount.class).queryBuilder().query();
        } catch (Exception e) {
            L.e(e);
            return null;
        }
        try {
            //load relations (events)
            CloseableIterator<Event> events = getDao(Event.class).iterator();
            // Events are read raw here, without venues or regions attached.
            Map<String, Event> eventMap = new HashMap<>();
            while (events.hasNext()) {
                Event e = events.next();
                eventMap.put(e.getParseId(), e);
            }
            events.closeQuietly();

            for (Discount d : items) {
                // A discount whose eventId matches no event gets a null event.
                d.setEvent(eventMap.get(d.getEventId()));
            }
        } catch (Exception e) {
            L.e(e);
        }
        return items;
    }

    /**
     * Uses the same all-or-nothing transactional upsert as updateNewsQuizzes.
     */
    public void updateDiscounts(final List<Discount> items) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), () -> {
                Dao<Discount, ?> dao = getDao(Discount.class);
                for (Discount i : items) {
                    dao.createOrUpdate(i);
                }

                return null;
            });
        } catch (Exception e) {
            L.e(e);
        }
    }

    public List<Event> getEvents() {
        List<Event> items = null;
        try {
            items = getDao(Event.class).queryBuilder().query();
        } catch (Exception e) {
            L.e(e);
            return null;
        }
        try {
            //load relations (venues/regions)
            CloseableIterator<Venue> venues = getDao(Venue.class).iterator();
            // vm and rm map parseId to venue and region. A missing or unmatched id leaves the
            // event with a null relation.
            Map<String, Venue> vm = new HashMap<>();
            while (venues.hasNext()) {
                Venue v = venues.next();
                vm.put(v.getParseId(), v);
            }
            venues.closeQuietly();

            CloseableIterator<Region> regions = getDao(Region.class).iterator();
            Map<String, Region> rm = new HashMap<>();
            while (regions.hasNext()) {
                Region r = regions.next();
                rm.put(r.getParseId(), r);
            }
            regions.closeQuietly();

            for (Event e : items) {
                e.setVenue(vm.get(e.getVenueId()));
                e.setRegion(rm.get(e.getRegionId()));
            }
        } catch (Exception e) {
            L.e(e);
        }
        return items;
    }

    /**
     * Uses the same all-or-nothing transactional upsert as updateNewsQuizzes.
     */
    public void updateEvents(final List<Event> items) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), () -> {
                Dao<Event, ?> dao = getDao(Event.class);
                for (Event i : items) {
                    dao.createOrUpdate(i);
                }

                return null;
            });
        } catch (Exception e) {
            L.e(e);
        }
    }

    public Event getEvent(String parseId) {
        Event item = null;
        try {
            // The venue and region are fetched with one query each through getVenue and getRegion.
            // The method returns null when no event matches or the query fails.
            item = getDao(Event.class).queryBuilder().where().eq("parseId", parseId).queryForFirst();
            item.setVenue(getVenue(item.getVenueId()));
            item.setRegion(getRegion(item.getRegionId()));
        } catch (Exception e) {
            L.e(e);
        }
        return item;
    }

    public List<VideoAd> getVideoAds() {
        List<VideoAd> items = null;
        try {
            items = getDao(VideoAd.class).queryBuilder().query();
        } catch (Exception e) {
            L.e(e);
            return null;
        }
        try {
            //load relations (regions/events)
            CloseableIterator<Region> regions = getDao(Region.class).iterator();
            // Both maps are built before any ad is linked. An ad's event comes from raw event
            // rows, so it has no venue or region attached.
            Map<String, Region> regionMap = new HashMap<>();
            while (regions.hasNext()) {
                Region r = regions.next();
                regionMap.put(r.getParseId(), r);
            }
            regions.closeQuietly();

            CloseableIterator<Event> events = getDao(Event.class).iterator();
            Map<String, Event> eventMap = new HashMap<>();
            while (events.hasNext()) {
                Event r = events.next();
                eventMap.put(r.getParseId(), r);
            }
            events.closeQuietly();

            for (VideoAd ad : items) {
                ad.setRegion(regionMap.get(ad.getRegionId()));
                ad.setEvent(eventMap.get(ad.getEventId()));
            }
        } catch (Exception e) {
            L.e(e);
        }
        return items;
    }

    /**
     * Uses the same all-or-nothing transactional upsert as updateNewsQuizzes.
     */
    public void updateVideoAds(final List<VideoAd> items) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), () -> {
                Dao<VideoAd, ?> dao = getDao(VideoAd.class);
                for (VideoAd i : items) {
                    dao.createOrUpdate(i);
                }

                return null;
            });
        } catch (Exception e) {
            L.e(e);
        }
    }

    public List<WinnerData> getWinners() {
        List<WinnerData> items = null;
        try {
            // Returns all winner rows, or null on failure.
            items = getDao(WinnerData.class).queryBuilder().query();
        } catch (Exception e) {
            L.e(e);
        }
        return items;
    }

    /**
     * Uses the same all-or-nothing transactional upsert as updateNewsQuizzes.
     */
    public void updateWinners(final List<WinnerData> items) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), () -> {
                Dao<WinnerData, ?> dao = getDao(WinnerData.class);
                for (WinnerData i : items) {
                    dao.createOrUpdate(i);
                }

                return null;
            });
        } catch (Exception e) {
            L.e(e);
        }
    }

    public List<WinnerData> getWinnersByPromotion(String promotionId) {
        List<WinnerData> items = null;
        try {
            // Returns every winner row for the promotion, an empty list when none matches, and
            // null on failure.
            items = getDao(WinnerData.class).queryBuilder().where().eq("promotionId", promotionId).query();
        } catch (Exception e) {
            L.e(e);
        }
        return items;
    }

    public WinnerData getFirstWinnersByPromotion(String promotionId) {
        WinnerData item = null;
        try {
            // Takes the first matching row with no ORDER BY, so which winner comes back when
            // several match is up to the database.
            item = getDao(WinnerData.class).queryBuilder().where().eq("promotionId", promotionId).queryForFirst();
        } catch (Exception e) {
            L.e(e);
        }
        return item;
    }

    public List<EventQuizData> getEventQuizzes() {
        List<EventQuizData> items = null;
        try {
            // Returns every event quiz row, or null on failure.
            items = getDao(EventQuizData.class).queryBuilder().query();
        } catch (Exception e) {
            L.e(e);
        }
        return items;
    }

    public List<EventQuizData> getEventQuizzes(String columnName, boolean asc) {
        List<EventQuizData> items = null;
        try {
            // columnName goes straight into the ORDER BY clause, and asc chooses ascending or
            // descending order.
            items = getDao(EventQuizData.class).queryBuilder().orderBy(columnName, asc).query();
        } catch (Exception e) {
            L.e(e);
        }
        return items;
    }

    /**
     * Uses the same all-or-nothing transactional upsert as updateNewsQuizzes.
     */
    public void updateEventQuizzes(final List<EventQuizData> items) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), () -> {
                Dao<EventQuizData, ?> dao = getDao(EventQuizData.class);
                for (EventQuizData i : items) {
                    dao.createOrUpdate(i);
                }

                return null;
            });
        } catch (Exception e) {
            L.e(e);
        }
    }

    public EventQuizData getEventQuizData(String parseId) {
        EventQuizData item = null;
        try {
            // Returns the first row whose parseId matches, or null when none matches or the query
            // fails.
            item = getDao(EventQuizData.class).queryBuilder().where().eq("parseId", parseId).queryForFirst();
        } catch (Exception e) {
            L.e(e);
        }
        return item;
    }

    public List<String> getAllGenres() {
        //iterate over all events and read genres - then we have list of all genres
        List<String> genres = new ArrayList<>();
        try {
            // Only the genres column is selected, with DISTINCT, so the returned Event objects
            // carry nothing but their genres. Duplicates across events are removed with contains,
            // and the list is sorted in natural, case-sensitive String order. For example, [Rock,
            // Jazz] and [Jazz, Pop] give Jazz, Pop, Rock. On failure the list built so far is
            // returned, never null.
            List<Event> events = getDao(Event.class).queryBuilder().selectColumns("genres").distinct().query();
            for (Event event : events) {
                String[] eventGenres = event.getGenres();
                if (eventGenres != null) {
                    for (String genre : eventGenres) {
                        if (!genres.contains(genre)) {
                            genres.add(genre);
                        }
                    }
                }
            }
            Collections.sort(genres);
        } catch (Exception e) {
            L.e(e);
        }
        return genres;
    }

    public List<Region> getRegions() {
        try {
            // Keeps regions stored with isLive = 1 and then drops those flagged beta-only, so
            // callers get only live, non-beta regions. Returns null on failure.
            List<Region> regions = getDao(Region.class).queryBuilder().where().eq("isLive", 1).query();
            List<Region> betaRegions = new ArrayList<>();
            if (regions != null) {
                for (Region r : regions) {
                    if (r.isBetaOnly()) {
                        betaRegions.add(r);
                    }
                }
                regions.removeAll(betaRegions);
            }
            return regions;
        } catch (Exception e) {
            L.e(e);
            return null;
        }
    }

    public Region getRegion(String parseId) {
        Region region = null;
        try {
            // Returns null when nothing matches or the query fails.
            region = getDao(Region.class).queryBuilder().where().eq("parseId", parseId).queryForFirst();
        } catch (Exception e) {
            L.e(e);
        }
        return region;
    }

    /**
     * Uses the same all-or-nothing transactional upsert as updateNewsQuizzes.
     */
    public void updateRegions(final List<Region> items) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), () -> {
                Dao<Region, ?> dao = getDao(Region.class);
                for (Region i : items) {
                    dao.createOrUpdate(i);
                }

                return null;
            });
        } catch (Exception e) {
            L.e(e);
        }
    }

    public List<Venue> getVenues() {
        try {
            // Returns every venue without relations, or null on failure, which tells a failure
            // apart from an empty table.
            return getDao(Venue.class).queryBuilder().query();
        } catch (Exception e) {
            L.e(e);
            return null;
        }
    }

    public Venue getVenue(String parseId) {
        Venue venue = null;
        try {
            // Returns null when nothing matches or the query fails.
            venue = getDao(Venue.class).queryBuilder().where().eq("parseId", parseId).queryForFirst();
        } catch (Exception e) {
            L.e(e);
        }
        return venue;
    }

    /**
     * Uses the same all-or-nothing transactional upsert as updateNewsQuizzes.
     */
    public void updateVenues(final List<Venue> items) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), () -> {
                Dao<Venue, ?> dao = getDao(Venue.class);
                for (Venue i : items) {
                    dao.createOrUpdate(i);
                }

                return null;
            });
        } catch (Exception e) {
            L.e(e);
        }
    }

    public List<Genre> getGenres() {
        try {
            // Returns null on failure, which tells a failure apart from an empty table.
            return getDao(Genre.class).queryBuilder().query();
        } catch (Exception e) {
            L.e(e);
            return null;
        }
    }

    /**
     * Uses the same all-or-nothing transactional upsert as updateNewsQuizzes.
     */
    public void updateGenres(final List<Genre> items) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), () -> {
                Dao<Genre, ?> dao = getDao(Genre.class);
                for (Genre i : items) {
                    dao.createOrUpdate(i);
                }

                return null;
            });
        } catch (Exception e) {
            L.e(e);
        }
    }

    public Genre getGenre(String title) {
        // Loads all genres and scans them in memory, so the cost grows with the table. Matching
        // ignores case and skips genres without a title. The first match wins, and a null title
        // argument matches nothing.
        List<Genre> genres = getGenres();
        if (genres == null) {
            return null;
        }
        for (Genre g : genres) {
            if (g.getTitle() != null) {
                if (g.getTitle().equalsIgnoreCase(title)) {
                    return g;
                }
            }
        }
        return null;
    }

    public List<License> getLicenses() {
        try {
            // Returns null on failure, which tells a failure apart from an empty table.
            return getDao(License.class).queryBuilder().query();
        } catch (Exception e) {
            L.e(e);
            return null;
        }
    }

    /**
     * Uses the same all-or-nothing transactional upsert as updateNewsQuizzes.
     */
    public void updateLicenses(final List<License> items) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), () -> {
                Dao<License, ?> dao = getDao(License.class);
                for (License i : items) {
                    dao.createOrUpdate(i);
                }

                return null;
            });
        } catch (Exception e) {
            L.e(e);
        }
    }

}
