/*
 * Holds one day's winners for a promotion, kept in the ORMLite table "winnerData" and built from
 * Parse objects. fromParseObject copies the ids and the day date, then reads the winners field.
 * Depending on Brand.isLn(), that field is either a list of strings or one pipe-separated string.
 * Each "score-username-image" entry becomes a Player, and the list is sorted by username. getDate
 * reports the day before the stored date.
 */
package com.nortedor.model;

import com.nortedor.util.Brand;
import com.nortedor.util.CommonUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@DatabaseTable(tableName = "winnerData")
public class WinnerData implements Serializable {

    /** The Constant ID. */
    public static final String ID = "parseId";

    public static final String EVENT_ID = "eventId";
    public static final String PROMOTION_ID = "promotionId";
    public static final String PROMOTION_EVENT_ID = "promotionEventId";
    public static final String DATE = "dayDate";
    public static final String WINNERS = "winners";

    @DatabaseField(columnName = ID, id = true)
    private String mParseId;
    @DatabaseField(columnName = EVENT_ID)
    private String mEventId;
    @DatabaseField(columnName = PROMOTION_EVENT_ID)
    private String mPromotionEventId;
    @DatabaseField(columnName = PROMOTION_ID)
    private String mPromotionId;
    /**
     * The whole winners list is serialized into one column, which is why Player implements
     * Serializable.
     */
    @DatabaseField(columnName = WINNERS, dataType = DataType.SERIALIZABLE)
    private ArrayList<Player> mWinners;
    /**
     * Epoch milliseconds; stays 0 when the Parse date is missing.
     */
    @DatabaseField(columnName = DATE)
    private long mDate;

    public static WinnerData fromParseObject(ParseObject parseObj) {
        WinnerData winnerData = new WinnerData();
        winnerData.mParseId = parseObj.getObjectId();
        winnerData.mEventId = parseObj.getString(EVENT_ID);
        winnerData.mPromotionId = parseObj.getString(PROMOTION_ID);
        winnerData.mPromotionEventId = parseObj.getString(PROMOTION_EVENT_ID);
        winnerData.mWinners = new ArrayList<>();
        Date date = parseObj.getDate(DATE);
        if (date != null) {
            winnerData.mDate = date.getTime();
        }

        List<String> winnersString = null;
        if (Brand.isLn()) {
            winnersString = parseObj.getList(WINNERS);
        } else {
            String winners = parseObj.getString(WINNERS);
            if (winners != null) {
                // The pipe is escaped because split takes a regex. For example,
                // "10-ann-a.png|7-bob-b.png" gives two entries.
                winnersString = Arrays.asList(winners.split("\\|"));
            }
        }

        if (winnersString != null) {
            for (String winnerdata : winnersString) {
                // Entries with fewer than three parts are skipped, and parts after the third are
                // ignored, so "5-mary-jo-x.png" gives username "mary" and image "jo". A
                // non-numeric score makes parseInt throw NumberFormatException out of this method.
                String[] splited = winnerdata.split("-");
                if (splited.length < 3)
                    continue;
                Player player = new Player();
                player.setScore(Integer.parseInt(splited[0]));
                player.setUsername(splited[1]);
                player.setImageName(splited[2]);

                winnerData.mWinners.add(player);
            }
            // Sorted by username with case-sensitive String.compareTo, not by score.
            Collections.sort(winnerData.mWinners, (o1, o2) -> o1.mUsername.compareTo(o2.mUsername));
        }

        return winnerData;
    }

    /**
     * A null or empty input gives an empty list.
     */
    public static List<WinnerData> fromParseObjectList(List<ParseObject> objList) {
        ArrayList<WinnerData> data = new ArrayList<>();
        if (!CommonUtil.isEmpty(objList)) {
            for (ParseObject parseObject : objList) {
                data.add(fromParseObject(parseObject));
            }
        }
        return data;
    }

    public String getParseId() {
        return mParseId;
    }

    /**
     * Subtracts 86,400,000 ms from the stored time. If the date was missing, mDate is 0 and the
     * result is one day before the epoch.
     */
    public Date getDate() {
        return new Date(mDate - TimeUnit.DAYS.toMillis(1));
    }

    public String getEventId() {
        return mEventId;
    }

    public ArrayList<Player> getWinners() {
        return mWinners;
    }

    public String getPromotionId() {
        return mPromotionId;
    }

    public String getPromotionEventId() {
        return mPromotionEventId;
    }

    /**
     * A single winner parsed from one winners entry and serialized along with the list.
     */
    public static class Player implements Serializable {
        private int mScore;
        private String mUsername;
        private String mImageName;

        public void setScore(int score) {
            this.mScore = score;
        }

        public void setUsername(String username) {
            this.mUsername = username;
        }

        public void setImageName(String imageName) {
            this.mImageName = imageName;
        }

        public int getScore() {
            return mScore;
        }

        public String getUsername() {
            return mUsername;
        }

        public String getImageName() {
            return mImageName;
        }
    }
}
