/*
 * Named group of torrents whose equality and hash use the name alone, so two labels with the same
 * name collide as map keys and in lists. fromJSON takes element 0 of each inner array as the name.
 * addTorrent and removeTorrent keep the list free of duplicates, and noList marks labels kept out
 * of listings.
 */
package com.belsaria.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Label {
	public String name;
	public boolean noList;
	public ArrayList<Torrent> torrents = new ArrayList<Torrent>();
	
	public static ArrayList<Label> fromJSON(JSONArray arr) throws JSONException {
		if (arr == null) {
			return null;
		}
		ArrayList<Label> lbls = new ArrayList<Label>();
		for (int i = 0; i < arr.length(); i++) {
			lbls.add(new Label(arr.getJSONArray(i).getString(0)));
		}
		return lbls;
	}
	
	public Label(String n) {
		this.name = n;
		this.torrents = new ArrayList<Torrent>();
		this.noList = false;
	}
	@Override
	public boolean equals(Object b) {
		return this.name.equals(((Label)b).name);
	}
	@Override
	public int hashCode() {
		return this.name.hashCode();
	}
	
	public void removeTorrent(Torrent tor) {
		if (torrents.contains(tor)) {
			torrents.remove(tor);
		}
	}
	
	@Override
	public String toString() {
		return this.name;
	}

	public void addTorrent(Torrent tor) {
		if (!torrents.contains(tor)) {
			torrents.add(tor);
		}
	}
}
