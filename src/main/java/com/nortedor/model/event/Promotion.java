/*
 * Turns Parse promotion records into rows of the ORMLite "promotion" table, then answers questions
 * about the time windows against the device clock, such as whether the contest, early bird or
 * discount is open, and picks the localized label for each promotion type. fromParseObject copies
 * every column, reduces the nested region pointer to its id, and records a cache expiration from
 * the record's update time. The linked Event, Region and Discount are not columns and must be
 * attached through the setters after loading. The Featured delegates, getLocation, isTba and
 * getDateForNavbar all read mEvent, so setEvent has to come first. A set TBA flag makes most of
 * the window checks return false.
 */
package com.nortedor.model.event;

import android.text.TextUtils;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.api.ImageManager;
import com.nortedor.model.Featured;
import com.nortedor.util.CommonUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "promotion")
public class Promotion implements Serializable, Featured {

    /**
     * Type codes stored in mPromotionType; getPromotionString, getOpenPromotionString and the
     * early bird and on-site checks compare against these values.
     */
    public static final int TYPE_TICKET = 0;
    public static final int TYPE_OSP = 1;
    public static final int TYPE_RADIO = 2;
    public static final int TYPE_DISCOUNT = 3;
    public static final int TYPE_LAST_CALL = 4;
    public static final int TYPE_EARLY_BIRD = 5;
    /**
     * Most of these strings are both ORMLite column names and the Parse keys read in
     * fromParseObject; ID and REGION_ID are used only as columns, and the TBA column is filled
     * from the Parse key "TBA", not from this constant's value.
     */
    public static final String EVENT_ID = "eventId";
    public static final String TICKETS_PER_WINNER = "ticketsPerWinner";
    public static final String FEATURED_IMAGE_NAME = "featuredImageName";
    public static final String AVAILABLE_FROM = "availableFrom";
    public static final String AVAILABLE_UNTIL = "availableUntil";
    public static final String HAPPY_HOUR_STARTS = "happyHourStarts";
    public static final String WINNER_COUNT = "winnerCount";
    public static final String BLOCKS_GAME_FOR_DAYS = "blocksGameForDays";
    public static final String BLOCKS_EVENT_ONLY = "blocksEventOnly";
    public static final String REGION_ID = "regionId";
    public static final String TIME_ZONE = "timeZone";
    public static final String EARLY_BIRD_AVAILABLE_FROM = "earlyBirdAvailableFrom";

    public static final String TITLE = "title";
    public static final String VISIBLE_FROM = "visibleFrom";
    public static final String VISIBLE_UNTIL = "visibleUntil";
    public static final String BOOTH_LOCATION = "boothLocation";
    public static final String DISCOUNT_ID = "discountId";
    public static final String DISCOUNT_AVAILABLE_FROM = "discountAvailableFrom";
    public static final String DISCOUNT_AVAILABLE_UNTIL = "discountAvailableUntil";
    public static final String IMAGE_NAME = "imageName";
    public static final String PRIZE = "prize";
    public static final String IS_LIVE = "isLive";
    public static final String IS_FEATURED = "isFeatured";
    public static final String BETA_ONLY = "betaOnly";
    public static final String PROMOTION_TYPE = "promotionType";
    public static final String TEAM_UP_PROMOTION = "teamUpPromotion";
    public static final String TBA = "tba";
    public static final String ID = "parseId";

    // reference to api table rows
    @DatabaseField(columnName = ID, id = true)
    private String mParseId;

    @DatabaseField(columnName = TITLE)
    private String mTitle;

    // type of promotion
    @DatabaseField(columnName = PROMOTION_TYPE)
    private int mPromotionType;

    // when the promotion should be visible to users
    @DatabaseField(columnName = VISIBLE_FROM, dataType = DataType.SERIALIZABLE)
    private Date mVisibleFrom;

    // when the promotion should be visible to users
    @DatabaseField(columnName = VISIBLE_UNTIL, dataType = DataType.SERIALIZABLE)
    private Date mVisibleUntil;

    @DatabaseField(columnName = TICKETS_PER_WINNER)
    private int mTicketsPerWinner;

