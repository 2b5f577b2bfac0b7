/*
 * An RSS feed and its items, built from the positional arrays of a list reply and kept in
 * ClientData. Equality and hash use only the id, so a probe carrying just an id finds a stored
 * feed. fromJSONIds maps removed ids to the feeds already held in the shared client data, yielding
 * null for unknown ids. update copies a newer copy's state into a held instance.
 */
package com.belsaria.model;

import com.belsaria.common.ClientStateManager;
import com.belsaria.common.UTException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class RSSFeed implements Serializable {
	private static final long	serialVersionUID	= -5862879622741006353L;
	/**
	 * Orders feeds by name using String.compareTo, which is case-sensitive.
	 */
	public static final Comparator<RSSFeed>	DEFAULT_CMP = new Comparator<RSSFeed>() {
		@Override
		public int compare(RSSFeed a, RSSFeed b) {
			return a.name.compareTo(b.name);
		}
	};
	
	public ArrayList<RSSFeedItem>	feedItems = new ArrayList<RSSFeedItem>();
	public long		nextUpdate;
	public int		downloadState;
	public int		id;
	public boolean	enabled;
	public boolean	useFeedTitle;
	public boolean	programmed;
	public boolean	userSelected;
	public String	url;
	public String	name;

	public RSSFeed() {}
	
	@Override
	public boolean equals(Object b) {
		return this.id == ((RSSFeed)b).id;
	}
	
	@Override
	public int hashCode() {
		return this.id;
	}

	private void parseURL(String s) {
		String[] parts = s.split("\\|", 2);
		if (parts.length == 1) {
			this.name = this.url = parts[0];
		} else {
			this.name = parts[0];
			this.url  = parts[1];
		}
	}
	
	@Override
	public String toString() {
		return this.name;
	}

	public static ArrayList<RSSFeed> fromJSON(JSONArray arr) throws JSONException {
		if (arr == null) {
			return null;
		}
		ArrayList<RSSFeed> feeds = new ArrayList<RSSFeed>();
		for (int i = 0; i < arr.length(); i++) {
			JSONArray feedArray = arr.getJSONArray(i);
			RSSFeed feed = new RSSFeed();
			feed.id 			= feedArray.getInt(0);
			feed.enabled		= feedArray.getBoolean(1);
			feed.useFeedTitle 	= feedArray.getBoolean(2);
			feed.userSelected 	= feedArray.getBoolean(3);
			feed.programmed 	= feedArray.getBoolean(4);
			feed.downloadState	= feedArray.getInt(5);
			// Index 6 packs name and url together; parseURL separates them.
			feed.parseURL(feedArray.getString(6));
			feed.nextUpdate		= feedArray.getLong(7);
			feed.feedItems.addAll(RSSFeedItem.fromJSON(feedArray.getJSONArray(8)));
			feeds.add(feed);
		}
		return feeds;
	}
	
	public static ArrayList<RSSFeed> fromJSONIds(JSONArray arr) throws JSONException {
		if (arr == null) {
			return null;
		}
		ArrayList<RSSFeed> feeds = new ArrayList<RSSFeed>();
		for (int i = 0; i < arr.length(); i++) {
			feeds.add(ClientStateManager.getInstance().data.getFeed(arr.getInt(i)));
		}
		return feeds;
	}

	/**
	 * Copies every field except id and url from a feed with the same id, and throws UTException
	 * otherwise. The item list is replaced only when feed is another object, because clearing this
	 * list first would also empty the source when both are the same object.
	 */
	public void update(RSSFeed feed) throws UTException {
		if (this.id != feed.id) {
			throw new UTException("Illegal torrent update.");
		}
		
		this.enabled 	= feed.enabled;
		this.useFeedTitle  = feed.useFeedTitle;
		this.userSelected  = feed.userSelected;
		this.programmed   = feed.programmed;
		this.downloadState = feed.downloadState;
		this.nextUpdate    = feed.nextUpdate;
		this.name		= feed.name;
		if (feed != this) {
			this.feedItems.clear();
			this.feedItems.addAll(feed.feedItems);
		}
	}
}
