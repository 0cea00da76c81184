/*
 * Builds region rows for the ORMLite "region" table either from a Parse object or from a plain
 * field map, reading the keys "latitude", "longitude" and, for maps, "objectId", while the columns
 * are named lat, lng and parseId. The live and beta flags are stored as 1 or 0 and turned back
 * into booleans by isLive and isBetaOnly. Equality and hashing use only the parse id.
 */
package com.nortedor.model.event;

import com.nortedor.util.CommonUtil;
import com.nortedor.util.MapUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@DatabaseTable(tableName = "region")
public class Region implements Serializable {

    public static final String ID = "parseId";
    public static final String TITLE = "title";
    public static final String LAT = "lat";
    public static final String LNG = "lng";
    public static final String IS_LIVE = "isLive";
    public static final String BETA_ONLY = "betaOnly";

    // reference to api table rows
    @DatabaseField(columnName = ID, id = true)
    private String mParseId;

    @DatabaseField(columnName = TITLE)
    private String mTitle;

    @DatabaseField(columnName = LAT)
    private double mLat;

    @DatabaseField(columnName = LNG)
    private double mLng;

    /**
     * Stored as 1 for true and 0 for false; isLive treats any value other than 1 as false, and
     * mBetaOnly below follows the same rule.
     */
    @DatabaseField(columnName = IS_LIVE)
    private int mIsLive;

    @DatabaseField(columnName = BETA_ONLY)
    private int mBetaOnly;

    public static Region fromParseObject(ParseObject parseObject) {

        final Region region = new Region();

        region.mParseId = parseObject.getObjectId();
        region.mTitle = parseObject.getString(Region.TITLE);
        region.mLat = parseObject.getDouble("latitude");
        region.mLng = parseObject.getDouble("longitude");
        region.mIsLive = parseObject.getBoolean("isLive") ? 1 : 0;
        region.mBetaOnly = parseObject.getBoolean("betaOnly") ? 1 : 0;

        return region;
    }

    /**
     * Mirrors fromParseObject for regions that arrive as a raw key-value map, taking the id from
     * the "objectId" entry.
     */
    public static Region fromMap(Map fields) {

        final Region region = new Region();

        region.mParseId = MapUtil.getString(fields, "objectId");
        region.mTitle = MapUtil.getString(fields, Region.TITLE);
        region.mLat = MapUtil.getDouble(fields, "latitude");
        region.mLng = MapUtil.getDouble(fields, "longitude");
        region.mIsLive = MapUtil.getBoolean(fields, "isLive") ? 1 : 0;
        region.mBetaOnly = MapUtil.getBoolean(fields, "betaOnly") ? 1 : 0;

        return region;
    }

    /**
     * A null or empty input gives an empty list; otherwise the input order is kept.
     */
    public static List<Region> fromParseObjectList(List<ParseObject> parseObjectList) {

        final List<Region> regions = new ArrayList<>();

        if (!CommonUtil.isEmpty(parseObjectList)) {
            for (ParseObject parseObject : parseObjectList) {
                regions.add(fromParseObject(parseObject));
            }
        }
        return regions;
    }

    /**
     * A null or empty input gives an empty list; otherwise the input order is kept.
     */
    public static List<Region> fromMapList(List<Map> mapList) {

        final List<Region> regions = new ArrayList<>();

        if (!CommonUtil.isEmpty(mapList)) {
            for (Map fields : mapList) {
                regions.add(fromMap(fields));
            }
        }
        return regions;
    }

    public String getParseId() {
        return mParseId;
    }

    public String getTitle() {
        return mTitle;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    public boolean isLive() {
        return (mIsLive == 1);
    }

    public boolean isBetaOnly() {
        return (mBetaOnly == 1);
    }

    /**
     * Two regions with the same parse id are equal even if their other fields differ, and two
     * regions whose ids are both null are also equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Region)) {
            return false;
        }
        final Region region = (Region) obj;

        return Objects.equals(mParseId, region.mParseId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mParseId);
    }
}
