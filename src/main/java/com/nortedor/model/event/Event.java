/*
 * Models an event, mapping a Parse object into fields that ORMLite persists in the event table and
 * exposing them through the Featured interface. fromParseObject resolves genre ids to titles
 * against the genres cached by DatabaseHelper, so that cache should be filled before events are
 * converted. Venue and region arrive only as ids, and the Venue and Region objects must be
 * attached later with setVenue and setRegion. The time zone, coordinates, location text and every
 * date string change depending on whether a venue is attached. Equality and hashing use the Parse
 * id alone.
 */
package com.nortedor.model.event;

import android.location.Location;
import android.text.TextUtils;

import com.nortedor.api.VideoAdManager;
import com.nortedor.db.ArrayPersister;
import com.nortedor.db.DatabaseHelper;
import com.nortedor.model.Featured;
import com.nortedor.model.Genre;
import com.nortedor.model.VideoAd;
import com.nortedor.util.CommonUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@DatabaseTable(tableName = "event")
public class Event implements Serializable, Featured {

    public static final String ID = "parseId";
    public static final String TITLE = "title";
    public static final String IS_LIVE = "isLive";
    public static final String IS_APPROVED = "isApproved";
    public static final String IS_FEATURED = "isFeatured";
    public static final String BETA_ONLY = "betaOnly";
    public static final String TICKET_URL = "ticketUrl";
    public static final String EVENT_DATE = "eventDate";
    public static final String IMAGE_NAME = "imageName";
    public static final String EVENT_DATE_END = "eventDateEnd";
    public static final String GENRE_IDS = "genre_ids";
    public static final String GENRES = "genres";
    public static final String FEATURED_IMAGE_NAME = "featuredImageName";
    public static final String REGION_ID = "regionId";
    public static final String VENUE_ID = "venueId";
    public static final String TIME_ZONE = "timeZone";
    public static final String BLOCKS_GAME_FOR_DAYS = "blocksGameForDays";
    public static final String BLOCKS_EVENT_ONLY = "blocksEventOnly";
    public static final String CALENDAR_LINK = "calendarLink";
    public static final String FEATURED_VIDEO_NAME = "featuredVideoName";
    public static final String FEATURED_VIDEO_HAS_TEXT = "featuredVideoHasText";
    public static final String TBA = "tba";
    public static final String BONUS_AD_USE_GENRE_ADS = "bonusAdUseGenreAds";
    public static final String BONUS_AD_FILL_FROM_GENRES = "bonusAdFillFromGenres";
    public static final String BONUS_AD_FILL_FROM_LABELS = "bonusAdFillFromLabels";
    public static final String STOP_AD_USE_GENRE_ADS = "stopAdUseGenreAds";
    public static final String LABELS = "labels";

