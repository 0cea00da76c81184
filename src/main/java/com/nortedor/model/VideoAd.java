/*
 * Models a video ad that is kept in the ORMLite table "videoAd" and is built in one of two ways.
 * The first reads a Parse object and the second makes an ad from an upcoming Event.
 * fromParseObject copies the plain fields and looks up genre and venue ids in the locally stored
 * Genre and Venue lists. It also turns start and end times, which may arrive as a Date or as a
 * count of seconds, into Dates. fromEvent makes an ad whose start and end lie one hour either side
 * of the moment it is called. The Region and Event links are not database columns and must be set
 * through their setters after loading.
 */
package com.nortedor.model;

import android.text.TextUtils;

import com.nortedor.api.ImageManager;
import com.nortedor.db.ArrayPersister;
import com.nortedor.db.DatabaseHelper;
import com.nortedor.model.event.Event;
import com.nortedor.model.event.Region;
import com.nortedor.model.event.Venue;
import com.nortedor.util.CommonUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@DatabaseTable(tableName = "videoAd")
public class VideoAd implements Serializable, Featured {

    /** The Constant ID. */
    public static final String ID = "parseId";

    public static final String IMAGE_NAME = "imageName";
    public static final String GENRES = "genres";
    public static final String GENRE_IDS = "genreIds";
    public static final String VENUE_IDS = "venueIds";
    public static final String IS_LIVE = "isLive";
    public static final String BETA_ONLY = "betaOnly";
    public static final String VIDEO_NAME = "videoName";
    public static final String REGION_ID = "regionId";
    public static final String EVENT_ID = "eventId";
    public static final String LAT = "lat";
    public static final String LNG = "lng";
    public static final String RADIUS = "radius";
    public static final String STARTS_AT = "startsAt";
    public static final String ENDS_AT = "endsAt";

    public static final String AD_TYPE = "adType";
    public static final String TARGET_URL = "targetUrl";
    public static final String TARGET_BUTTON_TEXT = "targetButtonText";

    /**
     * Values for mAdType: fromParseObject stores the raw "adType" int unchecked, and fromEvent
     * stores whatever adType the caller passes.
     */
    public static final int TYPE_FEATURED = 0;
    public static final int TYPE_BONUS = 1;
    public static final int TYPE_STOP = 2;


    /**
     * Primary key: the Parse object id for ads read from Parse, or "GEN_EV_" followed by the
     * event's id for ads made by fromEvent.
     */
    @DatabaseField(columnName = ID, id = true)
    private String mParseId;

    @DatabaseField(columnName = EVENT_ID)
    private String mEventId;

    @DatabaseField(columnName = IMAGE_NAME)
    private String mImageName;
    /**
     * mGenres and mGenreIds are parallel arrays: slot i of each describes the same genre, and
     * getGenreId depends on that pairing.
     */
    @DatabaseField(columnName = GENRES, persisterClass = ArrayPersister.class)
    private String[] mGenres;
    @DatabaseField(columnName = GENRE_IDS, persisterClass = ArrayPersister.class)
    private String[] mGenreIds;

    @DatabaseField(columnName = VENUE_IDS, persisterClass = ArrayPersister.class)
    private String[] mVenueIds;

    @DatabaseField(columnName = IS_LIVE)
    private boolean mIsLive;
    @DatabaseField(columnName = BETA_ONLY)
    private boolean mBetaOnly;
    @DatabaseField(columnName = VIDEO_NAME)
    private String mVideoName;

    @DatabaseField(columnName = AD_TYPE)
    private int mAdType;

    @DatabaseField(columnName = REGION_ID)
    private String mRegionId;
    @DatabaseField(columnName = LAT)
    private double mLat;
    @DatabaseField(columnName = LNG)
    private double mLng;
    @DatabaseField(columnName = RADIUS)
    private double mRadius;

    /**
     * Dates are stored as serialized objects rather than as date columns.
     */
    @DatabaseField(columnName = STARTS_AT, dataType = DataType.SERIALIZABLE)
    private Date mStartsAt;
    @DatabaseField(columnName = ENDS_AT, dataType = DataType.SERIALIZABLE)
    private Date mEndsAt;

    @DatabaseField(columnName = TARGET_URL)
    private String mTargetUrl;

    @DatabaseField(columnName = TARGET_BUTTON_TEXT)
    private String mTargetButtonText;


