/*
 * Holds one discount record, built from a Parse object and stored as a row of the discount table
 * through ORMLite annotations. The owning event is referenced by mEventId, and an Event object can
 * be attached through setEvent, but that object is not a database column.
 */
package com.nortedor.model.event;

import com.nortedor.util.CommonUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "discount")
public class Discount implements Serializable {

    /**
     * Column names of the discount table, several of which also serve as Parse keys in
     * fromParseObject. The URL, however, is read under discountURL, which differs in case from the
     * discountUrl column name, so the two are not interchangeable.
     */
    public static final String ID = "parseId";
    public static final String EVENT_ID = "eventId";
    public static final String IS_LIVE = "isLive";
    public static final String BETA_ONLY = "betaOnly";
    public static final String DISCOUNT_URL = "discountUrl";
    public static final String DISCOUNT_SCORE = "discountScore";
    public static final String DISCOUNT_CUSTOM_TEXT = "discountCustomText";
    public static final String DISCOUNT_UNLOCKED_CUSTOM_TEXT
            = "discountUnlockedCustomText";

    /**
     * The Parse object id doubles as the primary key, so a discount saved with an existing id
     * addresses the same row.
     */
    @DatabaseField(columnName = ID, id = true)
    private String mParseId;
    @DatabaseField(columnName = EVENT_ID)
    private String mEventId;
    @DatabaseField(columnName = IS_LIVE)
    private boolean mIsLive;
    @DatabaseField(columnName = BETA_ONLY)
    private boolean mBetaOnly;
    @DatabaseField(columnName = DISCOUNT_URL)
    private String mDiscountUrl;
    @DatabaseField(columnName = DISCOUNT_SCORE)
    private int mDiscountScore;
    @DatabaseField(columnName = DISCOUNT_CUSTOM_TEXT)
    private String mDiscountCustomText;
    @DatabaseField(columnName = DISCOUNT_UNLOCKED_CUSTOM_TEXT)
    private String mDiscountUnlockedCustomText;

    /**
     * Not annotated, so it is neither stored nor loaded with the row and stays null until setEvent
     * is called.
     */
    private Event mEvent;

    /**
     * The Parse SDK returns false for a missing boolean, 0 for a missing int and null for a
     * missing string, so absent fields land as those defaults. mEvent is left unset.
     */
    public static Discount fromParseObject(ParseObject parseObject) {
        Discount discount = new Discount();
        discount.mParseId = parseObject.getObjectId();
        discount.mIsLive = parseObject.getBoolean(IS_LIVE);
        discount.mBetaOnly = parseObject.getBoolean(BETA_ONLY);
        discount.mDiscountUrl = parseObject.getString("discountURL");
        discount.mDiscountScore = parseObject.getInt("discountScore");
        discount.mDiscountCustomText = parseObject.getString(DISCOUNT_CUSTOM_TEXT);
        discount.mDiscountUnlockedCustomText = parseObject.getString(DISCOUNT_UNLOCKED_CUSTOM_TEXT);
        discount.mEventId = parseObject.getString(EVENT_ID);
        return discount;
    }

    /**
     * Maps each Parse object in order. Input that CommonUtil.isEmpty reports as empty yields a new
     * empty list, never null.
     */
    public static List<Discount> fromParseObjectList(List<ParseObject> parseObjectList) {
        List<Discount> discountList = new ArrayList<>();
        if (!CommonUtil.isEmpty(parseObjectList)) {
            for (ParseObject po : parseObjectList) {
                discountList.add(Discount.fromParseObject(po));
            }
        }
        return discountList;
    }

    public String getParseId() {
        return mParseId;
    }

    public String getEventId() {
        return mEventId;
    }

    public boolean isLive() {
        return mIsLive;
    }

    public boolean isBetaOnly() {
        return mBetaOnly;
    }

    public String getDiscountUrl() {
        return mDiscountUrl;
    }

    public int getDiscountScore() {
        return mDiscountScore;
    }

    public String getDiscountCustomText() {
        return mDiscountCustomText;
    }

    public String getDiscountUnlockedCustomText() {
        return mDiscountUnlockedCustomText;
    }

    public Event getEvent() {
        return mEvent;
    }

    public void setEvent(Event event) {
        mEvent = event;
    }
}