    /**
     * Primary key of the event table, copied from the Parse object id.
     */
    @DatabaseField(columnName = ID, id = true)
    private String mParseId;
    @DatabaseField(columnName = TITLE)
    private String mTitle;
    @DatabaseField(columnName = IS_LIVE)
    private boolean mIsLive;
    @DatabaseField(columnName = IS_APPROVED)
    private boolean mIsApproved;
    @DatabaseField(columnName = IS_FEATURED)
    private boolean mIsFeatured;
    @DatabaseField(columnName = BETA_ONLY)
    private boolean mBetaOnly;
    @DatabaseField(columnName = TICKET_URL)
    private String mTicketUrl;
    /**
     * Both dates are stored as serialized Date values through DataType.SERIALIZABLE, not as a
     * native date column.
     */
    @DatabaseField(columnName = EVENT_DATE, dataType = DataType.SERIALIZABLE)
    private Date mEventDate;
    @DatabaseField(columnName = IMAGE_NAME)
    private String mImageName;
    @DatabaseField(columnName = EVENT_DATE_END, dataType = DataType.SERIALIZABLE)
    private Date mEventDateEnd;
    /**
     * Parallel arrays in which mGenres[i] is the title for mGenreIds[i]. Both are written through
     * ArrayPersister.
     */
    @DatabaseField(columnName = GENRE_IDS, persisterClass = ArrayPersister.class)
    private String[] mGenreIds;
    @DatabaseField(columnName = GENRES, persisterClass = ArrayPersister.class)
    private String[] mGenres;
    @DatabaseField(columnName = FEATURED_IMAGE_NAME)
    private String mFeaturedImageName;
    @DatabaseField(columnName = REGION_ID)
    private String mRegionId;
    @DatabaseField(columnName = VENUE_ID)
    private String mVenueId;
    @DatabaseField(columnName = TIME_ZONE)
    private String mTimeZone;
    @DatabaseField(columnName = BLOCKS_GAME_FOR_DAYS)
    private int mBlocksGameForDays;
    @DatabaseField(columnName = BLOCKS_EVENT_ONLY)
    private boolean mBlocksEventOnly;
    @DatabaseField(columnName = CALENDAR_LINK)
    private String mCalendarLink;
    @DatabaseField(columnName = FEATURED_VIDEO_NAME)
    private String mFeaturedVideoName;
    @DatabaseField(columnName = FEATURED_VIDEO_HAS_TEXT)
    private boolean mFeaturedVideoHasText;
    @DatabaseField(columnName = TBA)
    private boolean mIsTba;
    @DatabaseField(columnName = BONUS_AD_USE_GENRE_ADS)
    private boolean mBonusAdUseGenreAds;
    @DatabaseField(columnName = BONUS_AD_FILL_FROM_GENRES)
    private boolean mBonusAdFillFromGenres;
    @DatabaseField(columnName = BONUS_AD_FILL_FROM_LABELS, persisterClass = ArrayPersister.class)
    private String[] mBonusAdFillFromLabels;
    @DatabaseField(columnName = STOP_AD_USE_GENRE_ADS)
    private boolean mStopAdUseGenreAds;
    @DatabaseField(columnName = LABELS, persisterClass = ArrayPersister.class)
    private String[] mLabels;

    /**
     * Neither field is a database column, and both stay null until their setters run. While mVenue
     * is null, getTimeZone, getLocation and the venue coordinates fall back to defaults.
     */
    private Venue mVenue;
    private Region mRegion;

