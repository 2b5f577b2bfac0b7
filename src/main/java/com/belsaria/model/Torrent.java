/*
 * Holds one torrent's state as reported by the client's list feed and turns it into display
 * strings, colors and statuses for the list and detail screens. fromJSON builds instances from
 * positional arrays, update later copies refreshed figures into an existing instance with the same
 * hash, and addFilesFromJSON merges the file list into files. getDisplayStatus is the central
 * decision: getDisplayColor, getQuickStatus, getQuickAction, isDownloading and getStatusMarker are
 * all derived from it. Progress, ratio and availability are fixed-point integers, and a progress
 * of 1000 means complete.
 */
package com.belsaria.model;

import com.belsaria.common.ClientStateManager;
import com.belsaria.common.UTException;
import com.belsaria.common.Util;
import com.belsaria.model.TorrentStructs.DRAWABLE_STATUS;
import com.belsaria.model.TorrentStructs.QUICK_STATUS;
import com.belsaria.web.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Torrent implements Serializable {
    private static final long serialVersionUID = 1908008328839798832L;

    public int status;
    public String name;
    public long size;
    public int progress;
    public long downloaded;
    public long uploaded;
    public int ratio;
    public int upSpeed;
    public int dnSpeed;
    public int eta;
    public String label;
    public int peersInSwarm;
    public int connectedPeers;
    public int seedsInSwarm;
    public int connectedSeeds;
    public int availability;
    public int qOrder;
    public int remaining;
    public String rssUrl;
    public int streamProgress;
    public String statMsg;
    public String sid;
    public int addedOn;
    
    public String hash;
    public String url;

    /**
     * Neither fromJSON nor update sets this, so it starts out null.
     */
    public TorrentProperties props = null;

    /**
     * TorrentFileListAdapter binds to this list object itself, so changes made here show up in its
     * rows. Entries are merged by addFilesFromJSON and looked up by getTorrentFile.
     */
    public ArrayList<TorrentFile> files = new ArrayList<TorrentFile>();

    /**
     * Identity is the hash with letter case ignored. hashCode uses the same lower-cased form, so
     * the two stay consistent in hashed collections.
     */
    public boolean equals( Object other ) {
        return this.hash.toLowerCase().equals(((Torrent)other).hash.toLowerCase());
    }

    public int hashCode() {
        return hash.toLowerCase().hashCode();
    }

    public String toString() {
        return name;
    }

    /**
     * Each element of arr is a positional array read at indexes 0 to 23. Index 12 is connected
     * peers and 13 is the swarm total, and 14 and 15 are the same pair for seeds, which is the
     * reverse of the field order. A missing index or a wrong type throws JSONException and aborts
     * the whole list. A null arr gives null and an empty one gives an empty list; streamProgress
     * and props stay at their defaults.
     */
    public static ArrayList<Torrent> fromJSON( JSONArray arr ) throws JSONException {
        if (arr == null) {
            return null;
        }
        ArrayList<Torrent> tors = new ArrayList<Torrent>();
        for (int i = 0; i < arr.length(); i++) {
            JSONArray torArray = arr.getJSONArray(i);
            Torrent tor = new Torrent();
            tor.hash = torArray.getString( 0 );
            tor.status = torArray.getInt( 1 );
            tor.name = torArray.getString( 2 );
            tor.size = torArray.getLong( 3 );
            tor.progress = torArray.getInt( 4 );
            tor.downloaded = torArray.getLong( 5 );
            tor.uploaded = torArray.getLong( 6 );
            tor.ratio = torArray.getInt( 7 );
            tor.upSpeed = torArray.getInt( 8 );
            tor.dnSpeed = torArray.getInt( 9 );
            tor.eta = torArray.getInt( 10 );
            tor.label = torArray.getString( 11 );
            tor.connectedPeers = torArray.getInt( 12 );
            tor.peersInSwarm = torArray.getInt( 13 );
            tor.connectedSeeds = torArray.getInt( 14 );
            tor.seedsInSwarm = torArray.getInt( 15 );
            tor.availability = torArray.getInt( 16 );
            tor.qOrder = torArray.getInt( 17 );
            tor.remaining = torArray.getInt( 18 );
            tor.url = torArray.getString( 19 );
            tor.rssUrl = torArray.getString( 20 );
            tor.statMsg = torArray.getString( 21 );
            tor.sid = torArray.getString( 22 );
            tor.addedOn = torArray.getInt( 23 );
            tors.add(tor);
        }
        return tors;
    }
    
    /**
     * Builds a throwaway probe with this torrent and the given name, so that indexOf can use
     * TorrentFile.equals (torrent name plus filename). Returns null when no file matches.
     */
    public TorrentFile getTorrentFile( String tfname ) {
        TorrentFile tf = new TorrentFile();
        tf.tor = this;
        tf.filename = tfname;
        
        int idx = files.indexOf( tf );
        return idx > -1 ? files.get(idx) : null;
    }

    /**
     * Looks up each hash string in the shared ClientStateManager data instead of parsing torrent
     * fields, so each entry is whatever getTorrent returns for that hash.
     */
    public static ArrayList<Torrent> fromJSONHashes( JSONArray arr ) throws JSONException {
        if (arr == null) {
            return null;
        }
        ArrayList<Torrent> tors = new ArrayList<Torrent>();
        for (int i = 0; i < arr.length(); i++) {
            tors.add( ClientStateManager.getInstance().data.getTorrent(arr.getString(i)) );
        }
        return tors;
    }

    /**
     * Status bits are tested in the order started, checking, error, queued, and the first one set
     * wins. A started or checking torrent that also has the paused bit shows as PAUSED. Example:
     * started without paused gives UP at progress 1000 and DOWN at 999. A queued torrent splits on
     * completion into QUEUED_UP or QUEUED_DOWN.
     */
    public TorrentStructs.DRAWABLE_STATUS getDisplayStatus() {
        TorrentStructs.DRAWABLE_STATUS res = TorrentStructs.DRAWABLE_STATUS.NONE;

        // started, checking, errored or queued
        if ((status & TorrentStructs.STATUS.STARTED.mask) > 0) {
            if ((status & TorrentStructs.STATUS.PAUSED.mask) > 0) {
                res = TorrentStructs.DRAWABLE_STATUS.PAUSED;
            }
            else {
                if (this.progress == 1000) {
                    res = TorrentStructs.DRAWABLE_STATUS.UP;
                }
                else {
                    res = TorrentStructs.DRAWABLE_STATUS.DOWN;
                }
            }
        }
        else if ((status & TorrentStructs.STATUS.CHECKING.mask) > 0) {
            if ((status & TorrentStructs.STATUS.PAUSED.mask) > 0) {
                res = TorrentStructs.DRAWABLE_STATUS.PAUSED;
            }
            else {
                res = TorrentStructs.DRAWABLE_STATUS.CHECKING;
            }
        }
        else if ((status & TorrentStructs.STATUS.ERROR.mask) > 0) {
            res = TorrentStructs.DRAWABLE_STATUS.ERROR;
        }
        else if ((status & TorrentStructs.STATUS.QUEUED.mask) > 0) {
            if (this.progress == 1000) {
                res = TorrentStructs.DRAWABLE_STATUS.QUEUED_UP;
            }
            else {
                res = TorrentStructs.DRAWABLE_STATUS.QUEUED_DOWN;
            }
        }

        // check if stopped
        if ((status & TorrentStructs.STATUS.STARTED.mask) <= 0
                && (status & TorrentStructs.STATUS.QUEUED.mask) <= 0
                && (status & TorrentStructs.STATUS.CHECKING.mask) <= 0
                && this.progress < 1000) {
            // A torrent that is neither started, queued nor checking and is below 1000 is shown as
            // stopped, replacing the result picked above.
            res = TorrentStructs.DRAWABLE_STATUS.STOPPED;
        }

        // check for completion status
        if (this.progress == 1000 && res == TorrentStructs.DRAWABLE_STATUS.NONE) {
            // Reaching here with NONE at progress 1000 means none of the four bits was set, so the
            // torrent is simply finished.
            res = TorrentStructs.DRAWABLE_STATUS.COMPLETE;
        }
        else if (this.progress < 1000 && res == TorrentStructs.DRAWABLE_STATUS.NONE) {
            res = TorrentStructs.DRAWABLE_STATUS.INCOMPLETE;
        }

        return res;
    }

    /**
     * Statuses the switch does not name, such as CHECKING, NONE or INCOMPLETE, keep the darkred
     * default.
     */
    public int getDisplayColor() {
        DRAWABLE_STATUS status = getDisplayStatus();
        int color = R.color.darkred;
        switch (status) {
            case COMPLETE:
                color = R.color.darkGreen;
                break;
            case UP:
                color = R.color.lightBlue;
                break;
            case DOWN:
                color = R.color.lightGreen;
                break;
            case ERROR:
            case UNKNOWN:
                color = R.color.darkred;
                break;
            case PAUSED:
            case STOPPED:
            case QUEUED_UP:
            case QUEUED_DOWN:
                color = R.color.gray;
                break;
        }
        return color;
    }

    public String getDownloaded() {
        return Util.ByteUnit.getVal(this.downloaded, "");
    }

    public String getDownloadSpeed() {
        return Util.ByteUnit.getVal(this.dnSpeed, "/s");
    }

    public String getProgress() {
        return Util.getMils(this.progress);
    }

    /**
     * Collapses the display status into three buckets. Checking, paused, downloading and
     * queued-to-download count as DOWN; uploading and queued-to-seed count as SEED; everything
     * else, including stopped, error and complete, counts as STOPPED, and getQuickAction then
     * offers "start".
     */
    public QUICK_STATUS getQuickStatus() {
        TorrentStructs.DRAWABLE_STATUS res = getDisplayStatus();

        List<DRAWABLE_STATUS> down = Arrays.asList(new DRAWABLE_STATUS[] { DRAWABLE_STATUS.CHECKING,
                DRAWABLE_STATUS.PAUSED, DRAWABLE_STATUS.DOWN, DRAWABLE_STATUS.CHECKING, DRAWABLE_STATUS.QUEUED_DOWN });
        List<DRAWABLE_STATUS> seed = Arrays.asList(new DRAWABLE_STATUS[] { DRAWABLE_STATUS.UP,
                DRAWABLE_STATUS.QUEUED_UP });

        return down.contains(res) ? QUICK_STATUS.DOWN : seed.contains(res) ? QUICK_STATUS.SEED : QUICK_STATUS.STOPPED;
    }

    public String getQuickAction() {
        return getQuickStatus() == QUICK_STATUS.STOPPED ? "start" : "stop";
    }

    public String getRatio() {
        // ratio is stored in thousandths, so 1500 is formatted as 1.500.
        return String.format("%.3f", this.ratio / 1000.0);
    }

    public String getRemaining() {
        return Util.ByteUnit.getVal(this.remaining, "");
    }

    public boolean isDownloading() {
        return this.getDisplayStatus() == TorrentStructs.DRAWABLE_STATUS.DOWN;
    }

    /**
     * An unfinished torrent shows downloaded of size with the percentage, plus the speed only
     * while the display status is DOWN. A finished one shows just its size.
     */
    public String getShortDescription() {
        String ret = "";
        if (this.progress < 1000) {
            ret = String.format("%s of %s (%s)", this.getDownloaded(), this.getSize(), this.getProgress());
            if (this.isDownloading()) {
                ret += String.format(" at %s", this.getDownloadSpeed());
            }
        }
        else {
            ret = this.getSize();
        }
        return ret;
    }

    public String getSize() {
        return Util.ByteUnit.getVal(this.size, "");
    }

    public String[] getStatuses() {
        return TorrentStructs.STATUS.getStatus(this.status);
    }

    public int getStatusMarker() {
        return this.getDisplayStatus().res;
    }

    public String getUploaded() {
        return Util.ByteUnit.getVal(this.uploaded, "");
    }

    public String getUploadSpeed() {
        return Util.ByteUnit.getVal(this.upSpeed, "/s");
    }

    public String getAvailability() {
        // availability is scaled by 65535, so 131070 is formatted as 2.0.
        return String.format("%.1f", this.availability / 65535.0);
    }
    
    /**
     * Refreshes the live figures from a newer copy of the same torrent. The hash is compared
     * exactly, letter case included, and a mismatch throws UTException before anything is copied.
     * name, size, url, rssUrl, sid, addedOn, files and props are left unchanged.
     */
    public void update( Torrent tor ) throws UTException {
        if (!this.hash.equals(tor.hash)) {
            throw( new UTException("Illegal torrent update.") );
        }
        
        this.status = tor.status;
        this.progress = tor.progress;
        this.downloaded = tor.downloaded;
        this.uploaded = tor.uploaded;
        this.ratio = tor.ratio;
        this.upSpeed = tor.upSpeed;
        this.dnSpeed = tor.dnSpeed;
        this.eta = tor.eta;
        this.label = tor.label;
        this.connectedPeers = tor.connectedPeers;
        this.peersInSwarm = tor.peersInSwarm;
        this.connectedSeeds = tor.connectedSeeds;
        this.seedsInSwarm = tor.seedsInSwarm;
        this.availability = tor.availability;
        this.qOrder = tor.qOrder;
        this.remaining = tor.remaining;
        this.statMsg = tor.statMsg;
        this.streamProgress = tor.streamProgress;
    }
    
    /**
     * Expects a JSON object whose "files" array holds, at index 1, one array per file: name, size,
     * downloaded, priority. Each parsed file is matched to an existing entry by
     * TorrentFile.equals. A match has only downloaded and priority refreshed; anything else is
     * appended. Null input does nothing, and an absent or null "files" key leaves files untouched.
     * A JSON error is rethrown as UTException, and files merged before the error stay in the list.
     */
    public void addFilesFromJSON( String json ) throws UTException {
        if (json == null) {
            return;
        }
        try {
            JSONObject jo = new JSONObject(json);
            if (!jo.isNull( "files" )) {
                JSONArray arr = jo.getJSONArray("files");
                if (arr != null) {
                    JSONArray filesList = arr.getJSONArray(1);
                    for (int i = 0; i < filesList.length(); i++) {
                        JSONArray filesArray = filesList.getJSONArray(i);
                        
                        TorrentFile file = new TorrentFile();
                        file.tor = this;
                        file.name = filesArray.getString(0);
                        file.size = filesArray.getLong(1);
                        file.downloaded = filesArray.getLong(2);
                        file.priority = filesArray.getInt(3);
                        file.filename = Util.basename(file.name);
                        // This is the position in the feed's list, which setupStreaming sends as
                        // the file parameter. An entry that already existed keeps its old index,
                        // because update copies only downloaded and priority.
                        file.index = i;
                        int idx = files.indexOf(file);
                        if (idx > -1) {
                            files.get(idx).update(file);
                        }
                        else {
                            files.add(file);
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            throw( new UTException(e) );
        }
    }
    
    public boolean isComplete() {
        return this.progress == 1000;
    }
    
    /**
     * Returns "done" when complete and "unknown" when eta is zero or negative. Exactly 60 gives
     * "1m", and lower positive values give plain seconds such as "45s".
     */
    public String getETA() {
        String s = "unknown";
        if (this.isComplete()) {
            s = "done";
        }
        else if (this.eta > 60) {
            // Above 60, eta is split into seconds, minutes, hours, days and weeks by repeated
            // modulo and division, least significant first. The two pops then return the two
            // largest units. Example: 3725 pushes 5s, 2m, 1h, giving "1h 2m". Any value above 60
            // pushes at least two entries, so both pops find one.
            Stack<String> vals = new Stack<String>();
            int left = this.eta;
            int[] sizes = { 60, 60, 24, 7 };
            String[] letters = { "s", "m", "h", "d", "w" };
            int i = 0;
            while (left > 0 && i < sizes.length) {
                vals.push(left % sizes[i] + letters[i]);
                left = left / sizes[i];
                i++;
            }
            // Whole weeks are what the last size leaves.
            if (left > 0) {
                vals.push(left + letters[i]);
            }
            s = String.format("%s %s", vals.pop(), vals.pop());
        }
        else if (this.eta == 60) {
            s = "1m";
        }
        else if (this.eta > 0) {
            s = String.format("%ds", this.eta);
        }
        return s;
    }
}
