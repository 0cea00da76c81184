/*
 * ORMLite-backed genre row in table "genre" that also acts as a Filter and is built from Parse
 * objects. The Parse object id becomes the primary-key column. The title serves as both the
 * adapter title and the filter value.
 */
package com.nortedor.model;

import com.nortedor.util.CommonUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@DatabaseTable(tableName = "genre")
public class Genre implements Filter {
    public static final String ID = "parseId";
    public static final String IMAGE_NAME = "imageName";
    public static final String TITLE = "title";

    /**
     * id = true makes this the table's primary-key column.
     */
    @DatabaseField(id = true, columnName = ID)
    private String mParseId;
    @DatabaseField(columnName = IMAGE_NAME)
    private String mImageName;
    @DatabaseField(columnName = TITLE)
    private String mTitle;

    /**
     * The column constants double as Parse keys for image and title, but the id comes from
     * getObjectId, not a "parseId" field.
     */
    public static Genre fromParseObject(ParseObject o) {
        Genre genre = new Genre();
        genre.mParseId = o.getObjectId();
        genre.mImageName = o.getString(IMAGE_NAME);
        genre.mTitle = o.getString(TITLE);
        return genre;
    }

    /**
     * When CommonUtil.isEmpty reports the input empty, an empty list is returned rather than null.
     */
    public static List<Genre> fromParseObjectList(List<ParseObject> data) {
        List<Genre> genres = new ArrayList<>();
        if (!CommonUtil.isEmpty(data)) {
            for (ParseObject object : data) {
                genres.add(fromParseObject(object));
            }
        }
        return genres;
    }

    @Override
    public String getParseId() {
        return mParseId;
    }

    public String getImageName() {
        return mImageName;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Hash and equals both use only the id, so two genres equal by id hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mParseId);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof rejects null and any non-Genre object, including other Filter types with the
        // same id.
        if (!(obj instanceof Genre)) {
            return false;
        }
        Genre other = (Genre) obj;
        return Objects.equals(mParseId, other.mParseId);
    }

    @Override
    public String getAdapterTitle() {
        return mTitle;
    }

    @Override
    public String getFilterValue() {
        return mTitle;
    }
}
