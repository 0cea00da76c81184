/*
 * Represents one player's entry in a game leaderboard, built from a Parse score object or as a
 * blank row for the current player. Per-game values live in parallel arrays of eight slots indexed
 * by GameType ordinal: score, answer bit mask, question order and duration. The lookup methods
 * read those slots to pick the highest played game or the lowest positive score, treating zero or
 * negative scores as not played. A separator row carries no data and only marks a break in a list.
 */
package com.nortedor.model;

import com.nortedor.model.event.GameType;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Settings;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LeaderboardRow {

	/**
	 * Fallback duration in seconds; per-game durations store it as milliseconds (MAX_DURATION *
	 * 1000), while mBestDuration keeps seconds.
	 */
	private static final int MAX_DURATION = 120;
	
	private String mParseId;
	private Player mPlayer;
	private boolean mIsFriend;
	private int mPosition;
	private boolean mSeparator;
	
	/**
	 * mScores, mAnswers, mOrders and mDurations are parallel arrays with one slot per game,
	 * indexed by GameType ordinal.
	 */
	private int[] mScores;
	private int mTotalScore;
	
	private long[] mAnswers;
	private int[] mDurations;
	private float mBestDuration;
	private List<String>[] mOrders;
	private Date mUpdatedAt;
	private Date mReplayedAt;
	private int mReplayCount;
	
	public LeaderboardRow() {
		// no args constructor
	}
	
	/**
	 * All other fields stay null or zero, so a separator returns 0 from getScore and null from
	 * getAnswers.
	 */
	public static LeaderboardRow separator() {
		LeaderboardRow row = new LeaderboardRow();
		row.mSeparator = true;
		return row;
	}
	
	/**
	 * Builds an empty row for the current player, with no scores, the longest duration as best
	 * time and each answer slot set to 2^20 - 1, twenty one-bits, which getAnswers reads as 19
	 * correct answers after dropping the marker bit.
	 */
	public static LeaderboardRow forMe() {
		LeaderboardRow row = new LeaderboardRow();

		row.mPlayer = Settings.getPlayer();
		row.mScores = new int[8];
		row.mOrders = new ArrayList[8];
		row.mAnswers = new long[8];
		row.mDurations = new int[8];
		row.mBestDuration = MAX_DURATION;
		row.mUpdatedAt = new Date();

		for (int i=0; i<8; i++) row.mAnswers[i] = (long)(Math.pow(2, 20)-1);

		return row;
	}
	
	/**
	 * Returns null for a null object; otherwise missing optional fields fall back to MAX_DURATION
	 * for the best time, the current date for the replay date and 0 for the replay count.
	 */
	public static LeaderboardRow fromParseObject(ParseObject object) {
		
		if (object == null) {
			return null;
		}
		
		LeaderboardRow row = new LeaderboardRow();
		
		row.setParseId(object.getObjectId());
		row.setPlayer(Player.fromParseObject(object.getParseObject("player"), null, false, true));
		row.setTotalScore(object.getInt("score"));
		row.mScores = new int[8];
		row.mOrders = new ArrayList[8];
		row.mAnswers = new long[8];
		row.mDurations = new int[8];
		row.mUpdatedAt = object.getUpdatedAt();
		
		for (int i=0; i<8; i++) {
			addValuesForIndex(object, row, i);
		}

		if (object.has("recordGameDuration")) {
			// recordGameDuration is stored in milliseconds and converted to seconds here.
			row.mBestDuration = (float)object.getDouble("recordGameDuration")/1000f;

		} else {
			row.mBestDuration = MAX_DURATION;
		}

		if(object.has("replayedAt")) {
			row.mReplayedAt = object.getDate("replayedAt");

		} else {
			row.mReplayedAt = new Date(); // default to today
		}

		if (object.has("replayCount")) {
			row.mReplayCount = object.getInt("replayCount");
		}

		return row;
	}
	
	public static List<LeaderboardRow> fromParseObjectList(List<ParseObject> objectList) {
		List<LeaderboardRow> rowList = new ArrayList<>();

		int count = objectList.size();
		// Rank comes only from the order of the input list; no sorting is done here.
		for (int i = 0; i < count; i++) {

			LeaderboardRow row = LeaderboardRow.fromParseObject(objectList.get(i));

			// positions are 1-based
			row.setPosition(i + 1);
			row.setFriend(false);

			rowList.add(row);
		}

		return rowList;
	}
	
	/**
	 * Reads game slot index from the Parse columns d<index>, d<index>a, d<index>o and d<index>t
	 * into mScores, mAnswers, mOrders and mDurations.
	 */
	private static void addValuesForIndex(ParseObject o, LeaderboardRow row, int index) {
		
		String dScore = "d" + index;
		String dAnswer = dScore + "a";
		String dOrder = dScore + "o";
		String dTime = dScore + "t";

		row.mScores[index] = o.getInt(dScore);
		row.mAnswers[index] = o.getLong(dAnswer);
		// A failed order read is ignored and leaves the slot null.
		try {
			row.mOrders[index] = o.getList(dOrder);
		} catch (Exception e) {}
		
		try {
			List<Object> list = o.getList(dTime);
			
			// The 20th timing entry is taken as the game duration; fewer than 20 entries, or any
			// read or cast failure, gives the slot 120000.
			if (CommonUtil.isEmpty(list) || list.size() < 20) {
				row.mDurations[index] = MAX_DURATION*1000;
			} else {
				row.mDurations[index] = (Integer) list.get(19);
			}
			
		} catch(Exception e) {
			row.mDurations[index] = MAX_DURATION*1000;
		}
		
	}
	
	public String getParseId() {
		return mParseId;
	}

	public void setParseId(String parseId) {
		this.mParseId = parseId;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		this.mPosition = position;
	}
	
	public int getTotalScore() {
		return mTotalScore;
	}

	public void setTotalScore(int totalScore) {
		this.mTotalScore = totalScore;
	}

	public boolean isFriend() {
		return mIsFriend;
	}

	public void setFriend(boolean isFriend) {
		this.mIsFriend = isFriend;
	}

	public Player getPlayer() {
		return mPlayer;
	}

	public void setPlayer(Player player) {
		this.mPlayer = player;
	}

	public int[] getScores() {
		return mScores;
	}
	
	public int getScore(GameType gameType) {
		// Slots out of range or missing read as 0, and negative scores are clamped to 0.
		if (mScores == null || mScores.length <= gameType.ordinal()) {
			return 0;

		} else {
			return Math.max(mScores[gameType.ordinal()], 0);
		}
	}

	public long[] getAnswers() {
		return mAnswers;
	}
	
	public ArrayList<Boolean> getAnswers(GameType gameType) {

		// Needs at least seven slots, a game type and a non-zero mask; otherwise returns null.
		if (mAnswers == null || mAnswers.length < 7 || gameType == null) {
			return null;
		}

		long value = mAnswers[gameType.ordinal()];

		if (value == 0) {
			return null;
		}

		// the leading bit is a marker and is skipped
		String s = Long.toBinaryString(value).substring(1);
		// Example: mask 13 is 1101 in binary, the marker bit is dropped and the result is [true,
		// false, true].
		ArrayList<Boolean> answers = new ArrayList<>();
		int length = s.length();

		for (int i = 0; i < length; i++) {
			answers.add(s.charAt(i) == '1');
		}

		return answers;
	}
	
	public List<String>[] getOrders() {
		return mOrders;
	}
	
	public boolean isSeparator() {
		return mSeparator;
	}
	
	public int[] getDurations() {
		return mDurations;
	}

	public float getBestDuration() {
		return mBestDuration;
	}
	
	public Date getUpdatedAt() {
		return mUpdatedAt;
	}
	
	public Date getReplayedAt() { return mReplayedAt; }

	public int getReplayCount() { return mReplayCount; }

	/**
	 * Checks game types from BONUS_2 down to GAME_1 and returns the first with a positive score,
	 * else PRACTICE.
	 */
	public GameType getHighestPlayedGameType() {

		if (mScores == null || mScores.length == 0) {
			return GameType.PRACTICE;
		}

		if (hasScore(GameType.BONUS_2)) {
			return GameType.BONUS_2;
		}

		if (hasScore(GameType.BONUS_1)) {
			return GameType.BONUS_1;
		}

		if (hasScore(GameType.GAME_3)) {
			return GameType.GAME_3;
		}

		if (hasScore(GameType.GAME_2)) {
			return GameType.GAME_2;
		}

		if (hasScore(GameType.GAME_1)) {
			return GameType.GAME_1;
		}

		return GameType.PRACTICE;
	}

	public boolean hasScore(GameType gameType) {
		return mScores != null && mScores.length > gameType.ordinal() && mScores[gameType.ordinal()] > 0;
	}

	/**
	 * Picks the given game type with the smallest positive score; zero marks nothing found yet,
	 * ties keep the earlier type, and null means none was positive.
	 */
	public GameType getLowestScoreGameType(GameType... gameTypes) {

		if (mScores == null) {
			return null;
		}

		GameType gameType = null;
		int score = 0;

		for (GameType g : gameTypes) {
			int gScore = getScore(g);

			if (gScore > 0 && (score == 0 || gScore < score)) {
				gameType = g;
				score = gScore;
			}
		}

		return gameType;
	}

	/**
	 * Same scan as getLowestScoreGameType but returns the score, 0 when none is positive.
	 */
	public int getLowestScore(GameType... gameTypes) {

		if (mScores == null) {
			return 0;
		}

		int score = 0;

		for (GameType g : gameTypes) {
			int gScore = getScore(g);

			if (gScore > 0 && (score == 0 || gScore < score)) {
				score = gScore;
			}
		}

		return score;
	}

	@Override
	public String toString() {
		String s = mTotalScore + "pt, " + mPosition + " pos ";
		
		if (mPlayer != null) {
			s += mPlayer.getEmail() + ", " + mPlayer.getUsername();
		}
		
		return s;
	}
}