    public static Event fromParseObject(ParseObject parseObject) {
        Event event = new Event();
        event.mParseId = parseObject.getObjectId();
        event.mTitle = parseObject.getString(TITLE);
        event.mImageName = parseObject.getString(IMAGE_NAME);
        event.mFeaturedImageName = parseObject.getString(FEATURED_IMAGE_NAME);
        event.mEventDate = parseObject.getDate(EVENT_DATE);
        event.mIsApproved = parseObject.getBoolean(IS_APPROVED);
        event.mIsLive = parseObject.getBoolean(IS_LIVE);
        event.mIsFeatured = parseObject.getBoolean(IS_FEATURED);
        // The Parse key ticketURL differs in case from the ticketUrl column name.
        event.mTicketUrl = parseObject.getString("ticketURL");
        event.mBetaOnly = parseObject.getBoolean(BETA_ONLY);
        event.mEventDateEnd = parseObject.getDate(EVENT_DATE_END);
        event.mBlocksGameForDays = parseObject.getInt(BLOCKS_GAME_FOR_DAYS);
        event.mBlocksEventOnly = parseObject.getBoolean(BLOCKS_EVENT_ONLY);
        event.mCalendarLink = parseObject.getString(CALENDAR_LINK);
        event.mFeaturedVideoName = parseObject.getString(FEATURED_VIDEO_NAME);
        event.mFeaturedVideoHasText = parseObject.getBoolean(FEATURED_VIDEO_HAS_TEXT);
        // Read from the Parse key TBA, not from the lowercase tba used as the column name.
        event.mIsTba = parseObject.getBoolean("TBA");
        event.mBonusAdUseGenreAds = parseObject.getBoolean(BONUS_AD_USE_GENRE_ADS);
        event.mBonusAdFillFromGenres = parseObject.getBoolean(BONUS_AD_FILL_FROM_GENRES);
        event.mStopAdUseGenreAds = parseObject.getBoolean(STOP_AD_USE_GENRE_ADS);
        // Only the ids of the pointed-to objects are kept; a missing pointer leaves the id null.
        ParseObject p = parseObject.getParseObject("region");
        event.mRegionId = p == null ? null : p.getObjectId();
        p = parseObject.getParseObject("venue");
        event.mVenueId = p == null ? null : p.getObjectId();
        event.mTimeZone = parseObject.getString(TIME_ZONE);

        // A time zone of two characters or fewer, such as "PT", is replaced with
        // America/Los_Angeles; zone ids such as "America/New_York" are kept.
        if (event.mTimeZone != null && event.mTimeZone.length() <= 2) {
            event.mTimeZone = "America/Los_Angeles";
        }

        // Both arrays take the size of the Parse list, and a slot is filled only when a cached
        // Genre has that id. An id with no match, or a null cache, leaves null in both arrays at
        // that slot. If several cached genres share an id, the last one scanned wins.
        List<String> genreIds = parseObject.getList("genreIds");
        if (!CommonUtil.isEmpty(genreIds)) {
            event.mGenres = new String[genreIds.size()];
            event.mGenreIds = new String[genreIds.size()];

            // The whole cached genre list is read once per converted event, and closeLast is
            // called before the loop uses the returned list.
            List<Genre> cachedGenres = DatabaseHelper.getInstance().getGenres();
            DatabaseHelper.closeLast();

            if (cachedGenres != null) {
                for (int i = 0; i < genreIds.size(); i++) {
                    for (Genre g : cachedGenres) {
                        if (g.getParseId().equals(genreIds.get(i))) {
                            event.mGenres[i] = g.getTitle();
                            event.mGenreIds[i] = g.getParseId();
                        }
                    }
                }
            }
        } else {
            // With no genre ids, each array holds one empty-string entry instead of being null or
            // empty, so callers always get a non-empty array.
            event.mGenreIds = new String[1];
            event.mGenreIds[0] = "";
            event.mGenres = new String[1];
            event.mGenres[0] = "";
        }

        List<String> bonusAdFillFromLabelsList =
                parseObject.getList("bonusAdFillFromLabels");
        // Labels are copied in order. When the Parse list is missing or empty, this array stays
        // null, unlike the genre arrays.
        if (!CommonUtil.isEmpty(bonusAdFillFromLabelsList)) {
            event.mBonusAdFillFromLabels = new String[bonusAdFillFromLabelsList.size()];
            for (int i = 0; i < bonusAdFillFromLabelsList.size(); i++) {
                event.mBonusAdFillFromLabels[i] = bonusAdFillFromLabelsList.get(i);
            }
        }

        List<String> labelsList =
                parseObject.getList("labels");
        if (!CommonUtil.isEmpty(labelsList)) {
            event.mLabels = new String[labelsList.size()];
            for (int i = 0; i < labelsList.size(); i++) {
                event.mLabels[i] = labelsList.get(i);
            }
        }

        return event;
    }

    /**
     * Converts each Parse object in order, and each conversion reads the genre cache again. Input
     * that CommonUtil.isEmpty reports as empty gives a new empty list.
     */
    public static List<Event> fromParseObjectList(List<ParseObject> parseObjectList) {
        List<Event> eventList = new ArrayList<>();
        if (!CommonUtil.isEmpty(parseObjectList)) {
            for (ParseObject po : parseObjectList) {
                eventList.add(Event.fromParseObject(po));
            }
        }
        return eventList;
    }
    /**
     * Compares only mParseId through Objects.equals, so two events with null ids are equal.
     * hashCode hashes the same single field, which keeps the two methods consistent.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        Event event = (Event) other;
        return Objects.equals(mParseId, event.mParseId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mParseId);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String[] getGenres() {
        return mGenres;
    }

    @Override
    public String[] getGenreIds() {
        return mGenreIds;
    }

    /**
     * Scans every slot without stopping, so when several titles match case-insensitively the id of
     * the last one is returned. A null slot in mGenres simply does not match. Any exception, such
     * as from a null argument, null arrays or mGenreIds shorter than mGenres, is caught, and the
     * result stays empty or keeps the last id found before the exception.
     */
    @Override
    public String getGenreId(String genre) {
        String result = "";
        try {
            for (int i = 0; i < mGenres.length; i++) {
                if (genre.equalsIgnoreCase(mGenres[i])) {
                    result = mGenreIds[i];
                }
            }
        } catch (Exception e) {
            //Mute
        }

        return result;
    }