    @DatabaseField(columnName = BOOTH_LOCATION)
    private String mBoothLocation;

    @DatabaseField(columnName = DISCOUNT_ID)
    private String mDiscountId;

    /**
     * Not persisted, so it is null after a database load until setDiscount is called;
     * isDiscountAvailable returns false while it is null.
     */
    private Discount mDiscount;

    @DatabaseField(columnName = DISCOUNT_AVAILABLE_FROM, dataType = DataType.SERIALIZABLE)
    private Date mDiscountAvailableFrom;

    @DatabaseField(columnName = DISCOUNT_AVAILABLE_UNTIL, dataType = DataType.SERIALIZABLE)
    private Date mDiscountAvailableUntil;

    @DatabaseField(columnName = IMAGE_NAME)
    private String mImageName;

    @DatabaseField(columnName = FEATURED_IMAGE_NAME)
    private String mFeaturedImageName;

    @DatabaseField(columnName = PRIZE)
    private String mPrize;

    @DatabaseField(columnName = AVAILABLE_FROM, dataType = DataType.SERIALIZABLE)
    private Date mAvailableFrom;

    @DatabaseField(columnName = AVAILABLE_UNTIL, dataType = DataType.SERIALIZABLE)
    private Date mAvailableUntil;

    @DatabaseField(columnName = HAPPY_HOUR_STARTS)
    private int mHappyHourStarts;

    @DatabaseField(columnName = WINNER_COUNT)
    private int mWinnerCount;

    @DatabaseField(columnName = BLOCKS_GAME_FOR_DAYS)
    private int mBlocksGameForDays;

    @DatabaseField(columnName = BLOCKS_EVENT_ONLY)
    private boolean mBlocksEventOnly;

    @DatabaseField(columnName = EVENT_ID)
    private String mEventId;

    /**
     * Not persisted; it is only set through setEvent, and getGenreIds, getGenres, getGenreId,
     * getVideoName, hasVideo, getLocation, isTba and getDateForNavbar call it without a null
     * check.
     */
    private Event mEvent;

    @DatabaseField(columnName = TEAM_UP_PROMOTION)
    private boolean mTeamUpPromotion;

    @DatabaseField(columnName = IS_LIVE)
    private boolean mIsLive;

    @DatabaseField(columnName = IS_FEATURED)
    private boolean mIsFeatured;

    @DatabaseField(columnName = BETA_ONLY)
    private boolean mBetaOnly;

    /**
     * When true, isClosed, isContestOpen, isEarlyBirdOpen, isContestOpenTomorrow and canBePlayed
     * all return false, whatever the dates are.
     */
    @DatabaseField(columnName = TBA)
    private boolean mIsTba;

    @DatabaseField(columnName = REGION_ID)
    private String mRegionId;

    /**
     * Not persisted; only mRegionId is stored, and the object itself is attached through
     * setRegion.
     */
    private Region mRegion;

    @DatabaseField(columnName = TIME_ZONE)
    private String mTimeZone;

    /**
     * Unlike the other Date columns, this one has no SERIALIZABLE data type, so it is stored with
     * ORMLite's default Date mapping; only the early bird checks read it.
     */
    @DatabaseField(columnName = EARLY_BIRD_AVAILABLE_FROM)
    private Date mEarlyBirdAvailableFrom;

