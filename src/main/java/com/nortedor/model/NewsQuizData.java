/*
 * Stores one news quiz entry in a local ORMLite table, copied field by field from a Parse object.
 * Each constant is both the local column name and the Parse key, except ID, whose value comes from
 * the Parse object id. fromParseObjectList maps a list through fromParseObject and returns an
 * empty list for empty input.
 */
package com.nortedor.model;

import com.nortedor.util.CommonUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "newsQuizData")
public class NewsQuizData {

	// parse columns
	public static final String ID = "parseId";
	public static final String NAME = "name";
	public static final String IMAGE_NAME = "imageName";
	public static final String AVAILABLE_ON = "availableOn";
	public static final String IS_LIVE = "isLive";
	public static final String ORDER = "order";
	public static final String TRY_COUNT = "tryCount";

	/**
	 * The Parse object id is the primary key of the local table.
	 */
	@DatabaseField(columnName = ID, id = true)
	private String mParseId;

	@DatabaseField(columnName = NAME)
	private String mName;

	@DatabaseField(columnName = IMAGE_NAME)
	private String mImageName;

	@DatabaseField(columnName = AVAILABLE_ON)
	private int mAvailableOn;

	@DatabaseField(columnName = IS_LIVE)
	private boolean mIsLive;

	@DatabaseField(columnName = ORDER)
	private int mOrder;

	@DatabaseField(columnName = TRY_COUNT)
	private int mTryCount;

	public NewsQuizData() { // No args constructor for ORMLite
	}

	/**
	 * Parse keys are not checked for presence here; on ParseObject, getInt and getBoolean give 0
	 * and false for absent keys, and getString gives null.
	 */
	public static NewsQuizData fromParseObject(ParseObject object) {
		NewsQuizData newsQuizData = new NewsQuizData();

		newsQuizData.setParseId(object.getObjectId());
		newsQuizData.setName(object.getString(NewsQuizData.NAME));
		newsQuizData.setImageName(object.getString(NewsQuizData.IMAGE_NAME));
		newsQuizData.setAvailableOn(object.getInt(NewsQuizData.AVAILABLE_ON));
		newsQuizData.setLive(object.getBoolean(NewsQuizData.IS_LIVE));
		newsQuizData.setOrder(object.getInt(NewsQuizData.ORDER));
		newsQuizData.setTryCount(object.getInt(NewsQuizData.TRY_COUNT));

		return newsQuizData;
	}

	/**
	 * Input order is kept, one entry per Parse object.
	 */
	public static List<NewsQuizData> fromParseObjectList(List<ParseObject> objectList) {
		List<NewsQuizData> list = new ArrayList<>();

		if (!CommonUtil.isEmpty(objectList)) {
			for (ParseObject o : objectList) {
				list.add(fromParseObject(o));
			}

		}

		return list;
	}

	public String getParseId() {
		return mParseId;
	}

	public void setParseId(String parseId) {
		mParseId = parseId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String title) {
		this.mName = title;
	}

	public String getImageName() {
		return mImageName;
	}

	public void setImageName(String imageName) {
		mImageName = imageName;
	}

	public int getAvailableOn() {
		return mAvailableOn;
	}

	public void setAvailableOn(int availableOn) {
		mAvailableOn = availableOn;
	}

	public boolean isLive() {
		return mIsLive;
	}

	public void setLive(boolean live) {
		mIsLive = live;
	}

	public int getOrder() {
		return mOrder;
	}

	public void setOrder(int order) {
		mOrder = order;
	}

	public int getTryCount() {
		return mTryCount;
	}

	public void setTryCount(int tryCount) { mTryCount = tryCount; }

}