    @Override
    public String getVideoName() {
        return this.mFeaturedVideoName;
    }

    public void setImageName(String imageName) {
        mImageName = imageName;
    }

    @Override
    public String getImageName() {
        return mImageName;
    }

    public String getFeaturedImageName() {
        return mFeaturedImageName;
    }

    public void setFeaturedImageName(String featuredImageName) {
        mFeaturedImageName = featuredImageName;
    }

    /**
     * Formats the start date in the zone chosen by getTimeZone, so the output can change once a
     * venue with a different zone is attached.
     */
    public String getEventDateString(String format) {
        return CommonUtil.getDateFormat(format, getTimeZone()).format(mEventDate);
    }

    /**
     * The venue's zone is used whenever a venue is attached, even if mTimeZone is set. If the
     * chosen source yields null, the result falls back to America/Los_Angeles without consulting
     * the other source.
     */
    public String getTimeZone() {
        String result = mVenue == null ? mTimeZone : mVenue.getTimeZone();
        if (result == null) {
            result = "America/Los_Angeles";
        }
        return result;
    }

    public Date getEventDate() {
        return mEventDate;
    }

    /**
     * Returns an empty string, not null, when no venue is attached.
     */
    public String getLocation() {
        if (mVenue == null) {
            return "";
        } else {
            return mVenue.getTitle();
        }
    }

    @Override
    public boolean isLive() {
        return mIsLive;
    }

    public boolean isFeatured() {
        return mIsFeatured;
    }

    @Override
    public String getParseId() {
        return mParseId;
    }

    public String getTicketUrl() {
        return mTicketUrl;
    }

    @Override
    public boolean isBetaOnly() {
        return mBetaOnly;
    }

    @Override
    public boolean hasVideo() {
        // True only for a featured video name that TextUtils.isEmpty rejects as neither null nor
        // empty.
        return !TextUtils.isEmpty(mFeaturedVideoName);
    }

    /**
     * Returns 0 without a venue, as getVenueLng does, so distanceTo then measures to latitude 0,
     * longitude 0.
     */
    public double getVenueLat() {
        double result = 0;
        if (mVenue != null) {
            result = mVenue.getLat();
        }
        return result;
    }

    public double getVenueLng() {
        double result = 0;
        if (mVenue != null) {
            result = mVenue.getLng();
        }
        return result;
    }

    public String getRegionId() {
        return mRegionId;
    }

    public String getVenueId() {
        return mVenueId;
    }

    /**
     * Location.distanceTo gives metres from startLocation to the point CommonUtil.newLocation
     * builds from the venue coordinates. startLocation is dereferenced, so it must not be null.
     */
    public double distanceTo(Location startLocation) {
        return startLocation.distanceTo(
                CommonUtil.newLocation(getVenueLat(), getVenueLng()));
    }

    public void setVenue(Venue venue) {
        this.mVenue = venue;
    }

    public Venue getVenue() {
        return mVenue;
    }

    public void setRegion(Region region) {
        this.mRegion = region;
    }

    public Region getRegion() {
        return mRegion;
    }

    public Date getEventDateEnd() {
        return mEventDateEnd;
    }

    /**
     * Returns the full start date and time when there is no end date, or when start and end share
     * the same month and day. Otherwise the month-day parts are merged, followed by a comma, the
     * start year and weekday, a dash and the end weekday. For a start of a month name plus 5 and
     * an end in the same month plus 7, the repeated month is dropped, giving that month 5 - 7.
     * Different months keep both names.
     */
    public String getComplexDateString() {
        String result = getEventDateString("MMMM d, yyyy EEEE h:mm aa zzz");

        if (mEventDateEnd == null) {
            return result;
        }

        String startDateMonthDay = CommonUtil.getDateFormat("MMMM d", getTimeZone())
                .format(mEventDate);
        String endDateMonthDay = CommonUtil.getDateFormat("MMMM d", getTimeZone())
                .format(mEventDateEnd);

        if (!Objects.equals(startDateMonthDay, endDateMonthDay)) {
            if (startDateMonthDay != null && endDateMonthDay != null) {
                List<String> startDateMonthDayList =
                        new ArrayList<>(Arrays.asList(startDateMonthDay.split(" ")));
                List<String> endDateMonthDayList =
                        new ArrayList<>(Arrays.asList(endDateMonthDay.split(" ")));

                if (!startDateMonthDayList.isEmpty() && !endDateMonthDayList.isEmpty()) {
                    // Month names are compared case-insensitively; removing index 0 leaves only
                    // the end day to append after the dash.
                    if (startDateMonthDayList.get(0)
                            .equalsIgnoreCase(endDateMonthDayList.get(0))) {
                        endDateMonthDayList.remove(0);
                    }

                    startDateMonthDayList.add("-");
                    startDateMonthDayList.addAll(endDateMonthDayList);

                    result = CommonUtil.joinCollection(startDateMonthDayList, " ")
                            + ", "
                            + CommonUtil.getDateFormat("yyyy EEEE", getTimeZone())
                            .format(mEventDate)
                            + " - "
                            + CommonUtil.getDateFormat("EEEE", getTimeZone())
                            .format(mEventDateEnd);
                }
            }
        }

        return result;
    }

