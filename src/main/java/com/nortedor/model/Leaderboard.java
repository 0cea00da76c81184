/*
 * Caches a score leaderboard fetched from Parse in a local ORMLite table and estimates a player's
 * rank from it. fromParseObject copies the Parse columns, turns the per-bucket player counts into
 * the mData histogram, sums them into mTotalUsers and splits the top-10 string into mTopParseIds.
 * approximatePosition then reads that histogram, the bucket width mStepRange and the top list, so
 * it needs a Leaderboard built by fromParseObject or fully loaded from the table.
 */
package com.nortedor.model;

import com.nortedor.util.CommonUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = "leaderboard")
public class Leaderboard {

	/**
	 * Values meant for mType; fromParseObject copies the Parse type column as is, without checking
	 * it against these.
	 */
	public static final int TYPE_HOT = 0;
	public static final int TYPE_OVERALL = 1;
	public static final int TYPE_NEWS_QUIZ = 2;
	public static final int TYPE_SOCIAL_QUEST = 3;
	
	// parse columns
	public static final String ID = "parseId";
	/**
	 * TOP_10, TYPE, MAX_SCORE, STEP_RANGE, STEP_NUMBER and EVENT_ID double as Parse keys in
	 * fromParseObject; the rest are local column names filled from other keys or derived.
	 */
	public static final String TOP_10 = "top10";
	public static final String TOPIC_PARSE_ID = "topicParseId";
	public static final String TYPE = "type";
	public static final String MAX_SCORE = "maxScore";
	public static final String TOTAL_USERS = "totalUsers";
	public static final String STEP_RANGE = "stepRange";
	public static final String STEP_NUMBER = "stepNumber";
	public static final String TIMESTAMP = "timestamp";
	public static final String LEVEL = "level";
	public static final String DATA = "data";
	public static final String TOP_PARSE_IDS = "topParseIds";
	public static final String EVENT_ID = "eventId";

	@DatabaseField(columnName = ID, id = true)
	private String mParseId;

	@DatabaseField(columnName = TOP_10)
	private String mTop10;

	@DatabaseField(columnName = TOPIC_PARSE_ID)
	private String mTopicParseId;

	@DatabaseField(columnName = TYPE)
	private int mType;

	@DatabaseField(columnName = MAX_SCORE)
	private long mMaxScore;

	@DatabaseField(columnName = STEP_RANGE)
	private double mStepRange;

	@DatabaseField(columnName = STEP_NUMBER)
	private int mStepNumber;

	@DatabaseField(columnName = TOTAL_USERS)
	private long mTotalUsers;

	@DatabaseField(columnName = LEVEL)
	private int mLevel;

	@DatabaseField(columnName = TIMESTAMP)
	private long mTimestamp;

	@DatabaseField(columnName = EVENT_ID)
	private String mEventId;

	/**
	 * Player count per score bucket, keyed by bucket index 0 to mStepNumber - 1;
	 * approximatePosition treats bucket i as scores from i * mStepRange up to (i + 1) *
	 * mStepRange.
	 */
	@DatabaseField(columnName = DATA, dataType = DataType.SERIALIZABLE)
	private HashMap<Integer, Integer> mData;

	// keep top 10 parse ids in a separate array for looking up
	@DatabaseField(columnName = TOP_PARSE_IDS, dataType = DataType.SERIALIZABLE)
	private String[] mTopParseIds;

	public Leaderboard() {
		// No args constructor for ORMLite
	}

	public static Leaderboard fromParseObject(ParseObject object) {
		Leaderboard leaderboard = new Leaderboard();
		leaderboard.setParseId(object.getObjectId());
		leaderboard.setTop10(object.getString(Leaderboard.TOP_10));
		leaderboard.setType(object.getInt(Leaderboard.TYPE));
		// The level is read from the Parse key "league", not from LEVEL.
		leaderboard.setLevel(object.getInt("league"));
		leaderboard.setMaxScore(object.getLong(Leaderboard.MAX_SCORE));
		leaderboard.setStepRange(object.getDouble(Leaderboard.STEP_RANGE));
		leaderboard.setStepNumber(object.getInt(Leaderboard.STEP_NUMBER));
		leaderboard.mData = new HashMap<>();
		// The timestamp records when this copy was built on the device, not a time from the
		// server.
		leaderboard.setTimestamp(System.currentTimeMillis());
		leaderboard.setEventId(object.getString(Leaderboard.EVENT_ID));

		// Bucket counts arrive either as one pipe-separated string or as separate r_0, r_1, ...
		// columns; both paths fill mData and add each count to mTotalUsers.
		if (object.get("bucketString") != null) {
			String[] rarray = object.getString("bucketString").split("\\|");

			// Only the first mStepNumber entries are used, and if the string holds fewer, the
			// missing buckets are left out of mData: "4|7" with mStepNumber 3 gives {0:4, 1:7} and
			// mTotalUsers 11. A non-numeric entry makes Integer.valueOf throw.
			for (int i = 0; i < leaderboard.mStepNumber; i++) {
				if (rarray.length > i) {
					int arrayValue = Integer.valueOf(rarray[i]);
					leaderboard.mTotalUsers += arrayValue;
					leaderboard.getData().put(i, arrayValue);
				}
			}
		} else {
			// Reads exactly mStepNumber columns, r_0 to r_(mStepNumber - 1), so every bucket index
			// gets an entry.
			for(int i=0; i< leaderboard.mStepNumber; i++) {
				int arrayValue = object.getInt("r_"+i);
				leaderboard.mTotalUsers += arrayValue;
				leaderboard.getData().put(i,arrayValue);
			}
		}

		// A contentId string wins over the topic pointer; with neither, mTopicParseId stays null.
		if (object.get("contentId") != null) {
			leaderboard.setTopicParseId(object.getString("contentId"));
		} else if (object.get("topic") != null) {
			ParseObject topicParse = object.getParseObject("topic");
			leaderboard.setTopicParseId(topicParse.getObjectId());
		}

		// A null or empty top-10 string becomes an empty array, so mTopParseIds is not null after
		// this method and approximatePosition can take its length.
		if (leaderboard.getTop10() != null && leaderboard.getTop10().length() > 0) {
			String[] array = leaderboard.getTop10().split("\\|");
			leaderboard.setTopParseIds(array);
		} else {
			leaderboard.setTopParseIds(new String[] {});
		}

		return leaderboard;
	}

