/*
 * Keeps the client's local copy of torrents, RSS feeds and labels, built from parsed ListResponse
 * objects. doInit clears everything and loads a full list, while doUpdate applies a delta of added
 * or changed (p) and removed (m) entries on top; both store the response's torrentc as the cache
 * id. Each label holds its own list of torrent references, so every added or changed torrent goes
 * through updateLabels to keep those lists in step. The lists are synchronized wrappers, and
 * labels sit in a concurrent map.
 */
package com.belsaria.model;

import com.belsaria.common.UTException;
import com.belsaria.common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ClientData {
	public List<Torrent>				torrents;
	public List<RSSFeed>				feeds;
	/**
	 * Set only at the end of doInit; clear resets it.
	 */
	public boolean						initialized	= false;
	private ConcurrentHashMap<String, Label>	labels;
	private int							cacheId		= 0;

	public ClientData() {
		labels = new ConcurrentHashMap<String, Label>();
		torrents = Collections.synchronizedList(new ArrayList<Torrent>());
		feeds = Collections.synchronizedList(new ArrayList<RSSFeed>());
	}
	
	/**
	 * Starts from empty via clear, so nothing from earlier data survives. Torrents or feeds
	 * repeated in the response are skipped, and the first label with a given name is the one kept.
	 */
	public void doInit(ListResponse lr) {
		Util.L.d("Initializing data");
		clear();
		this.cacheId = lr.torrentc;
		if (lr.label != null) {
			for (Label lbl : lr.label) {
				if (labels.get(lbl.name) == null) {
					labels.put(lbl.name, lbl);
				}
			}
		}
		if (lr.torrents != null) {
			for (Torrent tor : lr.torrents) {
				if (!torrents.contains(tor)) {
					torrents.add(tor);
					updateLabels(tor);
				}
			}
		}
		if (lr.rssfeeds != null) {
			for (RSSFeed feed : lr.rssfeeds) {
				if (!feeds.contains(feed)) {
					feeds.add(feed);
				}
			}
		}
		initialized = true;
	}

	/**
	 * Torrents already held are updated in place rather than replaced, so the references inside
	 * label lists stay valid; updateLabels then re-files them because their status may have
	 * changed. Labels are only ever added here. A UTException from an update call propagates and
	 * leaves the earlier steps applied.
	 */
	public void doUpdate(ListResponse lr) throws UTException {
		Util.L.d("Updating data");
		int pos;
		this.cacheId = lr.torrentc;
		if (lr.label != null) {
			for (Label lbl : lr.label) {
				if (labels.get(lbl.name) == null) {
					labels.put(lbl.name, lbl);
				}
			}
		}
		if (lr.torrentp != null) {
			for (Torrent tor : lr.torrentp) {
				pos = torrents.indexOf(tor);
				if (pos < 0) {
					torrents.add(tor);
					updateLabels(tor);
				} else {
					torrents.get(pos).update(tor);
					updateLabels(torrents.get(pos));
				}
			}
		}
		if (lr.torrentm != null) {
			for (Torrent tor : lr.torrentm) {
				if (torrents.indexOf(tor) > -1) {
					// Also drops the torrent from every label, so no label keeps a removed
					// torrent.
					torrents.remove(tor);
					removeFromLabels(tor);
				}
			}
		}
		if (lr.rssfeedp != null) {
			for (RSSFeed feed : lr.rssfeedp) {
				pos = feeds.indexOf(feed);
				if (pos < 0) {
					feeds.add(feed);
				} else {
					feeds.get(pos).update(feed);
				}
			}
		}
		if (lr.rssfeedm != null) {
			for (RSSFeed feed : lr.rssfeedm) {
				if (feeds.indexOf(feed) > -1) {
					feeds.remove(feed);
				}
			}
		}
	}

	public void clear() {
		labels.clear();
		torrents.clear();
		feeds.clear();
		cacheId = 0;
		initialized = false;
	}

	public int getCacheId() {
		return cacheId;
	}

	/**
	 * Feeds compare by id alone, so a blank feed with only the id set finds the stored one;
	 * returns null if none is held.
	 */
	public RSSFeed getFeed(int id) {
		RSSFeed feed = new RSSFeed();
		feed.id = id;
		int idx = feeds.indexOf(feed);
		return (idx < 0) ? null : feeds.get(idx);
	}
	
	public void removeFeed(RSSFeed feed) {
		int idx = feeds.indexOf(feed);
		if (idx > -1) {
			feeds.remove(idx);
		}
	}
	
	public int getLabelCount(String lbl) {
		// A null label counts all torrents; an unknown label counts 0.
		return (lbl == null) ? torrents.size() : (labels.get(lbl) != null) ? labels.get(lbl).torrents.size() : 0;
	}

	public List<Torrent> getTorrentList(String lbl) {
		// Returns the live list, not a copy: all torrents for null, the label's own list when the
		// label is known, otherwise a new empty list.
		return (lbl == null) ? torrents : (labels.get(lbl) != null) ? labels.get(lbl).torrents : new ArrayList<Torrent>();
	}

	public Torrent getLabelledTorrent(String lbl, int pos) {
		// pos indexes the same list that getTorrentList returns; an unknown label gives null.
		return (lbl == null) ?  torrents.get(pos) : (labels.get(lbl) != null) ? labels.get(lbl).torrents.get(pos) : null;
	}

	/**
	 * Leaves out noList labels, i.e. the status and "Completed" groups made by updateLabels; the
	 * order follows the map and is not sorted.
	 */
	public ArrayList<Label> getLabels() {
		ArrayList<Label> ret = new ArrayList<Label>();
		for (Label lbl : labels.values()) {
			if (!lbl.noList) {
				ret.add(lbl);
			}
		}
		return ret;
	}

	/**
	 * Finds the torrent with indexOf on a probe that has only its hash set; returns null if
	 * nothing matches.
	 */
	public Torrent getTorrent(String hash) {
		Torrent tor = new Torrent();
		tor.hash = hash;
		int idx = torrents.indexOf(tor);
		return (idx < 0) ? null : torrents.get(idx);
	}
	
	private void removeFromLabels(Torrent tor) {
		for (Label lbl : labels.values()) {
			lbl.removeTorrent(tor);
		}
	}
	
	/**
	 * The torrent is first taken out of every label, so it ends up only in its current status label,
	 * in "Completed" while complete and in its current user label.
	 * Status labels and "Completed" are made on demand with noList set. A user label is joined
	 * only if it is already known.
	 */
	private void updateLabels(Torrent tor) {
		Label lbl;
		
		removeFromLabels(tor);
		TorrentStructs.QUICK_STATUS stat = tor.getQuickStatus();
		lbl = labels.get(stat.name);
		if (lbl == null) {
			lbl = new Label(stat.name);
			lbl.noList = true;
			labels.put(stat.name, lbl);
		}
		
		lbl.addTorrent(tor);
		
		if (tor.isComplete()) {
			lbl = labels.get("Completed");
			if (lbl == null) {
				Util.L.d("null");
				lbl = new Label("Completed");
				lbl.noList = true;
				labels.put("Completed", lbl);
			}
			lbl.addTorrent(tor);
		}
		
		lbl = labels.get(tor.label);
		if (lbl != null) {
			lbl.addTorrent(tor);
		}
	}

}
