/*
 * Holds one event quiz both as a row of the local ORMLite table eventQuizData and as a value read
 * from a Parse object. fromParseObject copies each Parse key into its field, and
 * fromParseObjectList maps a whole query result in order. The getters and setters expose every
 * column to callers.
 */
package com.nortedor.model.event;

import com.nortedor.util.CommonUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "eventQuizData")
public class EventQuizData {

    public static final String ID = "parseId";
    public static final String TITLE = "title";
    public static final String IMAGE_NAME = "imageName";
    public static final String FEATURED_IMAGE_NAME = "featuredImageName";
    public static final String EVENT_DATE = "eventDate";
    public static final String LOCATION = "location";
    public static final String PRIZE = "prize";
    public static final String AVAILABLE_FROM = "availableFrom";
    public static final String AVAILABLE_UNTIL = "availableUntil";
    public static final String IS_LIVE = "isLive";
    public static final String IS_FEATURED = "isFeatured";
    public static final String TICKET_URL = "ticketUrl";

    /**
     * Primary key of the table, holding the Parse objectId, so each Parse event has at most one
     * row.
     */
    @DatabaseField(columnName = ID, id = true)
    private String mParseId;

    @DatabaseField(columnName = TITLE)
    private String mTitle;

    @DatabaseField(columnName = IMAGE_NAME)
    private String mImageName;

    @DatabaseField(columnName = FEATURED_IMAGE_NAME)
    private String mFeaturedImageName;

    /**
     * The event date is kept as the raw Parse string, unlike the availability window, which is
     * stored in Date columns.
     */
    @DatabaseField(columnName = EVENT_DATE)
    private String mEventDate;

    @DatabaseField(columnName = LOCATION)
    private String mLocation;

    @DatabaseField(columnName = PRIZE)
    private String mPrize;

    /**
     * Both availability bounds can be null when the Parse object lacks the key, so readers of
     * these columns must handle a missing start or end.
     */
    @DatabaseField(columnName = AVAILABLE_FROM)
    private Date mAvailableFrom;

    @DatabaseField(columnName = AVAILABLE_UNTIL)
    private Date mAvailableUntil;

    @DatabaseField(columnName = IS_LIVE)
    private boolean mIsLive;

    @DatabaseField(columnName = IS_FEATURED)
    private boolean mIsFeatured;

    @DatabaseField(columnName = TICKET_URL)
    private String mTicketUrl;

    /**
     * Keys missing from the object leave string and date fields null and the two flags false, as
     * ParseObject returns for absent keys.
     */
    public static EventQuizData fromParseObject(ParseObject parseObject) {
        EventQuizData eventQuizData = new EventQuizData();

        eventQuizData.mParseId = parseObject.getObjectId();
        eventQuizData.mTitle = parseObject.getString("title");
        eventQuizData.mImageName = parseObject.getString("imageName");
        eventQuizData.mFeaturedImageName = parseObject.getString("featuredImageName");
        eventQuizData.mEventDate = parseObject.getString("eventDate");
        eventQuizData.mLocation = parseObject.getString("location");
        eventQuizData.mPrize = parseObject.getString("prize");
        eventQuizData.mAvailableFrom = parseObject.getDate("availableFrom");
        eventQuizData.mAvailableUntil = parseObject.getDate("availableUntil");
        eventQuizData.mIsLive = parseObject.getBoolean("isLive");
        eventQuizData.mIsFeatured = parseObject.getBoolean("isFeatured");
        eventQuizData.mTicketUrl = parseObject.getString("ticketURL");

        return eventQuizData;
    }

    /**
     * Returns an empty list rather than null when CommonUtil.isEmpty reports the input empty;
     * otherwise one entry per object, in input order.
     */
    public static List<EventQuizData> fromParseObjectList(List<ParseObject> parseObjectList) {
        List<EventQuizData> eventQuizDataList = new ArrayList<>();
        if (!CommonUtil.isEmpty(parseObjectList)) {
            for (ParseObject parseObject : parseObjectList) {
                eventQuizDataList.add(EventQuizData.fromParseObject(parseObject));
            }
        }

        return eventQuizDataList;
    }

    public String getParseId() {
        return mParseId;
    }

    public void setParseId(String parseId) {
        this.mParseId = parseId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getImageName() {
        return mImageName;
    }

    public void setImageName(String imageName) {
        this.mImageName = imageName;
    }

    public String getFeaturedImageName() {
        return mFeaturedImageName;
    }

    public void setFeaturedImageName(String featuredImageName) {
        this.mFeaturedImageName = featuredImageName;
    }

    public String getEventDate() {
        return mEventDate;
    }

    public void setEventDate(String eventDate) {
        this.mEventDate = eventDate;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public String getPrize() {
        return mPrize;
    }

    public void setPrize(String prize) {
        this.mPrize = prize;
    }

    public Date getAvailableFrom() {
        return mAvailableFrom;
    }

    public void setAvailableFrom(Date availableFrom) {
        this.mAvailableFrom = availableFrom;
    }

    public Date getAvailableUntil() {
        return mAvailableUntil;
    }

    public void setAvailableUntil(Date availableUntil) {
        this.mAvailableUntil = availableUntil;
    }

    public boolean isLive() {
        return mIsLive;
    }

    public void setLive(boolean live) {
        this.mIsLive = live;
    }

    public boolean isFeatured() {
        return mIsFeatured;
    }

    public void setFeatured(boolean featured) {
        this.mIsFeatured = featured;
    }

    public String getTicketUrl() {
        return mTicketUrl;
    }

    public void setTicketUrl(String ticketUrl) {
        this.mTicketUrl = ticketUrl;
    }

}
