/*
 * Describes one file inside a torrent: its sizes and priority from the client's file list, a
 * back-reference to the owning Torrent, and any download task that TorrentFileListAdapter
 * attaches. Equality and hashing join the owning torrent's name to the base filename, which is how
 * Torrent matches refreshed entries and finds files by name. For that reason tor and filename must
 * be set before either method is used.
 */
package com.belsaria.model;

import com.belsaria.common.AsyncTaskManager;
import com.belsaria.common.Util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class TorrentFile implements Serializable {
    private static final long serialVersionUID = 8157730808788296569L;

    public final static List<String> PLAYABLE_EXTS = Arrays.asList(new String[] { ".mp3", ".mp4" });
    
    public String name = null;
    public long size = 0;
    public long downloaded = 0;
    public int priority = 0;

    public Torrent tor;
    public String filename = null;
    public int index = 0; // used for streaming
    public AsyncTaskManager.Task downloadTask = null;

    public String toString() {
        return name;
    }

    public boolean equals(Object other) {
        TorrentFile tf = (TorrentFile) other;
        return (tor.name + ":" + filename).equals(tf.tor.name + ":" + tf.filename);
    }

    public int hashCode() {
        return (tor.name + ":" + filename).hashCode();
    }
    
    /**
     * A file that is fully downloaded shows only its size. Otherwise, for example, 250 of 1000
     * bytes shows both amounts with 25%.
     */
    public String getDescription() {
        return (downloaded == size) ? Util.ByteUnit.getVal(size, "") : String.format("%s of %s (%.0f%%)",
                Util.ByteUnit.getVal(downloaded, ""),
                Util.ByteUnit.getVal(size, ""),
                (double)downloaded / size * 100);
    }

    public void update( TorrentFile tf ) {
        this.downloaded = tf.downloaded;
        this.priority = tf.priority;
    }
    
    /**
     * Needs an extension from PLAYABLE_EXTS, compared in lower case, and a fully complete owning
     * torrent.
     */
    public boolean isPlayable() {
        return (PLAYABLE_EXTS.indexOf( Util.getNameExt(this.filename)[1].toLowerCase() ) >= 0) && tor.isComplete();
    }
}