    /**
     * Not annotated, so ORMLite never persists this or mEvent; both are null after a database load
     * until a setter fills them.
     */
    private Region mRegion;

    private Event mEvent;


    public static VideoAd fromParseObject(ParseObject parseObj) {
        VideoAd videoAd = new VideoAd();
        videoAd.mParseId = parseObj.getObjectId();
        videoAd.mEventId = parseObj.getString(EVENT_ID);
        videoAd.mAdType = parseObj.getInt(AD_TYPE);
        videoAd.mImageName = parseObj.getString(IMAGE_NAME);
        videoAd.mIsLive = parseObj.getBoolean(IS_LIVE);
        videoAd.mBetaOnly = parseObj.getBoolean(BETA_ONLY);
        videoAd.mVideoName = parseObj.getString(VIDEO_NAME);

        // The Parse keys "latitude", "longitude" and "targetURL" differ from the column names LAT,
        // LNG and TARGET_URL.
        videoAd.mLat = parseObj.getDouble("latitude");
        videoAd.mLng = parseObj.getDouble("longitude");
        videoAd.mRadius = parseObj.getDouble(RADIUS);
        videoAd.mTargetUrl = parseObj.getString("targetURL");
        videoAd.mTargetButtonText = parseObj.getString(TARGET_BUTTON_TEXT);

        ParseObject regionObj = parseObj.getParseObject("region");
        // A missing region pointer leaves mRegionId null.
        videoAd.mRegionId = regionObj == null ? null : regionObj.getObjectId();

        List<String> genreParseIds;
        genreParseIds = parseObj.getList(GENRE_IDS);
        // Each id from Parse is matched against every stored genre, and the result keeps the same
        // index order. Ids with no match leave null slots; for example, ids [a, x] where only a is
        // stored give mGenres [titleA, null]. If getGenres() returns null, both arrays keep their
        // full size but stay all null.
        if (!CommonUtil.isEmpty(genreParseIds)) {
            videoAd.mGenres = new String[genreParseIds.size()];
            videoAd.mGenreIds = new String[genreParseIds.size()];
            List<com.nortedor.model.Genre> allGenres;
            allGenres = DatabaseHelper.getInstance().getGenres();
            DatabaseHelper.closeLast();
            if (allGenres != null) {
                for (int genreIndex = 0; genreIndex < genreParseIds.size(); genreIndex++) {
                    // The inner loop has no break, so if stored genres repeat a parse id, the last
                    // match wins.
                    for (com.nortedor.model.Genre genre : allGenres) {
                        if (genre.getParseId().equals(genreParseIds.get(genreIndex))) {
                            videoAd.mGenres[genreIndex] = genre.getTitle();
                            videoAd.mGenreIds[genreIndex] = genre.getParseId();
                        }
                    }

                }
            }
        } else {
            // A missing or empty list gives empty arrays, not null, so callers can loop over them
            // without a check.
            videoAd.mGenreIds = new String[0];
            videoAd.mGenres = new String[0];
        }
        List<String> venueParseIds;
        venueParseIds = parseObj.getList(VENUE_IDS);

        // Only ids are copied, so mVenueIds equals the input ids, except that ids not found among
        // stored venues become null.
        if (!CommonUtil.isEmpty(venueParseIds)) {
            videoAd.mVenueIds = new String[venueParseIds.size()];
            List<Venue> allvenues;
            allvenues = DatabaseHelper.getInstance().getVenues();
            DatabaseHelper.closeLast();
            if (allvenues != null) {
                for (int venueIndex = 0; venueIndex < venueParseIds.size(); venueIndex++) {
                    for (Venue venue : allvenues) {
                        if (venue.getParseId().equals(venueParseIds.get(venueIndex))) {
                            videoAd.mVenueIds[venueIndex] = venue.getParseId();

                        }
                    }

                }
            }
        } else {
            videoAd.mVenueIds = new String[0];
        }

        // The start time may arrive as a Date or as seconds, and seconds are scaled to
        // milliseconds; 1,500 becomes 1,500,000 ms. When the field is missing, getLong yields 0
        // and the start becomes the epoch.
        Date date = parseObj.getDate(STARTS_AT);
        if (date != null) {
            videoAd.mStartsAt = date;
        } else {
            videoAd.mStartsAt = new Date(parseObj.getLong(STARTS_AT) * 1000L);
        }

        date = parseObj.getDate(ENDS_AT);
        if (date != null) {
            videoAd.mEndsAt = date;
        } else {
            long endsAt = parseObj.getLong(ENDS_AT) * 1000L;
            // A missing or zero end time means the ad has no end, instead of the epoch, so the ad
            // does not end before it starts.
            if (endsAt == 0) {
                endsAt = Long.MAX_VALUE;
            }
            videoAd.mEndsAt = new Date(endsAt);
        }
        // Cache expiry for this ad's media is tied to the object's server update time.
        // getUpdatedAt() must not be null here.
        ImageManager.getCacheExpiration().setForVideoAd(videoAd, parseObj.getUpdatedAt().getTime());

        return videoAd;
    }

