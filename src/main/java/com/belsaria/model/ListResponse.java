/*
 * Parses one list reply into typed lists for ClientData. build, torrentc and label must be
 * present, while each torrent and feed array is optional and stays null when absent or JSON null.
 * The m arrays carry only hashes or ids, resolved by fromJSONHashes and fromJSONIds. Any
 * JSONException is rethrown as UTException, and null input gives null.
 */
package com.belsaria.model;

import com.belsaria.common.UTException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListResponse {

	public ArrayList<Label> label = null;
	public ArrayList<Torrent> torrents = null;
	public ArrayList<Torrent> torrentm = null;
	public ArrayList<Torrent> torrentp = null;
	public ArrayList<RSSFeed> rssfeeds = null;
	public ArrayList<RSSFeed> rssfeedp = null;
	public ArrayList<RSSFeed> rssfeedm = null;
	public int build;
	public int torrentc;

	public static ListResponse fromJSON(String json) throws UTException {
		if (json == null) {
			return null;
		}
		ListResponse lr = new ListResponse();
		try {
			JSONObject jo = new JSONObject(json);
			lr.build = jo.getInt("build");
			// torrentc becomes ClientData's cache id.
			lr.torrentc = jo.getInt("torrentc");
			lr.label = Label.fromJSON(jo.getJSONArray("label"));
			if (!jo.isNull("torrents")) {
				lr.torrents = Torrent.fromJSON(jo.getJSONArray("torrents"));
			}
			if (!jo.isNull("torrentm")) {
				lr.torrentm = Torrent.fromJSONHashes(jo.getJSONArray("torrentm"));
			}
			if (!jo.isNull("torrentp")) {
				lr.torrentp = Torrent.fromJSON(jo.getJSONArray("torrentp"));
			}
			if (!jo.isNull("rssfeeds")) {
				lr.rssfeeds = RSSFeed.fromJSON(jo.getJSONArray("rssfeeds"));
			}
			if (!jo.isNull("rssfeedm")) {
				lr.rssfeedm = RSSFeed.fromJSONIds(jo.getJSONArray("rssfeedm"));
			}
			if (!jo.isNull("rssfeedp")) {
				lr.rssfeedp = RSSFeed.fromJSON(jo.getJSONArray("rssfeedp"));
			}
		} catch (JSONException e) {
			throw new UTException(e);
		}
		return lr;
	}
}
