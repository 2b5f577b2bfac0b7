/*
 * Holds per-torrent settings read from a JSON reply. For four toggle settings it tracks both
 * whether each is available and whether it is on. fromJSON fills the fields from the first entry
 * of a props array and sends each toggle value through setupStateVar; isEnabled later reads those
 * flags back.
 */
package com.belsaria.model;

import com.belsaria.common.UTException;

import org.json.JSONException;
import org.json.JSONObject;

public class TorrentProperties {
		public String hash;
		public int dlrate;
		public int ulrate;
		public int seed_time;
		public int seed_ratio;
		public String trackers;
		
		public boolean superseedEnabled;
		public boolean dhtEnabled;
		public boolean pexEnabled;
		public boolean seed_overrideEnabled;
		
		public boolean seed_override;
		public boolean superseed;
		public boolean dht;
		public boolean pex;
		
		/**
		 * A value above -1 marks the setting as available, and only 1 turns it on. For example
		 * dht=0 gives dhtEnabled true and dht false, while -1 leaves both false. Names other than
		 * these four change nothing.
		 */
		public void setupStateVar(String name, int val) {
			if (name.equals("superseed")) {
				superseedEnabled = val > -1;
				superseed = val == 1;
			}
			else if (name.equals("dht")) {
				dhtEnabled = val > -1;
				dht = val == 1;
			}
			else if (name.equals("pex")) {
				pexEnabled = val > -1;
				pex = val == 1;
			}
			else if (name.equals("seed_override")) {
				seed_overrideEnabled = val > -1;
				seed_override = val == 1;
			}
		}
		
		public boolean isEnabled(String name) {
			if (name.equals("dht"))
				return dhtEnabled;
			else if (name.equals("pex"))
				return pexEnabled;
			else if (name.equals("superseed"))
				return superseedEnabled;
			else if (name.equals("seed_override"))
				return seed_overrideEnabled;
			
			// Any name other than the four toggles is reported as available.
			return true;
		}
		
		public static TorrentProperties fromJSON(String json) throws UTException {
			if (json == null)
				return null;
			
			try {
				TorrentProperties tp = new TorrentProperties();
				
				JSONObject jo = new JSONObject(json);
				// A missing or null props entry returns an object with default field values
				// instead of an error.
				if (jo.isNull("props"))
					return tp;
				
				// Only the first element of props is read. Any missing key or wrong type below
				// raises JSONException, which is rethrown as UTException.
				JSONObject propsJson = jo.getJSONArray("props").getJSONObject(0);
				tp.hash = propsJson.getString("hash");
				tp.trackers = propsJson.getString("trackers");
				tp.ulrate = propsJson.getInt("ulrate");
				tp.dlrate = propsJson.getInt("dlrate");
				tp.setupStateVar("superseed", propsJson.getInt("superseed"));
				tp.setupStateVar("dht", propsJson.getInt("dht"));
				tp.setupStateVar("pex", propsJson.getInt("pex"));
				tp.setupStateVar("seed_override", propsJson.getInt("seed_override"));
				tp.seed_ratio = propsJson.getInt("seed_ratio");
				tp.seed_time = propsJson.getInt("seed_time");
				return tp;
			}
			catch (JSONException e) {
				throw new UTException(e);
			}
		}
	}
