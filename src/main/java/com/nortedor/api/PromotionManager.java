/*
 * Loads promotions from the local database on a background thread, drops those that cannot be
 * shown or belong to another region than the chosen one, and rebuilds static indexes from the
 * rest: by id, by genre, by venue, featured lists, ordered genre and venue-title lists, and a
 * combined filter list. The rebuild runs inside SYNC_LOCK and ends with an ACTION_PROMO_LOADED
 * broadcast carrying true or false. The getters hand out these live static collections directly,
 * so most return null before the first load completes, while a few lazily create empty ones.
 * canPromotionBeShown is the visibility rule applied during the load; getFilteredEventsByGenres
 * and hasOpenTeamUpPromotion query the built indexes.
 */
package com.nortedor.api;

import android.location.Location;
import android.text.TextUtils;

import com.arasthel.asyncjob.AsyncJob;
import com.nortedor.api.serivce.Cloud;
import com.nortedor.api.serivce.UserService;
import com.nortedor.db.DatabaseHelper;
import com.nortedor.model.Filter;
import com.nortedor.model.Genre;
import com.nortedor.model.event.Event;
import com.nortedor.model.event.Promotion;
import com.nortedor.model.event.Region;
import com.nortedor.model.event.Venue;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Coordinate;
import com.nortedor.util.L;
import com.nortedor.util.ServiceType;
import com.nortedor.util.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class PromotionManager {

    /**
     * Broadcast by loadPromotions with false when the rebuild throws, and with true after a
     * successful rebuild and player refresh.
     */
    public static final String ACTION_PROMO_LOADED = "promo_loaded";

    /**
     * Held for the whole rebuild, so code synchronizing on it waits until the indexes are
     * complete.
     */
    public static final Object SYNC_LOCK = new Object();

    /**
     * Kept promotions keyed by parse id; stays null until the first load assigns it, which is what
     * the early return in loadPromotions checks.
     */
    private static HashMap<String, Promotion> sPromotions;
    private static TreeMap<String, List<Promotion>> sPromotionsByGenre;
    private static TreeMap<String, List<Promotion>> sPromotionsByVenue;
    /**
     * Holds two kinds of keys in one map: genre names and venue ids, each mapped to featured,
     * non-TBA promotions sorted by event date.
     */
    private static TreeMap<String, List<Promotion>> sFeaturedByFilter;
    /**
     * Maps each venue's display title (short title when present, otherwise full title) to its id;
     * sVenueTitles holds the same titles in sorted order.
     */
    private static TreeMap<String, String> sVenueIdsByTitle;
    private static List<String> sVenueTitles;
    /**
     * Genre filters first, then venue filters in title order.
     */
    private static List<Filter> sFilters;
    /**
     * Genres that occur in at least one kept promotion, with the fixed leading order applied after
     * the loop.
     */
    private static List<String> sGenres;
    private static Map<String, String> sGenreIdsByGenre;
    private static List<String> sAllAvailableGenres;
    /**
     * Events of the kept promotions; being a set, an event shared by several promotions is held
     * once, as decided by Event's equals.
     */
    private static Set<Event> sEvents;
    private static List<Region> sRegions;
    private static List<Region> sFilteredRegions;
    private static Map<String, Venue> sVenues;

    /**
     * Returns at once; the work runs on an AsyncJob background thread. Without force, an existing
     * index stops the reload, but that check is made outside the lock.
     */
    public static void loadPromotions(boolean force) {
        if (sPromotions != null && !force) {
            return;
        }

        AsyncJob.doInBackground(() -> {
            boolean loaded = true;
            try {
                synchronized (SYNC_LOCK) {
                    // Empties the current collections first; because getters return these same
                    // objects, lists a caller obtained earlier become empty here.
                    clear();

                    DatabaseHelper db;
                    VideoAdManager.loadVideoAds();
                    DiscountManager.loadDiscounts();

                    db = DatabaseHelper.getInstance();
                    List<Promotion> promotions = db.getPromotions(null);
                    sAllAvailableGenres = db.getAllGenres();
                    sRegions = db.getRegions();
                    List<Venue> allVenues = db.getVenues();
                    // The database is closed before the in-memory indexing, which works only on
                    // the lists already read.
                    db.close();

                    if (sRegions == null) {
                        sRegions = new ArrayList<>();
                    }

                    // Venues keyed by parse id so the title lists below can resolve venue ids.
                    sVenues = new HashMap<>();
                    if (!CommonUtil.isEmpty(allVenues)) {
                        for (Venue venue : allVenues) {
                            sVenues.put(venue.getParseId(), venue);
                        }
                    }

                    // New collections replace the old ones, so references fetched before this load
                    // do not see the new data.
                    sPromotions = new HashMap<>();
                    sPromotionsByGenre = new TreeMap<>();
                    sPromotionsByVenue = new TreeMap<>();
                    sFeaturedByFilter = new TreeMap<>();
                    sVenueIdsByTitle = new TreeMap<>();
                    sVenueTitles = new ArrayList<>();
                    sGenres = new ArrayList<>();
                    sGenreIdsByGenre = new HashMap<>();
                    sFilteredRegions = new ArrayList<>();
                    sEvents = new HashSet<>();
                    sFilters = new ArrayList<>();
                    long currentTime = System.currentTimeMillis();
                    long fromTime = currentTime - TimeUnit.HOURS.toMillis(3);

                    int distance = Settings.getFilterDistance();
                    Region region = Settings.getFilterRegion();
                    Location locationToFilterBy = null;
                    if (distance > 0) {
                        Coordinate customCoordinates = Settings.getFilterCoordinates();
                        if (customCoordinates != null) {
                            locationToFilterBy = CommonUtil.newLocation(customCoordinates.latitude, customCoordinates.longitude);
                        }
                    }

                    for (Promotion promo : promotions) {
                        if (promo.isTeamUpPromotion()) {
                            L.d("IS_TEAM_UP", promo.getTitle());
                        }
                        // Passes true so unpublished, beta-only and non-live promotions are
                        // rejected too, on top of the date window.
                        if (!canPromotionBeShown(promo, true, currentTime)) {
                            continue;
                        }

                        // With a region filter set, promotions of any other region are dropped; a
                        // null promotion region id never matches.
                        if (region != null && !region.getParseId().equals(promo.getRegionId())) {
                             continue;
                        }

                        ImageManager.getCacheExpiration().initPromotionIfNecessary(promo, currentTime);
                        if (promo.getPrize() != null) {
                            // Turns each literal backslash-n pair into a real line break, so a
                            // stored prize "2 tickets\nVIP" shows on two lines.
                            String prize = promo.getPrize().replace("\\n", "\n");
                            promo.setPrize(prize);
                        }
                        sPromotions.put(promo.getParseId(), promo);

                        // filtered events
                        sEvents.add(promo.getEvent());

                        // promotions by genre
                        for (String genre : promo.getEvent().getGenres()) {
                            // The first promotion seen for a genre creates its list, fixes that
                            // genre's place in sGenres and supplies the genre id recorded for it.
                            List<Promotion> list = sPromotionsByGenre.get(genre);
                            if (list == null) {
                                list = new ArrayList<>();
                                sPromotionsByGenre.put(genre, list);
                                sGenres.add(genre);
                                sGenreIdsByGenre.put(genre, promo.getEvent().getGenreId(genre));
                            }
                            // The duplicate check compares each listed promotion's parse id with
                            // the event parse id of the promotion being added.
                            boolean alreadyExists = false;
                            for (Promotion p : list) {
                                if (p.getParseId().equals(promo.getEvent().getParseId())) {
                                    alreadyExists = true;
                                    break;
                                }
                            }

                            if (!alreadyExists) {
                                list.add(promo);
                            }
                        }

                        // featured by filter
                        for (String genre : promo.getEvent().getGenres()) {
                            // A promotion counts as featured when either it or its event is
                            // featured, and TBA promotions never enter featured lists; it is added
                            // once per genre of its event.
                            if (promo.isFeatured() || promo.getEvent().isFeatured()) {
                                if (!promo.isTba()) {
                                    List<Promotion> featured = sFeaturedByFilter.get(genre);
                                    if (featured == null) {
                                        featured = new ArrayList<>();
                                        sFeaturedByFilter.put(genre, featured);
                                    }
                                    featured.add(promo);
                                }
                            }
                        }

                        // promotions by venue
                        // featured by venue
                        String venueId = promo.getEvent().getVenueId();
                        // Promotions without a venue id stop here: they stay in the id, event and
                        // genre indexes but not in the venue indexes, and their region is not
                        // added to sFilteredRegions.
                        if (TextUtils.isEmpty(venueId)) {
                            continue;
                        }
                        List<Promotion> promolist = sPromotionsByVenue.get(venueId);
                        if (promolist == null) {
                            promolist = new ArrayList<>();
                            sPromotionsByVenue.put(venueId, promolist);
                        }

                        // Each venue gets a featured list even when nothing is featured, so
                        // getFeaturedPromotionsByFilter returns an empty list rather than null for
                        // any venue that has promotions.
                        List<Promotion> featuredPromotions = sFeaturedByFilter.get(venueId);
                        if (featuredPromotions == null) {
                            featuredPromotions = new ArrayList<>();
                            sFeaturedByFilter.put(venueId, featuredPromotions);
                        }

                        promolist.add(promo);
                        if (promo.isFeatured() || promo.getEvent().isFeatured()) {
                            if (!promo.isTba()) {
                                featuredPromotions.add(promo);
                            }
                        }

                        // Keeps regions unique as judged by Region's equals, in first-seen order.
                        if (promo.getRegion() != null && !sFilteredRegions.contains(promo.getRegion())) {
                            sFilteredRegions.add(promo.getRegion());
                        }
                    }

                    // sort per genre
                    for (String genre : sPromotionsByGenre.keySet()) {
                        List<Promotion> promos = sPromotionsByGenre.get(genre);
                        // Ascending by event date; canPromotionBeShown has already ensured no kept
                        // promotion has a null event date.
                        Collections.sort(promos, (lhs, rhs) -> lhs.getEvent().getEventDate().compareTo(rhs.getEvent().getEventDate()));
                    }

                    for (String genre : sFeaturedByFilter.keySet()) {
                        List<Promotion> promos = sFeaturedByFilter.get(genre);
                        Collections.sort(promos, (lhs, rhs) -> lhs.getEvent().getEventDate().compareTo(rhs.getEvent().getEventDate()));
                    }

                    // Pop, Rock, Country, EDM, Classic Rock, Metal and Latin lead in that fixed
                    // order when present, followed by the rest in first-seen order; seen [Jazz,
                    // Rock, Pop] becomes [Pop, Rock, Jazz].
                    List<String> allGenres = new ArrayList<>();
                    if (sGenres.contains("Pop")) {
                        allGenres.add("Pop");
                        sGenres.remove("Pop");
                    }

                    if (sGenres.contains("Rock")) {
                        allGenres.add("Rock");
                        sGenres.remove("Rock");
                    }

                    if (sGenres.contains("Country")) {
                        allGenres.add("Country");
                        sGenres.remove("Country");
                    }

                    if (sGenres.contains("EDM")) {
                        allGenres.add("EDM");
                        sGenres.remove("EDM");
                    }

                    if (sGenres.contains("Classic Rock")) {
                        allGenres.add("Classic Rock");
                        sGenres.remove("Classic Rock");
                    }

                    if (sGenres.contains("Metal")) {
                        allGenres.add("Metal");
                        sGenres.remove("Metal");
                    }

                    if (sGenres.contains("Latin")) {
                        allGenres.add("Latin");
                        sGenres.remove("Latin");
                    }

                    allGenres.addAll(sGenres);
                    sGenres = allGenres;

                    // Venue ids without a matching venue record are left out of the title lists
                    // and filters, though their promotions stay in sPromotionsByVenue.
                    for (String venueId : sPromotionsByVenue.keySet()) {
                        Venue venue = sVenues.get(venueId);
                        if (venue == null) {
                            continue;
                        }

                        if (!TextUtils.isEmpty(venue.getShortTitle())) {
                            sVenueTitles.add(venue.getShortTitle());
                            sVenueIdsByTitle.put(venue.getShortTitle(), venueId);
                        } else {
                            sVenueTitles.add(venue.getTitle());
                            sVenueIdsByTitle.put(venue.getTitle(), venueId);
                        }
                    }

                    // Natural String order, which is case-sensitive, so uppercase titles sort
                    // before lowercase ones.
                    Collections.sort(sVenueTitles);

                    // Genre filters follow the order returned by getGenres, not sGenres, and
                    // include only genres whose title matches a genre in use.
                    if (!CommonUtil.isEmpty(sGenres)) {
                        DatabaseHelper helper = DatabaseHelper.getInstance();
                        List<Genre> genres = helper.getGenres();

                        helper.close();

                        if (genres != null) {
                            for (Genre genre : genres) {
                                if (sGenres.contains(genre.getTitle())) {
                                    sFilters.add(genre);
                                }
                            }
                        }
                    }

                    // Venue filters are appended after the genre filters, in sorted title order.
                    if (!CommonUtil.isEmpty(sVenueTitles)) {
                        for (String title : sVenueTitles) {
                            String id = sVenueIdsByTitle.get(title);
                            sFilters.add(sVenues.get(id));
                        }
                    }
                }
            } catch (Exception e) {
                L.e(e);
                Analytics.error(ServiceType.UNKNOWN, "loadPromotions", e);
                Cloud.broadcast(ACTION_PROMO_LOADED, false);
                loaded = false;
            }

            // The player refresh runs even when the load failed, and its errors never stop the
            // final broadcast, which follows only a successful load.
            try {
                UserService.refreshPlayerFromParse();
            } catch (Exception e) {
                Analytics.error(ServiceType.PARSE_CLOUD, "loadPromotions|refreshPlayerFromParse", e);
                L.e(e);
            }

            // The true broadcast comes only after the player refresh has finished or failed.
            if (loaded) {
                Cloud.broadcast(ACTION_PROMO_LOADED, true);
            }
        });
    }

    public static Map<String, Promotion> getPromotions() {
        return sPromotions;
    }

    /**
     * Falls back to the database when the promotion is not in memory, either before the first load
     * or because it was filtered out; that result is not cached.
     */
    public static Promotion getPromotion(String promo) {
        Promotion p = sPromotions != null ? sPromotions.get(promo) : null;
        if (p == null) {
            p = DatabaseHelper.getInstance().getPromotion(promo);
            DatabaseHelper.closeLast();
        }
        return p;
    }

    public static Map<String, List<Promotion>> getAllPromotionsByGenre() {
        return sPromotionsByGenre;
    }

    public static List<Promotion> getPromotionsByGenre(String genre) {
        return sPromotionsByGenre != null ? sPromotionsByGenre.get(genre) : null;
    }

    public static List<Promotion> getPromotionsByVenue(String venueId) {
        return sPromotionsByVenue != null ? sPromotionsByVenue.get(venueId) : null;
    }

    /**
     * Returns the featured map itself, so its keys include venue ids as well as genre names.
     */
    public static Map<String, List<Promotion>> getAllFeaturedByGenre() {
        return sFeaturedByFilter;
    }

    public static List<Promotion> getFeaturedPromotionsByFilter(String filter) {
        return sFeaturedByFilter != null ? sFeaturedByFilter.get(filter) : null;
    }

    public static List<Filter> getFilters() {
        return sFilters;
    }

    /**
     * Case-insensitive match on the filter value; the first hit wins, and genre filters are
     * checked before venue filters.
     */
    public static Filter getFilterByValue(String value) {
        if (sFilters != null) {
            for (Filter filter : sFilters) {
                if (filter.getFilterValue().equalsIgnoreCase(value)) {
                    return filter;
                }
            }
        }

        return null;
    }

    public static List<String> getAllAvailableGenres() {
        if (sAllAvailableGenres == null) {
            sAllAvailableGenres = new ArrayList<>();
        }
        return sAllAvailableGenres;
    }

    /**
     * Returns an empty string, never null, for a genre with no recorded id.
     */
    public static String getGenreId(String genre) {
        if (sGenreIdsByGenre == null) {
            sGenreIdsByGenre = new HashMap<>();
        }
        String id = sGenreIdsByGenre.get(genre);
        return id == null ? "" : id;
    }

    public static List<Region> getFilteredRegions() {
        if(sFilteredRegions == null) {
            sFilteredRegions = new ArrayList<>();
        }
        return sFilteredRegions;
    }

    public static List<Region> getAllRegions() {
        if(sRegions == null) {
            sRegions = new ArrayList<>();
        }
        return sRegions;
    }

    /**
     * Linear scan by parse id over getAllRegions; returns null when no region matches.
     */
    public static Region getRegion(String regionId) {
        for (Region region : getAllRegions()) {
            if(region.getParseId().equals(regionId)) {
                return region;
            }
        }

        return null;
    }

    /**
     * Regions at exactly latitude 0 and longitude 0 count as having no position and are skipped;
     * returns null when no region qualifies, and distanceTo compares distances in metres.
     */
    public static Region findClosestRegion(Location loc) {
        double distance = Double.MAX_VALUE;
        Region closestRegion = null;

        for (Region region : getAllRegions()) {
            if (region.getLat() == 0 && region.getLng() == 0) {
                continue;
            }

            double dist = loc.distanceTo(CommonUtil.newLocation(region.getLat(), region.getLng()));
            if (dist < distance) {
                distance = dist;
                closestRegion = region;
            }
        }

        return closestRegion;
    }

    /**
     * Empties only some of the indexes; the venue, title, filter, event and venue-map collections
     * are only replaced later in loadPromotions.
     */
    private static void clear() {
        if (sPromotions != null) {
            sPromotions.clear();
        }

        if (sPromotionsByGenre != null) {
            clearTreeMap(sPromotionsByGenre);
        }

        if (sAllAvailableGenres != null) {
            sAllAvailableGenres.clear();
        }

        if (sGenreIdsByGenre != null) {
            sGenreIdsByGenre.clear();
        }

        if (sGenres != null) {
            sGenres.clear();
        }

        if (sFeaturedByFilter != null) {
            clearTreeMap(sFeaturedByFilter);
        }

        if (sFilteredRegions != null) {
            sFilteredRegions.clear();
        }

        if (sRegions != null) {
            sRegions.clear();
        }
    }

    /**
     * Empties each list before clearing the map, so lists a caller obtained earlier become empty
     * too.
     */
    private static void clearTreeMap(TreeMap<String, List<Promotion>> treeMap) {
        for (String key : treeMap.keySet()) {
            List<Promotion> list = treeMap.get(key);
            if (list != null) {
                list.clear();
            }
        }

        treeMap.clear();
    }

    /**
     * Reads sEvents, which is null until a load has run. An event passes when its region matches
     * the selected region, when none is selected, and when at least one of its genre ids and at
     * least one of its labels appear in the given arrays; each array check is skipped when
     * CommonUtil.isEmptyOrContainsNull is true for that array.
     */
    public static List<Event> getFilteredEventsByGenres(String[] genres, String[] labels) {
        List<Event> filtered = new ArrayList<>();

        Region selectedRegion = Settings.getFilterRegion();
        Coordinate customCoordinates = Settings.getFilterCoordinates();
        Location locationToFilterBy;
        if (customCoordinates != null) {
            locationToFilterBy = CommonUtil.newLocation(customCoordinates.latitude, customCoordinates.longitude);
        } else {
            locationToFilterBy = CommonUtil.newLocation(0, 0);
        }
        int distance = Settings.getFilterDistance();

        for (Event event : sEvents) {
            boolean regionOk = selectedRegion == null || selectedRegion.getParseId().equals(event.getRegionId());
            if (!regionOk) {
                continue;
            }

            if (!CommonUtil.isEmptyOrContainsNull(genres)) {
                boolean validGenre = false;
                for (String genre : genres) {
                    if (event.getGenreIds() != null) {
                        for (String g : event.getGenreIds()) {
                            if (genre != null && genre.equals(g)) {
                                validGenre = true;
                                break;
                            }
                        }
                    }
                }

                if (!validGenre) {
                    continue;
                }
            }

            if (!CommonUtil.isEmptyOrContainsNull(labels)) {
                boolean hasLabel = false;
                for (String label : labels) {
                    if (event.getLabels() != null) {
                        for (String l : event.getLabels()) {
                            if (label != null && label.equals(l)) {
                                hasLabel = true;
                                break;
                            }
                        }
                    }
                }

                if (!hasLabel) {
                    continue;
                }
            }

            filtered.add(event);
        }

        return filtered;
    }

    /**
     * Rejects type 6 outright. With checkLiveAndPublished set, it also rejects non-live, beta-only
     * and non-live-event promotions, and it always requires an event that has genres and a date.
     */
    public static boolean canPromotionBeShown(Promotion promotion, boolean checkLiveAndPublished, long currentTime) {
        if (promotion.getType() == 6) {
            return false;
        }

        if (checkLiveAndPublished && !promotion.isLive()) {
            return false;
        }

        if (checkLiveAndPublished && promotion.isBetaOnly()) {
            return false;
        }

        if (promotion.getEvent() == null
                || (checkLiveAndPublished && !promotion.getEvent().isLive())
                || promotion.getEvent().getGenres() == null
                || promotion.getEvent().getGenres().length == 0
                || promotion.getEvent().getEventDate() == null) {
            return false;
        }

        // Both window ends are inclusive and both are required: with from 1000 and until 2000,
        // time 2000 is shown, 2001 is hidden, and a missing bound hides the promotion.
        return !(promotion.getVisibleFrom() == null || promotion.getVisibleFrom().getTime() > currentTime)
                && !(promotion.getVisibleUntil() == null || promotion.getVisibleUntil().getTime() < currentTime);
    }

    /**
     * Genre filters are looked up in the genre index and every other filter type in the venue
     * index by filter value; returns true on the first team-up promotion that canBePlayed reports
     * as playable.
     */
    public static boolean hasOpenTeamUpPromotion(Filter filter) {
        List<Promotion> promos = filter instanceof Genre ? getPromotionsByGenre(filter.getFilterValue()) : getPromotionsByVenue(filter.getFilterValue());
        if (!CommonUtil.isEmpty(promos)) {
            for (Promotion promo : promos) {
                if (promo.isTeamUpPromotion() && promo.canBePlayed()) {
                    return true;
                }
            }
        }

        return false;
    }
}
