/*
 * Loads video ads from the local database into static in-memory indexes and answers queries for
 * stop and bonus ads tied to an event. loadVideoAds must run first, since it rebuilds the ad map,
 * the per-genre index and the genre list that the other methods read. getFilteredVideoAds filters
 * the cached ads by type and date window, then by event, or else by genre, venue and region.
 * getStopVideoAds and getBonusVideoAds merge event-linked ads with genre or venue ads and shuffle
 * the result. The bonus path can also fall back to ads built from related events, and
 * getEventAdNames reduces either list to video names.
 */
package com.nortedor.api;

import android.text.TextUtils;

import com.nortedor.db.DatabaseHelper;
import com.nortedor.model.VideoAd;
import com.nortedor.model.event.Event;
import com.nortedor.model.event.Region;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Coordinate;
import com.nortedor.util.L;
import com.nortedor.util.ServiceType;
import com.nortedor.util.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VideoAdManager {
    /**
     * Keyed by parse id and null until the first load; getVideoAds hands out this map itself, not
     * a copy.
     */
    private static HashMap<String, VideoAd> sVideoAds;
    /**
     * Genre to ads, ordered by genre key because it is a TreeMap; within a list each parse id
     * appears at most once.
     */
    private static TreeMap<String, List<VideoAd>> sVideoAdsByGenre;
    /**
     * Genres in the order they were first met during loading, not in the TreeMap's sorted order.
     */
    private static List<String> sGenres;

    public static void loadVideoAds() {
        try {
            // Empties the previous collections before new ones are built, so a caller still
            // holding the old map or genre list sees it go empty rather than stale.
            VideoAdManager.clear();
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            List<VideoAd> videoAds = dbHelper.getVideoAds();
            dbHelper.close();

            sVideoAds = new HashMap<>();
            sVideoAdsByGenre = new TreeMap<>();
            sGenres = new ArrayList<>();

            long now = System.currentTimeMillis();
            for (VideoAd videoAd : videoAds) {
                // Skipped ads never reach any query: not live, beta-only, no genres, no end date,
                // or ending before the fixed cutoff. getFilteredVideoAds matches on getGenreIds,
                // but it only ever sees ads that have at least one entry in getGenres.
                if (!videoAd.isLive() || videoAd.isBetaOnly() || videoAd.getGenres() == null || videoAd.getGenres().length == 0
                        || videoAd.getEndsAt() == null || videoAd.getEndsAt().getTime() < 1586908800000L) {   // ended before April 15, 2020
                    continue;
                }
                // One shared timestamp is passed for every ad in a single load.
                ImageManager.getCacheExpiration().initVideoAdIfNecessary(videoAd, now);
                // When two rows share a parse id, the later one replaces the earlier one in the
                // map.
                sVideoAds.put(videoAd.getParseId(), videoAd);
                for (String genre : videoAd.getGenres()) {
                    List<VideoAd> items = sVideoAdsByGenre.get(genre);
                    if (items == null) {
                        items = new ArrayList<>();
                        sVideoAdsByGenre.put(genre, items);
                        sGenres.add(genre);
                    }

                    // Deduplicates by parse id within each genre list. For example, an ad whose
                    // genres are {"rock","rock"} is added to the "rock" list once, and the first
                    // object stored is kept.
                    boolean exists = false;
                    for (VideoAd item : items) {
                        if (item.getParseId().equals(videoAd.getParseId())) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        items.add(videoAd);
                    }
                }
            }
        } catch (Exception ex) {
            // On failure the indexes are left as far as the loop got, possibly partly filled.
            L.e(ex);
            Analytics.error(ServiceType.UNKNOWN, "loadVideoAds", ex);
        }
    }

    public static Map<String, VideoAd> getVideoAds() {
        return sVideoAds;
    }

    /**
     * Creates an empty list so callers never get null before loading; getVideoAds, by contrast,
     * returns null until loadVideoAds has run.
     */
    public static List<String> getGenres() {
        if (sGenres == null) {
            sGenres = new ArrayList<>();
        }
        return sGenres;
    }

    /**
     *
     * @param type 1: bonus, 2: stop
     * @return list of qualified ads
     */
    public static List<VideoAd> getFilteredVideoAds(int type, Event event, List<String> genreIds, String venueId, List<Region> regionIds) {
        // Works on a snapshot of the cached ads; before any load the result is simply empty.
        List<VideoAd> videoAds = (sVideoAds == null) ? new ArrayList<>() : new ArrayList<>(sVideoAds.values());
        Coordinate center = Settings.getFilterCoordinates();
        if (center != null) {
            CommonUtil.newLocation(center.latitude, center.longitude);
        }
        else {
            CommonUtil.newLocation(0.0, 0.0);
        }


        Date currentDate = new Date();
        List<VideoAd> results = new ArrayList<>();
        for (VideoAd videoAd : videoAds) {
            if (videoAd.getAdType() != type) {
                continue;
            }
            // The ad must have both dates, and now must fall within them with inclusive ends,
            // because after and before are strict. An ad starting exactly now passes.
            if (videoAd.getStartsAt() == null || videoAd.getEndsAt() == null
                    || videoAd.getStartsAt().after(currentDate) || videoAd.getEndsAt().before(currentDate)) {
                continue;
            }

            // With an event, only ads whose eventId equals the event's parse id are kept, and the
            // genre, venue and region checks are skipped.
            if (event != null) {
                if (event.getParseId().equals(videoAd.getEventId())) {
                    results.add(videoAd);
                }
                continue;
            }

            // genre
            if (!CommonUtil.isEmptyOrContainsNull(genreIds)) {
                boolean found = false;
                for (String genreId : genreIds) {
                    if (videoAd.getGenreIds() != null) {
                        for (String adGenreId : videoAd.getGenreIds()) {
                            if (genreId.equals(adGenreId)) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
                if (!found) {
                    continue;
                }
            }
            // venue
            if (!TextUtils.isEmpty(venueId) && !CommonUtil.isEmptyOrContainsNull(videoAd.getVenueIds())) {
                boolean found = false;
                for (String id : videoAd.getVenueIds()) {
                    if (venueId.equals(id)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    continue;
                }
            }

            // region
            if (videoAd.getRegion() != null) {
                if (regionIds != null && regionIds.contains(videoAd.getRegion())) {
                    results.add(videoAd);
                }
            }
            else {
                results.add(videoAd);
            }
        }
        return results;
    }

    private static void clear() {
        if (sVideoAds != null) {
            sVideoAds.clear();
        }
        if (sVideoAdsByGenre != null) {
            clearTreeMap(sVideoAdsByGenre);
        }
        if (sGenres != null) {
            sGenres.clear();
        }
    }

    private static void clearTreeMap(TreeMap<String, List<VideoAd>> map) {
        for (String key : map.keySet()) {
            List<VideoAd> list = map.get(key);
            if (list != null) {
                list.clear();
            }
        }
        map.clear();
    }

    /**
     * stopAnswer picks stop ads over bonus ads; ads without a video name are dropped, and the
     * order is shuffled.
     */
    public static String[] getEventAdNames(Event event, String genreId, boolean stopAnswer) {
        List<VideoAd> videoAds = stopAnswer ? getStopVideoAds(event, genreId) : getBonusVideoAds(event, genreId);
        List<String> result = new ArrayList<>();
        for (VideoAd videoAd : videoAds) {
            if (!TextUtils.isEmpty(videoAd.getVideoName())) {
                result.add(videoAd.getVideoName());
            }
        }
        return result.toArray(new String[0]);
    }

    public static List<VideoAd> getStopVideoAds(Event event, String genreId) {
        List<VideoAd> list = new ArrayList<>();
        Region region = Settings.getFilterRegion();
        // Event-linked stop ads come first; event must be non-null because the next step
        // dereferences it.
        List<VideoAd> videoAds = VideoAdManager.getFilteredVideoAds(VideoAd.TYPE_STOP, event, null, null, null);
        if (!CommonUtil.isEmpty(videoAds)) {
            list.addAll(videoAds);
        }
        // When enabled, adds genre ads if a genre id is given, otherwise ads for the event's
        // venue, both limited to the current filter region.
        if (event.stopAdUseGenreAds()) {
            if (!TextUtils.isEmpty(genreId)) {
                videoAds = VideoAdManager.getFilteredVideoAds(VideoAd.TYPE_STOP, null, Collections.singletonList(genreId), null, Collections.singletonList(region));
            }
            else {
                videoAds = VideoAdManager.getFilteredVideoAds(VideoAd.TYPE_STOP, null, null, event.getVenueId(), Collections.singletonList(region));
            }

            if (!CommonUtil.isEmpty(videoAds)) {
                list.addAll(videoAds);
            }
        }
        // Random order on every call.
        Collections.shuffle(list);
        return list;
    }

    public static List<VideoAd> getBonusVideoAds(Event event, String genreId) {
        List<VideoAd> list = new ArrayList<>();
        Region region = Settings.getFilterRegion();
        // Same two-stage gathering as getStopVideoAds, driven by the event's bonus flag instead.
        List<VideoAd> videoAds = VideoAdManager.getFilteredVideoAds(VideoAd.TYPE_BONUS, event, null, null, null);
        if (!CommonUtil.isEmpty(videoAds)) {
            list.addAll(videoAds);
        }
        if (event.bonusAdUseGenreAds()) {
            if (!TextUtils.isEmpty(genreId)) {
                videoAds = VideoAdManager.getFilteredVideoAds(VideoAd.TYPE_BONUS, null, Collections.singletonList(genreId), null, Collections.singletonList(region));
            }
            else {
                videoAds = VideoAdManager.getFilteredVideoAds(VideoAd.TYPE_BONUS, null, null, event.getVenueId(), Collections.singletonList(region));
            }
            if (!CommonUtil.isEmpty(videoAds)) {
                list.addAll(videoAds);
            }
        }

        // fill from genres information
        if (list.isEmpty() && event.bonusAdFillFromGenres()) {
            List<Event> events = PromotionManager.getFilteredEventsByGenres(event.getGenreIds(), null);
            if (!CommonUtil.isEmpty(events)) {
                for (Event e : events) {
                    VideoAd videoAd = VideoAd.fromEvent(e, VideoAd.TYPE_BONUS);
                    if (videoAd != null) {
                        list.add(videoAd);
                    }
                }
            }
        }

        // Second fallback, tried only if the genre fill also produced nothing: events matched by
        // the event's bonus labels.
        if (list.isEmpty() && !CommonUtil.isEmpty(event.getBonusAdFillFromLabels())) {
            List<Event> events = PromotionManager.getFilteredEventsByGenres(null, event.getBonusAdFillFromLabels());
            if (!CommonUtil.isEmpty(events)) {
                for (Event e : events) {
                    VideoAd videoAd = VideoAd.fromEvent(e, VideoAd.TYPE_BONUS);
                    if (videoAd != null) {
                        list.add(videoAd);
                    }
                }
            }
        }

        Collections.shuffle(list);
        return list;
    }
}