    /**
     * A null or empty input gives an empty list.
     */
    public static List<VideoAd> fromParseObjectList(List<ParseObject> objList) {
        ArrayList<VideoAd> ads = new ArrayList<>();
        if (!CommonUtil.isEmpty(objList)) {
            for (ParseObject parseObject : objList) {
                ads.add(fromParseObject(parseObject));
            }
        }
        return ads;
    }

    /**
     * Returns null when the event is null, has no date, has a date already in the past, or has no
     * featured video name, so callers must check for null.
     */
    public static VideoAd fromEvent(Event event, int adType) {
        if (event == null || event.getEventDate() == null) {
            return null;
        }
        if (event.getEventDate().getTime() < System.currentTimeMillis()) {
            return null;
        }
        if (TextUtils.isEmpty(event.getFeaturedVideoName())) {
            return null;
        }

        VideoAd videoAd = new VideoAd();
        videoAd.mParseId = "GEN_EV_" + event.getParseId();
        videoAd.mAdType = adType;
        videoAd.mEventId = event.getParseId();
        videoAd.mEvent = event;

        videoAd.mImageName = event.getFeaturedImageName();
        videoAd.mVideoName = event.getFeaturedVideoName();
        videoAd.mIsLive = event.isLive();
        videoAd.mBetaOnly = event.isBetaOnly();

        // The window runs from one hour before to one hour after the moment of creation. An ad
        // made now therefore counts as running for about the next hour.
        videoAd.mStartsAt = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1));
        videoAd.mEndsAt = new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));

        return videoAd;
    }

    @Override
    public String getParseId() {
        return mParseId;
    }

    @Override
    public String getImageName() {
        return mImageName;
    }

    @Override
    public String[] getGenreIds() {
        return mGenreIds;
    }

    @Override
    public String[] getGenres() {
        return mGenres;
    }

    /**
     * Finds the genre whose title matches name, ignoring case, and returns the id at the same
     * index; the last match wins. It returns "" when nothing matches. Any exception, such as a
     * null name, null arrays or mGenreIds shorter than mGenres, is swallowed and also gives "".
     */
    @Override
    public String getGenreId(String name) {
        String genreId = "";

        try {
            for (int i = 0; i < mGenres.length; i++) {
                if (name.equalsIgnoreCase(mGenres[i])) {
                    genreId = mGenreIds[i];
                }
            }
        } catch (Exception ignored) {
            //ignore nothing we can do about it
        }

        return genreId;
    }

    public String[] getVenueIds() {
        return mVenueIds;
    }

    @Override
    public boolean isLive() {
        return mIsLive;
    }

    @Override
    public boolean isBetaOnly() { return mBetaOnly; }

    /**
     * True only for a non-null, non-empty video name.
     */
    @Override
    public boolean hasVideo() {
        return !TextUtils.isEmpty(mVideoName);
    }

    @Override
    public String getVideoName() {
        return mVideoName;
    }

    public String getRegionId() {
        return mRegionId;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRegion(Region region) {
        mRegion = region;
    }

    public Region getRegion() {
        return mRegion;
    }

    public Event getEvent() {
        return mEvent;
    }

    public void setEvent(Event event) {
        this.mEvent = event;
    }

    public String getEventId() {
        return mEventId;
    }

    public int getAdType() {
        return mAdType;
    }

    public Date getStartsAt() {
        return mStartsAt;
    }

    public Date getEndsAt() {
        return mEndsAt;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }

    public String getTargetButtonText() {
        return mTargetButtonText;
    }
}