    /**
     * Applies the same month-day merge as getComplexDateString, but without the year, weekday or
     * equality check. An end on the start day therefore still yields a range, such as month 5 - 5.
     * Without an end date, only the start month and day are returned.
     */
    public String getShortDateString() {
        String result = getEventDateString("MMMM d");

        if (mEventDateEnd != null) {
            String endDateMonthDay = CommonUtil.getDateFormat("MMMM d", getTimeZone())
                    .format(mEventDateEnd);

            List<String> startDateMonthDayList =
                    new ArrayList<>(Arrays.asList(result.split(" ")));
            List<String> endDateMonthDayList =
                    new ArrayList<>(Arrays.asList(endDateMonthDay.split(" ")));

            if (!startDateMonthDayList.isEmpty() && !endDateMonthDayList.isEmpty()) {
                if (startDateMonthDayList.get(0)
                        .equalsIgnoreCase(endDateMonthDayList.get(0))) {
                    endDateMonthDayList.remove(0);
                }
                startDateMonthDayList.add("-");
                startDateMonthDayList.addAll(endDateMonthDayList);
                result = CommonUtil.joinCollection(startDateMonthDayList, " ");
            }
        }

        return result;
    }

    /**
     * Gives the two-digit day of month of the start in the event's zone; getStartMonthString gives
     * the abbreviated month name the same way.
     */
    public String getStartDayString() {
        return CommonUtil.getDateFormat("dd", getTimeZone()).format(mEventDate);
    }

    public String getStartMonthString() {
        return CommonUtil.getDateFormat("MMM", getTimeZone()).format(mEventDate);
    }

    /**
     * True as soon as any stop video ad for this event and genre has a non-empty video name.
     */
    public boolean hasStopVideo(String genreId) {
        boolean result = false;
        List<VideoAd> stopVideoAds = VideoAdManager.getStopVideoAds(this, genreId);
        for (VideoAd videoAd : stopVideoAds) {
            if (!TextUtils.isEmpty(videoAd.getVideoName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isBlockingEventOnly() {
        return mBlocksEventOnly;
    }

    public int getBlocksGameForDays() {
        return mBlocksGameForDays;
    }

    public String getCalendarLink() {
        return mCalendarLink;
    }

    public String getFeaturedVideoName() {
        return mFeaturedVideoName;
    }

    public boolean getFeaturedVideoHasText() {
        return mFeaturedVideoHasText;
    }

    public boolean isTba() {
        return mIsTba;
    }

    /**
     * These flags are copied once in fromParseObject, so a missing Parse field reads as false
     * here.
     */
    public boolean bonusAdUseGenreAds() {
        return mBonusAdUseGenreAds;
    }

    public boolean bonusAdFillFromGenres() {
        return mBonusAdFillFromGenres;
    }

    /**
     * Null when the Parse object had a missing or empty bonusAdFillFromLabels list; getLabels
     * behaves the same for labels.
     */
    public String[] getBonusAdFillFromLabels() {
        return mBonusAdFillFromLabels;
    }

    public boolean stopAdUseGenreAds() {
        return mStopAdUseGenreAds;
    }

    public String[] getLabels() {
        return mLabels;
    }

}
