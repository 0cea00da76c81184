/*
 * Turns Parse venue objects into instances that ORMLite stores in the venue table, keyed by the
 * Parse object id, and that also serve as filter items. fromParseObject copies each field into a
 * new instance, and fromParseObjectList applies it to every element. The string constants name the
 * columns and, for title, time zone and short title, are also the Parse keys read.
 */
package com.nortedor.model.event;

import android.text.TextUtils;

import com.nortedor.model.Filter;
import com.nortedor.util.CommonUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "venue")
public class Venue implements Serializable, Filter {

    @DatabaseField(id = true, columnName = ID)
    private String mParseId;
    @DatabaseField(columnName = TITLE)
    private String mTitle;
    @DatabaseField(columnName = SHORT_TITLE)
    private String mShortTitle;
    @DatabaseField(columnName = TIME_ZONE)
    private String mTimeZone;
    @DatabaseField(columnName = LAT)
    private double mLat;
    @DatabaseField(columnName = LNG)
    private double mLng;

    public static final String ID = "parseId";
    public static final String TITLE = "title";
    public static final String TIME_ZONE = "timeZone";
    public static final String LAT = "lat";
    public static final String LNG = "lng";
    public static final String SHORT_TITLE = "shortTitle";

    public static Venue fromParseObject(ParseObject object) {
        Venue venue = new Venue();
        venue.mParseId = object.getObjectId();
        venue.mTitle = object.getString(Venue.TITLE);
        venue.mTimeZone = object.getString(Venue.TIME_ZONE);
        // Coordinates come from the Parse keys venueLat and venueLong, not from the lat and lng
        // names used for the stored columns.
        venue.mLat = object.getDouble("venueLat");
        venue.mLng = object.getDouble("venueLong");
        venue.mShortTitle = object.getString(Venue.SHORT_TITLE);
        return venue;
    }

    public static List<Venue> fromParseObjectList(List<ParseObject> list) {
        List<Venue> venues = new ArrayList<>();
        // The result is always a new list, so input with nothing to convert yields an empty list
        // rather than null.
        if (!CommonUtil.isEmpty(list)) {
            for (ParseObject o : list) {
                venues.add(fromParseObject(o));
            }
        }
        return venues;
    }

    @Override
    public String getParseId() {
        return mParseId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getShortTitle() {
        return mShortTitle;
    }

    @Override
    public String getAdapterTitle() {
        // TextUtils.isEmpty treats null and zero-length alike, so a venue without a short title
        // falls back to its full title.
        return !TextUtils.isEmpty(mShortTitle) ? mShortTitle : mTitle;
    }

    @Override
    public String getFilterValue() {
        // Filtering uses the Parse id, the same value getParseId returns.
        return mParseId;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }
}
