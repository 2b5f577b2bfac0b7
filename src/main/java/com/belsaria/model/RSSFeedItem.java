/*
 * One entry of a feed, read from a positional JSON array in which index 0 is skipped and indexes 1
 * to 11 fill the fields in declared order. A null array gives null. Each inner array must hold all
 * twelve positions, or the getter throws JSONException.
 */
package com.belsaria.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RSSFeedItem implements Serializable {
	private static final long	serialVersionUID	= -2328801318761738741L;
	public String	name;
	public String	url;
	public int		quality;
	public int		codec;
	/**
	 * Read with getInt, so it is limited to the int range.
	 */
	public int		timestamp;
	public int		season;
	public int		episode;
	public int		episodeTo;
	public int		feedId;
	public boolean	repack;
	public boolean	inHistory;
	
	public RSSFeedItem() {}
	
	public static ArrayList<RSSFeedItem> fromJSON(JSONArray arr) throws JSONException {
		if (arr == null) {
			return null;
		}
		ArrayList<RSSFeedItem> items = new ArrayList<RSSFeedItem>();
		for (int i = 0; i < arr.length(); i++) {
			JSONArray itemArray = arr.getJSONArray(i);
			RSSFeedItem item = new RSSFeedItem();
			item.name 		= itemArray.getString(1);
			item.url 		= itemArray.getString(2);
			item.quality	= itemArray.getInt(3);
			item.codec		= itemArray.getInt(4);
			item.timestamp	= itemArray.getInt(5);
			item.season		= itemArray.getInt(6);
			item.episode	= itemArray.getInt(7);
			item.episodeTo	= itemArray.getInt(8);
			item.feedId		= itemArray.getInt(9);
			item.repack		= itemArray.getBoolean(10);
			item.inHistory	= itemArray.getBoolean(11);
			items.add(item);
		}
		return items;
	}
}
