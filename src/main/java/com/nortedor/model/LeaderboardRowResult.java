/*
 * Holds the result of a leaderboard query: the rows to show, the current player's row and its
 * index among them, plus a position, a best team-up row, a message and a batch size.
 */
package com.nortedor.model;

import java.util.List;

public class LeaderboardRowResult {

	/**
	 * No constructor sets anything, so each int reads 0 and each reference null until its setter
	 * runs.
	 */
	private int mPosition;
	
	private List<LeaderboardRow> mRows;
	private LeaderboardRow mPlayerRow;
	private LeaderboardRow mBestTeamUpRow;
	private String mPositiveMessage;
	private int mTopBatchSize;
	private int mPlayerIndex; // index of playerrow in rows
	
	public int getPosition() {
		return mPosition;
	}

	public List<LeaderboardRow> getRows() {
		return mRows;
	}
	
	public void setRows(List<LeaderboardRow> rows) {
		this.mRows = rows;
	}
	
	public void setPosition(int position) {
		this.mPosition = position;
	}
	
	public LeaderboardRow getPlayerRow() {
		return mPlayerRow;
	}
	
	public void setPlayerRow(LeaderboardRow playerRow) {
		this.mPlayerRow = playerRow;
	}
	
	public LeaderboardRow getBestTeamUpRow() {
		return mBestTeamUpRow;
	}
	
	public void setBestTeamUpRow(LeaderboardRow bestTeamUpRow) {
		this.mBestTeamUpRow = bestTeamUpRow;
	}
	
	public String getPositiveMessage() {
		return mPositiveMessage;
	}

	public void setPositiveMessage(String positiveMessage) {
		this.mPositiveMessage = positiveMessage;
	}

	public int getTopBatchSize() {
		return mTopBatchSize;
	}

	public void setTopBatchSize(int topBatchSize) {
		this.mTopBatchSize = topBatchSize;
	}
	
	public void setPlayerIndex(int i) {
		this.mPlayerIndex = i;
	}
	
	public int getPlayerIndex() { return mPlayerIndex; }

}
