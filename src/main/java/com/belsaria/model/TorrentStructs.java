/*
 * Groups the enums and comparators used to label, act on and sort torrents. STATUS turns a bit
 * field into labels. ACTIONS maps a menu position to a command string that depends on the
 * torrent's quick status. SORTERS pairs each sort label and menu index with one of the comparators
 * declared at the end.
 */
package com.belsaria.model;

import com.belsaria.web.R;

import java.util.ArrayList;
import java.util.Comparator;

public class TorrentStructs {
	public static enum STATUS {
		STARTED(1, "Started"),
		CHECKING(2, "Checking"),
		START_AFTER_CHECK(4, "Start after check"),
		CHECKED(8, "Checked"),
		ERROR(16, "Error"),
		PAUSED(32, "Paused"),
		QUEUED(64, "Queued"),
		LOADED(128, "Loaded");
		
		public final int mask;
		public final String name;
		
		/**
		 * Collects the label of every flag whose bit is set, in declaration order. For in=33
		 * (32+1) the result is {"Started", "Paused"}, and 0 gives an empty array.
		 */
		static String[] getStatus(int in) {
			final ArrayList<String> stats = new ArrayList<String>();
			
			for (final STATUS s : values())
				if ((s.mask & in) == s.mask)
					stats.add(s.name);
			
			return stats.toArray(new String[0]);
		}

		STATUS(int m, String n) {
			mask = m;
			name = n;
		}
	}
	
	public static enum QUICK_STATUS {
		DOWN("Downloading"),
		SEED("Seeding"),
		STOPPED("Stopped");
		
		public final String name;
		
		QUICK_STATUS(String n) {
			name = n;
		}
	}
	
	public static enum DRAWABLE_STATUS {
		/**
		 * NONE carries -1 instead of a drawable id, and several states below share the same
		 * drawable.
		 */
		NONE(-1),
		UP(R.drawable.up),
		DOWN(R.drawable.down),
		PAUSED(R.drawable.down),
		CHECKING(R.drawable.checking),
		ERROR(R.drawable.error),
		QUEUED_UP(R.drawable.up),
		QUEUED_DOWN(R.drawable.qdown),
		STOPPED(R.drawable.down),
		COMPLETE(R.drawable.complete),
		INCOMPLETE(R.drawable.incomplete),
		UNKNOWN(R.drawable.unknown);
		
		final int res;
		
		DRAWABLE_STATUS(int r) {
			res = r;
		}
	}
	
	public static enum ACTIONS {
		STOP("Stop", "stop"),
		START("Start", "start"),
		DELETE("Delete", "removetorrent"),
		DELETE_W_DATA("Delete w/ Data", "removedatatorrent"),
		;
		
		public final String name;
		public final String act;
		
		ACTIONS(String n, String c) {
			name = n;
			act = c;
		}
		
		/**
		 * Position 0 switches between Start and Stop by quick status. getAction uses the same
		 * three positions, so a chosen label maps to the matching command.
		 */
		public static String[] getNames(Torrent tor) {
			final String[] ret = new String[3];
			final QUICK_STATUS res = tor.getQuickStatus();
			ret[0] = res == QUICK_STATUS.STOPPED ? START.name : STOP.name;
			ret[1] = DELETE.name;
			ret[2] = DELETE_W_DATA.name;
			return ret;
		}
		
		public static ACTIONS getAction(Torrent tor, int idx) {
			final QUICK_STATUS res = tor.getQuickStatus();
			
			// Any index outside 0 to 2 yields null.
			return idx == 0 ? (res == QUICK_STATUS.STOPPED ? START : STOP) : idx == 1 ? DELETE : idx == 2 ? DELETE_W_DATA : null;
		}
	}
	
	public static enum SORTERS {
		DEFAULT("Date Added", DEFAULT_CMP, 0),
		NAME("Name", NAME_CMP, 1),
		SIZE("Size", SIZE_CMP, 2),
		DOWNLOADED("% Downloaded", DL_CMP, 3),
		;
		
		public final String name;
		public final Comparator<Torrent> cmp;
		/**
		 * Equals the constant's position in getNames, so the index of a chosen label can be passed
		 * straight to getComparator.
		 */
		public final int index;
		
		SORTERS(String n, Comparator<Torrent> c, int idx) {
			name = n;
			cmp = c;
			index = idx;
		}
		
		public static String[] getNames() {
			final SORTERS[] sorters = SORTERS.values();
			final String[] ret = new String[sorters.length];
			for (int i = 0; i < sorters.length; ++i)
				ret[i] = sorters[i].name;
			
			return ret;
		}
		
		/**
		 * Searches linearly by index and returns null when no sorter has it.
		 */
		public static SORTERS getComparator(int idx) {
			for (SORTERS sorter : SORTERS.values())
				if (sorter.index == idx)
					return sorter;
			
			return null;
		}
	}
	
	
	public static final Comparator<Torrent> DEFAULT_CMP = new Comparator<Torrent>() {
		public int compare(Torrent a, Torrent b) {
			// The result is negated so that larger addedOn values sort first.
			return Integer.compare(a.addedOn, b.addedOn) * -1;
		}
	};
	
	public static final Comparator<Torrent> NAME_CMP = new Comparator<Torrent>() {
		public int compare(Torrent a, Torrent b) {
			// Both names are lowercased first, so the order ignores case.
			return a.name.toLowerCase().compareTo(b.name.toLowerCase());
		}
	};
	
	public static final Comparator<Torrent> SIZE_CMP = new Comparator<Torrent>() {
		public int compare(Torrent a, Torrent b) {
			return Long.compare(a.size, b.size);
		}
	};
	
	public static final Comparator<Torrent> DL_CMP = new Comparator<Torrent>() {
		public int compare(Torrent a, Torrent b) {
			return Integer.compare(a.progress, b.progress);
		}
	};
}