	public static List<Leaderboard> fromParseObjectList(List<ParseObject> objectList) {
		List<Leaderboard> list = new ArrayList<>();
		if (!CommonUtil.isEmpty(objectList)) {
			for (ParseObject o : objectList) {
				list.add(fromParseObject(o));
			}
		}

		return list;
	}
	
	/**
	 * Estimates the rank of a player with the given score, counted from the top, from the bucket
	 * histogram, and switches to the exact top list near the top. Example: mStepRange 100, mData
	 * {0:10, 1:20, 2:5}, mTotalUsers 35 and score 150 give bucket 1, 10 players from bucket 0,
	 * plus ceil(0.5 * 19) = 10 from bucket 1, so 35 - 20 = 15 is returned when the top list holds
	 * fewer than 15 entries.
	 */
	public long approximatePosition(long score, String parseId) {
		// find position of score
		int scorePosition = (int) Math.floor((float) score / (float) mStepRange);
		
		// hold position and calculate
		long position = 0;
		
		// Each bucket below the score's bucket is unboxed, so mData must hold every index up to
		// scorePosition - 1.
		for (int i = 0; i < scorePosition; i++) {
			
			position += mData.get(i);
		}
		
		// position now represents number much people are under the user's score range

		// grab lower bound and upper bound to calculate how much percentage
		//because steprange is not an int we must implement some Math.ceil junk
		int upperBoundPlayers = mData.containsKey(scorePosition) ? mData.get(scorePosition) : 0;
		
		// Adds the part of the score's own bucket that lies below the score by linear
		// interpolation: the offset inside the bucket over its width, times one less than its
		// player count, rounded up. With no entry for that bucket the term is the ceiling of a
		// value in (-1, 0], which adds nothing.
		position += Math.ceil((float) score % (float) mStepRange / (float) mStepRange * (upperBoundPlayers - 1));

		// Players not counted as below the score; this count serves as the estimated rank.
		long approximateTotalBelowMe = mTotalUsers - position;
		
		// only the entries in the top list are looked up by name
		if (approximateTotalBelowMe > mTopParseIds.length) {

			return approximateTotalBelowMe;
			
		} else {
			// Within reach of the top list, the estimate is replaced by a walk over its
			// "score-parseId" entries, which expects them ordered from highest score down.
			int bottomPosition = 1;

			for (String idAndScore : mTopParseIds) {

				String[] array = idAndScore.split("-");

				// malformed entry, report first place
				if (array.length < 2) {
					return 1;
				}
				
				// A non-numeric score part makes Long.parseLong throw NumberFormatException.
				long listed = Long.parseLong(array[0]);

				// listed score is below the user's score
				if (listed < score) {
					
					// The first listed score below the user's score means the user takes this
					// entry's place; equal scores do not stop the walk, so a tie places the user
					// after it unless the user's own entry is reached first.
					break;
					
				// otherwise stop once the user's own entry is found
				} else {

					String listedContestant = array[1];

					if (listedContestant.equals(parseId)) {
						break;
					}
				}

				// Counts each entry that outranks the user: entries 900, 800 and 700 with a score
				// of 750 return 3.
				bottomPosition++;
				
			}
			
			return bottomPosition;
		}
		
	}

	public String getParseId() {
		return mParseId;
	}

	public void setParseId(String parseId) {
		this.mParseId = parseId;
	}

	public String getTop10() {
		return mTop10;
	}

	public void setTop10(String top10) {
		mTop10 = top10;
	}

	public String getTopicParseId() {
		return mTopicParseId;
	}

	public void setTopicParseId(String topicParseId) {
		mTopicParseId = topicParseId;
	}

	public String[] getTopParseIds() {
		return mTopParseIds;
	}

	public void setTopParseIds(String[] topParseIds) {
		this.mTopParseIds = topParseIds;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public long getMaxScore() {
		return mMaxScore;
	}

	public void setMaxScore(long maxScore) {
		mMaxScore = maxScore;
	}

	public int getStepNumber() {
		return mStepNumber;
	}

	public void setStepNumber(int stepNumber) {
		mStepNumber = stepNumber;
	}

	public double getStepRange() {
		return mStepRange;
	}

	public void setStepRange(double stepRange) {
		mStepRange = stepRange;
	}

	public long getTotalUsers() {
		return mTotalUsers;
	}

	/**
	 * fromParseObject fills mTotalUsers by summing the buckets, not through this setter.
	 */
	public void setTotalUsers(int totalUsers) {
		mTotalUsers = totalUsers;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int level) {
		this.mLevel = level;
	}

	public HashMap<Integer, Integer> getData() {
		return mData;
	}

	public void setData(HashMap<Integer, Integer> data) {
		this.mData = data;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(long timestamp) {
		this.mTimestamp = timestamp;
	}

	public String getEventId() {
		return mEventId;
	}

	public void setEventId(String eventId) {
		this.mEventId = eventId;
	}
}
