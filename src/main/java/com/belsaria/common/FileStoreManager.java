/*
 * Owns the folder where downloaded files are saved and the database of download records, as a
 * single shared instance. createInstance must run first; getInstance returns null until it has.
 * The folder is uTorrentDownloads/files on mounted external storage, otherwise the app's internal
 * files folder, and is created if missing. Files still downloading end in the part extension;
 * getFiles leaves them out, and the download callbacks store base names with or without that
 * extension in the database.
 */
package com.belsaria.common;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.belsaria.model.TorrentFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class FileStoreManager {

	public static final String DIRNAME = "uTorrentDownloads";
	
	public static final String PART_EXT = ".!ut";

	private static FileStoreManager _instance = null;

	private Context ctx = null;
	
	private File rootDir = null;
	
	public final String rootPath;
	
	private DBAdapter dba;
	
	public static FileStoreManager createInstance(Context ctx) throws UTException{
		// Later calls return the existing instance and ignore their context.
		if(_instance == null){
			_instance = new FileStoreManager(ctx);
		}
		return _instance;
	}

	public static FileStoreManager getInstance() {
		return _instance;
	}

	public static boolean isSDCardAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public void terminate(){
		dba.close();
	}

	private FileStoreManager(Context c) throws UTException 
	{
		try {
			this.ctx = c;
			if (FileStoreManager.isSDCardAvailable()) 
			{
				File dir = new File(Environment.getExternalStorageDirectory().getCanonicalPath(), DIRNAME + File.separator + "files");
				this.rootDir = dir;
			}
			else 
			{
				this.rootDir = this.ctx.getFilesDir();
			}
			if (!this.rootDir.exists()) 
			{
				// A folder that cannot be created fails construction with UTException, as does an
				// I/O error while resolving its canonical path.
				if(!this.rootDir.mkdirs())
					throw new UTException("Failed to make store");
			}
			rootPath = this.rootDir.getCanonicalPath();
		} catch (IOException e) {
			throw new UTException(e);
		}
		this.dba =  new DBAdapter(c);
	}
	
	public void onFileDownloadStart(TorrentFile tf, String localname) throws UTException{
		// The row stores the base name with the part extension, the name the file has while it
		// downloads.
		if(dba.insertDownload(tf, localname + PART_EXT) < 0)
			throw new UTException("Failed to add download data.");
	}
	
	public void onFileDownloadDone(TorrentFile tf, String localname) throws UTException{
		if(dba.updateDownload(tf, localname + PART_EXT, localname) < 0)
			throw new UTException("Failed to add download data.");
	}
	
	public void deleteDownload(String filename){
		dba.deleteDownload(filename);
	}
	
	/**
	 * Returns an absolute path in rootPath for the base name of fn. If a stored file starts with
	 * the same base, the highest counter among the stored copies and their part files is
	 * incremented; if none has a counter, 1 is used. For example, for "a.mkv", stored "a.mkv",
	 * "a.1.mkv" and "a.3.mkv" give "a.4.mkv", and "a.mkv" alone gives "a.1.mkv".
	 */
	public String getDownloadFileName(String fn){
		String s = null;
		String name = new File(fn).getName();
		final String[] parts = Util.getNameExt(name);
		File[] files = rootDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// A prefix match, so "ab.mkv" also passes for base "a"; the equality check below
				// discards it, but its presence alone still makes "a.mkv" become "a.1.mkv".
				return filename.startsWith(parts[0]);
			}	
		});
		if(files == null || files.length == 0){
			s = rootPath + File.separator + name;
		}else{
			int ctr = 0;
			for(File f : files){
				// Removing the part extension lets copies still downloading, such as
				// "a.2.mkv.!ut", count toward the highest counter.
				String nf = f.getName().replace(PART_EXT, "");
				String[] nameParts = Util.getNameExt(Util.getNameExt(nf)[0]);
				// Only a numeric inner extension after the same base is a counter.
				if(nameParts[0].equals(parts[0]) && nameParts[1].matches("\\.[0-9]+")){
					ctr = Math.max(ctr, Integer.parseInt(nameParts[1].substring(1, nameParts[1].length())));
				}
			}
			s = rootPath + File.separator + parts[0] + "." + (ctr + 1) + parts[1];
		}
		return s;
	}
	
	public boolean hasBeenDownloaded(TorrentFile tf){
		return dba.exists(tf.tor.hash, tf.filename); 
	}
	
	public String getDownloadedFilename(TorrentFile tf){
		return dba.getLocalFilename(tf.tor.hash, tf.filename);
	}
	
	public boolean isBeingDownloaded(String fn){
		// fn is taken relative to the store folder.
		File f = new File(rootPath, fn + PART_EXT);
		return f.exists();
	}
	
	public File[] getFiles() {
		File[] files = rootDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return !filename.endsWith(PART_EXT);
			}	
		});
		// listFiles returns null when the folder cannot be read; an empty array is returned
		// instead.
		if(files == null)
			files =  new File[0];
		return files;
	}
	
	public ArrayList<TorrentFile> getDownloadingTorrentFiles(){
		return dba.getPartialDownloads();
	}

	public String getMimeType(String fn) throws UTException{
		String ext = Util.getNameExt(fn)[1];
		// Drops the leading dot, so "song.mp3" gives ".mp3" and then "mp3"; a name without an
		// extension is looked up with an empty string.
		ext = ext.length() == 0 ? ext : ext.substring(1, ext.length());
		String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if(m == null){
			throw new UTException("Mimetype not found.");
		}
		return m;
	}

	public Uri getUri(String fn) throws UTException {
		File f = new File(rootPath, fn);
		if(!f.exists()){
			throw new UTException("File not found");
		}
		// Builds a file Uri for the path inside the store folder.
		return Uri.fromFile(f);
	}
}