    /**
     * Copies each field straight from the Parse object without validating it; the related event,
     * region and discount objects are left null for the caller to attach.
     */
    public static Promotion fromParseObject(ParseObject parseObject) {

        final Promotion promotion = new Promotion();

        promotion.mParseId = parseObject.getObjectId();
        promotion.mTitle = parseObject.getString(TITLE);
        promotion.mPromotionType = parseObject.getInt(PROMOTION_TYPE);

        promotion.mVisibleFrom = parseObject.getDate(VISIBLE_FROM);
        promotion.mVisibleUntil = parseObject.getDate(VISIBLE_UNTIL);
        promotion.mTicketsPerWinner = parseObject.getInt(TICKETS_PER_WINNER);
        promotion.mBoothLocation = parseObject.getString(BOOTH_LOCATION);
        promotion.mDiscountId = parseObject.getString(DISCOUNT_ID);
        promotion.mDiscountAvailableFrom = parseObject.getDate(DISCOUNT_AVAILABLE_FROM);
        promotion.mDiscountAvailableUntil = parseObject.getDate(DISCOUNT_AVAILABLE_UNTIL);
        promotion.mImageName = parseObject.getString(IMAGE_NAME);
        promotion.mFeaturedImageName = parseObject.getString(FEATURED_IMAGE_NAME);
        promotion.mPrize = parseObject.getString(PRIZE);
        promotion.mAvailableFrom = parseObject.getDate(AVAILABLE_FROM);
        promotion.mAvailableUntil = parseObject.getDate(AVAILABLE_UNTIL);
        promotion.mIsLive = parseObject.getBoolean(IS_LIVE);
        promotion.mIsFeatured = parseObject.getBoolean(IS_FEATURED);
        promotion.mHappyHourStarts = parseObject.getInt(HAPPY_HOUR_STARTS);
        promotion.mBetaOnly = parseObject.getBoolean(BETA_ONLY);
        promotion.mWinnerCount = parseObject.getInt(WINNER_COUNT);
        promotion.mBlocksGameForDays = parseObject.getInt(BLOCKS_GAME_FOR_DAYS);
        promotion.mBlocksEventOnly = parseObject.getBoolean(BLOCKS_EVENT_ONLY);
        promotion.mEventId = parseObject.getString(EVENT_ID);
        promotion.mTimeZone = parseObject.getString(TIME_ZONE);
        promotion.mEarlyBirdAvailableFrom = parseObject.getDate(EARLY_BIRD_AVAILABLE_FROM);
        promotion.mTeamUpPromotion = parseObject.getBoolean(TEAM_UP_PROMOTION);
        // Reads the upper-case key "TBA", while the column name constant is "tba".
        promotion.mIsTba = parseObject.getBoolean("TBA");

        // Only the id of the region pointer is kept; a missing pointer leaves mRegionId null.
        final ParseObject region = parseObject.getParseObject("region");
        promotion.mRegionId = region == null ? null : region.getObjectId();

        // Records the cache expiration for this promotion's images, keyed by the server update
        // time in milliseconds, so the Parse object must carry an update time.
        ImageManager.getCacheExpiration().setForPromotion(promotion, parseObject.getUpdatedAt().getTime());

        return promotion;
    }

    /**
     * A null or empty input gives an empty list, never null; otherwise the input order is kept
     * one-to-one.
     */
    public static List<Promotion> fromParseObjectList(List<ParseObject> parseObjectList) {

        final List<Promotion> promotions = new ArrayList<>();

        if (!CommonUtil.isEmpty(parseObjectList)) {
            for (ParseObject parseObject : parseObjectList) {
                promotions.add(fromParseObject(parseObject));
            }
        }
        return promotions;
    }

    @Override
    public String getParseId() {
        return mParseId;
    }

    public String getRegionId() {
        return mRegionId;
    }

    public String getEventId() {
        return mEventId;
    }

