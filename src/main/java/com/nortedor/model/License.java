/*
 * Keeps a license entry with a name and url in a local ORMLite table, copies it from Parse objects
 * one at a time or as a list, and compares entries by Parse id only.
 */
package com.nortedor.model;

import com.nortedor.util.CommonUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@DatabaseTable(tableName = "license")
public class License {

	public static final String ID = "parseId";
	public static final String NAME = "name";
	/**
	 * Local column name; fromParseObject reads the url from the Parse key "URL", in upper case.
	 */
	public static final String URL = "url";

	@DatabaseField(columnName = ID, id = true)
	private String mParseId;

	@DatabaseField(columnName = NAME)
	private String mName;

	@DatabaseField(columnName = URL)
	private String mUrl;
	
	public License() {}
	
	public static License fromParseObject(ParseObject o) {
		License license = new License();
		
		license.setParseId(o.getObjectId());
		license.setName(o.getString(License.NAME));
		license.setUrl(o.getString("URL"));
		
		return license;
	}
	
	/**
	 * Returns an empty list, never null, when CommonUtil.isEmpty reports the input empty;
	 * otherwise keeps the input order.
	 */
	public static List<License> fromParseObjectList(List<ParseObject> objectList) {
		List<License> list = new ArrayList<>();
		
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
		this.mParseId = parseId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	/**
	 * hashCode and equals both use only the id, so two licenses with the same id but different
	 * name or url hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(mParseId);
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument fails the instanceof check; two licenses with null ids count as equal,
		// since Objects.equals accepts two nulls.
		if (!(obj instanceof License)) {
			return false;
		}
		
		License license = (License)obj;
		return Objects.equals(mParseId, license.mParseId);
	}

}
