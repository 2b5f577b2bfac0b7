/*
 * Keeps one SQLite table that maps each torrent file, identified by torrent hash and file name, to
 * the local file name it is stored under on the device. While a download runs, the local name
 * carries the part extension; finishing renames the row, and cancelling or failing deletes it.
 * Queries use bound parameters and close their cursors in finally blocks. The helper creates the
 * table on first open and, on a schema version change, drops and recreates it, so existing records
 * are lost.
 */
package com.belsaria.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belsaria.model.Torrent;
import com.belsaria.model.TorrentFile;

import java.util.ArrayList;

class DBAdapter {

	public static final String KEY_ID = "_id";

	public static final String KEY_HASH = "hash";
	
	public static final String KEY_FILE_NAME = "filename";
	
	public static final String KEY_LOCAL_NAME = "localname";
	
	/**
	 * The filename column holds the torrent file's own name, and localname holds the base name on
	 * disk, with the part extension while the file is incomplete.
	 */
	private static final String DB_CREATE = "create table filemap(_id integer primary key autoincrement, hash varchar(40) not null,filename varchar(40) not null,localname varchar(256) not null);";
	
	private static final String DB_NAME = "downloads";
	
	private static final String DB_TBL = "filemap";
	
	private static final int DB_VER = 2;

	private final Context context;

	private DatabaseHelper helper;

	public DBAdapter(Context ctx) 
	{
		this.context = ctx;
		this.helper = new DatabaseHelper(context);
	}
	
	//---closes the database---    
	public void close() 
	{
		// Obtains the writable handle the helper caches and closes it; a later call to the helper
		// opens it again.
		SQLiteDatabase db =helper.getWritableDatabase();
		db.close(); 
	}

	//---insert a download record into the database---
	public long insertDownload(TorrentFile tf, String localname) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_HASH, tf.tor.hash);
		initialValues.put(KEY_FILE_NAME, tf.filename);
		initialValues.put(KEY_LOCAL_NAME, localname);
		
		// Returns the new row id, or -1 when SQLite rejects the insert.
		return helper.getWritableDatabase().insert(DB_TBL, null, initialValues);
	}

	public int updateDownload(TorrentFile tf, String oldLocalname, String newLocalname)
	{
		int r = 0;
		// The row is found by its current local name, so the old name must match what
		// insertDownload stored, e.g. "a.mkv.!ut" for "a.mkv"; with no match nothing is updated
		// and 0 is returned.
		int id = getID(tf.tor.hash, oldLocalname);
		Util.L.d("ID TO UPDATE: " + id);
		if(id >= 0){
			ContentValues updateValues = new ContentValues();
			updateValues.put(KEY_LOCAL_NAME, newLocalname);
			SQLiteDatabase db = helper.getWritableDatabase();
			r = db.update(DB_TBL, updateValues, KEY_ID + " = ?", new String[]{id + ""});
		}
		return r;
	}
	
	public boolean deleteDownload(String localname) 
	{
		SQLiteDatabase db = helper.getWritableDatabase(); 
		// Deletes every row with this local name and reports whether at least one was removed.
		return db.delete(DB_TBL, KEY_LOCAL_NAME + " = ?", new String[]{localname}) > 0;
	}

	public String getLocalFilename(String hash, String filename) throws SQLException 
	{
	    SQLiteDatabase db = helper.getReadableDatabase(); 
	    String query = "select " +  KEY_LOCAL_NAME + " from " + DB_TBL + " where " + KEY_FILE_NAME + " = ? and " + KEY_HASH + " = ?";
	    Cursor cur = db.rawQuery(query, new String[]{filename, hash});
	    try{
		    // Null means no record; when several rows match, the first one's local name is
		    // returned.
		    if (cur.getCount() == 0)
		    	return null;
		    cur.moveToFirst();
		    return cur.getString(cur.getColumnIndex(KEY_LOCAL_NAME));
	    }finally{
	    	cur.close();
	    }
	}

	public int getID(String hash, String filename) throws SQLException 
	{
	    SQLiteDatabase db = helper.getReadableDatabase(); 
	    // The filename argument is compared with the localname column, not with the filename
	    // column.
	    String query = "select " +  KEY_ID + " from " + DB_TBL + " where " + KEY_LOCAL_NAME + " = ? and " + KEY_HASH + " = ?";
	    Cursor cur = db.rawQuery(query, new String[]{filename, hash});
	    try{
		    if (cur.getCount() == 0)
		    	return -1;
		    cur.moveToFirst();
		    return cur.getInt(cur.getColumnIndex(KEY_ID));
		    
	    }finally{
	    	cur.close();
	    }
	}	
	
	
	
	public ArrayList<TorrentFile> getPartialDownloads() throws SQLException 
	{
	    SQLiteDatabase db = helper.getReadableDatabase();
	    ArrayList<TorrentFile> tfs = new ArrayList<TorrentFile>();
	    // The LIKE pattern is "%" plus the part extension, so it selects rows whose local name
	    // ends in ".!ut", that is downloads not yet finished.
	    String query = "select " + KEY_HASH + ", " + KEY_FILE_NAME + " from " + DB_TBL + " where "+ KEY_LOCAL_NAME + " like ?";
	    Cursor cur = db.rawQuery(query, new String[] {"%" + FileStoreManager.PART_EXT});
	    try
	    {
		    if (cur.getCount() == 0)
		    	return tfs;
		    cur.moveToFirst();
		    ClientStateManager clientMgr = ClientStateManager.getInstance();
		    do {
		    	String hash = cur.getString(cur.getColumnIndex(KEY_HASH));
		    	String fn = cur.getString(cur.getColumnIndex(KEY_FILE_NAME));
		    	// Rows whose torrent is no longer in the client's data, or whose file that torrent
		    	// cannot find, are skipped, so the list can be shorter than the row count.
		    	Torrent tor = clientMgr.data.getTorrent(hash);
		    	if(tor != null){
			    	TorrentFile tf = tor.getTorrentFile(fn);
			    	if(tf != null){
			    		tfs.add(tf);
			    	}
		    	}
		    } while(cur.moveToNext());
	    }finally{
	    	cur.close();
	    }
	    return tfs;
	}
	
	public boolean exists(String hash, String filename) throws SQLException 
	{
	    SQLiteDatabase db = helper.getReadableDatabase();
	    String query = "select _id from " + DB_TBL + " where " + KEY_FILE_NAME + " = ? and " + KEY_HASH + " = ?";
	    Cursor cur = db.rawQuery(query, new String[]{filename, hash});
	    try{
	    	// Any matching row counts, including one whose download is still in progress.
	    	return (cur.getCount() > 0);
	    }finally{
		    cur.close();
	    }
	}
	
	
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context ctx) 
		{
			super(ctx, DB_NAME, null, DB_VER);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Upgrading drops every stored mapping instead of migrating it.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TBL);
			onCreate(db);
		}
	}    
}