    public int getType() {
        return mPromotionType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    @Override
    public boolean isLive() {
        return mIsLive;
    }

    public boolean isFeatured() {
        return mIsFeatured;
    }

    @Override
    public boolean isBetaOnly() {
        return mBetaOnly;
    }

    @Override
    public String getImageName() {
        return mImageName;
    }

    /**
     * Genre and video data come from the attached event, not from the promotion's own columns.
     */
    @Override
    public String[] getGenreIds() {
        return mEvent.getGenreIds();
    }

    @Override
    public String[] getGenres() {
        return mEvent.getGenres();
    }

    @Override
    public String getGenreId(final String genreId) {
        return mEvent.getGenreId(genreId);
    }

    @Override
    public String getVideoName() {
        return mEvent.getVideoName();
    }

    @Override
    public boolean hasVideo() {
        return mEvent.hasVideo();
    }

    public String getFeaturedImageName() {
        return mFeaturedImageName;
    }

    public Date getAvailableFrom() {
        return mAvailableFrom;
    }

    public Date getAvailableUntil() {
        return mAvailableUntil;
    }

    public Date getVisibleFrom() {
        return mVisibleFrom;
    }

    public Date getVisibleUntil() {
        return mVisibleUntil;
    }

    public int getHappyHourStarts() {
        return mHappyHourStarts;
    }

    public int getWinnerCount() {
        return mWinnerCount;
    }

    public int getTicketsPerWinner() {
        return mTicketsPerWinner;
    }

    public String getPrize() {
        return mPrize;
    }

    public String getBoothLocation() {
        return mBoothLocation;
    }

    public int getBlocksGameForDays() {
        return mBlocksGameForDays;
    }

    public boolean isBlocksEventOnly() {
        return mBlocksEventOnly;
    }

    public String getDiscountId() {
        return mDiscountId;
    }

    public Date getDiscountAvailableFrom() {
        return mDiscountAvailableFrom;
    }

    public Date getDiscountAvailableUntil() {
        return mDiscountAvailableUntil;
    }

    /**
     * A null start counts as already open. Otherwise the result is true only while the start is
     * strictly after now.
     */
    public boolean isContestOpeningInTheFuture() {

        return ((mAvailableFrom != null) && mAvailableFrom.compareTo(new Date()) > 0);
    }

    /**
     * A null end means the promotion never closes, and an end equal to now does not count as
     * closed yet.
     */
    public boolean isClosed() {
        if (mIsTba)
            return false;
        return ((mAvailableUntil != null) && mAvailableUntil.compareTo(new Date()) < 0);
    }

    /**
     * For example, a start of yesterday and an end of tomorrow gives true, and so do null start
     * and end. A start one hour from now gives false until that time passes.
     */
    public boolean isContestOpen() {
        if (mIsTba)
            return false;
        return !isContestOpeningInTheFuture() && !isClosed();
    }

    /**
     * True only when the early bird start has passed and the main contest has not opened yet. For
     * example, an early bird start an hour ago with a main start in two days gives true, and the
     * result turns false once the main start is reached.
     */
    public boolean isEarlyBirdOpen() {
        if (mIsTba)
            return false;
        if (mPromotionType == TYPE_EARLY_BIRD)
            return ((mEarlyBirdAvailableFrom != null) && mEarlyBirdAvailableFrom.compareTo(new Date()) <= 0) && isContestOpeningInTheFuture();
        else
            return false;
    }

    /**
     * Unlike the other checks, this one ignores the TBA flag.
     */
    public boolean isEarlyBirdOpeningInTheFuture() {
        if (mPromotionType == TYPE_EARLY_BIRD)
            return ((mEarlyBirdAvailableFrom != null) && mEarlyBirdAvailableFrom.compareTo(new Date()) > 0);
        else
            return false;
    }

    /**
     * Here "tomorrow" is the same time of day, one calendar day ahead, not a whole day. For
     * example, at Monday 10:00 the reference is Tuesday 10:00, so a start of Tuesday 12:00 gives
     * false. Null bounds are open-ended.
     */
    public boolean isContestOpenTomorrow() {
        if (mIsTba)
            return false;
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        final Date tomorrow = calendar.getTime();

        return ((mAvailableFrom == null) || (mAvailableFrom.compareTo(tomorrow) <= 0))
                && ((mAvailableUntil == null) || (mAvailableUntil.compareTo(tomorrow) >= 0));
    }

    /**
     * Needs an attached Discount, a non-empty discount id and now inside the inclusive bounds,
     * where a null bound is open-ended. Each bound is compared with its own fresh Date.
     */
    public boolean isDiscountAvailable() {
        return mDiscount != null && !TextUtils.isEmpty(mDiscountId) &&
                ((mDiscountAvailableFrom == null) || (mDiscountAvailableFrom.compareTo(new Date()) <= 0))
                && ((mDiscountAvailableUntil == null) || (mDiscountAvailableUntil.compareTo(new Date()) >= 0));
    }

    /**
     * Playable in the main contest window or, for early bird promotions, in the early bird window
     * before the main contest opens.
     */
    public boolean canBePlayed() {
        if (mIsTba)
            return false;
        return isContestOpen() || ((mPromotionType == TYPE_EARLY_BIRD) && isEarlyBirdOpen());
    }

    public void setPrize(final String prize) {
        mPrize = prize;
    }

    public Region getRegion() {
        return mRegion;
    }

    public Event getEvent() {
        return mEvent;
    }

    public Discount getDiscount() {
        return mDiscount;
    }

    public void setRegion(final Region region) {
        mRegion = region;
    }

    public void setEvent(Event event) {
        mEvent = event;
    }

    public void setDiscount(Discount discount) {
        mDiscount = discount;
    }

    /**
     * Maps the type to a string resource and returns null when none applies. An early bird
     * promotion before the main contest opens gets a label only if it is a team-up, and any
     * unlisted type code also gives null.
     */
    public String getPromotionString() {
        int res = 0;
        switch (mPromotionType) {
            case TYPE_TICKET:
                res = R.string.promotion_ticket;
                break;
            case TYPE_OSP:
                res = R.string.promotion_on_site;
                break;
            case TYPE_RADIO:
                res = R.string.promotion_radio;
                break;
            case TYPE_DISCOUNT:
                res = R.string.promotion_discount;
                break;
            case TYPE_LAST_CALL:
                res = R.string.promotion_last_call;
                break;
            case TYPE_EARLY_BIRD:
                if (isContestOpeningInTheFuture()) {
                    if (mTeamUpPromotion)
                        res = R.string.promotion_team_up;
                } else {
                    // once the main contest has opened, an early bird promotion shows as last call
                    res = R.string.promotion_last_call;
                }
                break;
        }
        // Zero is the "no label" marker because no resource is chosen for those cases.
        return res == 0 ? null : BlinkApplication.get().getString(res);
    }

    /**
     * Same mapping as getPromotionString but with the open-state labels; here early bird always
     * has a label, and unknown type codes give null.
     */
    public String getOpenPromotionString() {
        int res = 0;
        switch (mPromotionType) {
            case TYPE_TICKET:
                res = R.string.promotion_ticket_open;
                break;
            case TYPE_OSP:
                res = R.string.promotion_on_site_open;
                break;
            case TYPE_RADIO:
                res = R.string.promotion_radio_open;
                break;
            case TYPE_DISCOUNT:
                res = R.string.promotion_discount_open;
                break;
            case TYPE_LAST_CALL:
                res = R.string.promotion_last_call_open;
                break;
            case TYPE_EARLY_BIRD:
                res = R.string.promotion_early_bird_open;
                break;
        }
        return res == 0 ? null : BlinkApplication.get().getString(res);
    }

    /**
     * Gives the event venue's title, or null when the event has no venue; the event must be
     * attached first.
     */
    public String getLocation() {
        return mEvent.getVenue() != null ? mEvent.getVenue().getTitle() : null;
    }

    /**
     * An on-site promotion is live only while its main contest window is open; the early bird
     * window does not count.
     */
    public boolean isOnSitePromotionLive() {
        return (mPromotionType == TYPE_OSP) && isContestOpen();
    }

    public boolean isOnSitePromotion() {
        return (mPromotionType == TYPE_OSP);
    }

    public boolean isTeamUpPromotion() {
        return mTeamUpPromotion;
    }

    /**
     * TBA if either the promotion's own flag or the attached event's flag is set.
     */
    public boolean isTba() {
        return mIsTba || mEvent.isTba();
    }

    /**
     * A TBA promotion shows the TBA text. Otherwise an event with an end date uses its combined
     * date string, and one without uses the start date in the given pattern, for example "March 5,
     * 2024 Tuesday 8:00 PM PST".
     */
    public String getDateForNavbar() {
        if (isTba())
            return CommonUtil.getString(R.string.home_new_date_tba);
        else
            return mEvent.getEventDateEnd() != null ? mEvent.getComplexDateString()
                    : mEvent.getEventDateString("MMMM d, yyyy EEEE h:mm aa zzz");
    }
}
