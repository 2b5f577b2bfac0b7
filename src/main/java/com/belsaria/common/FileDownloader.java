/*
 * Downloads one torrent file from the remote client over HTTP as an AsyncTaskManager task and
 * keeps the download record and on-screen progress row in step with it. The constructor reserves a
 * unique local path; onTaskStart records a row under that base name plus the part extension,
 * runTask streams data into the part file, and onTaskDone renames the file and moves the row to
 * the final name. Cancellation and errors delete both the part file and the row. The static
 * helpers build progress views and reattach them to tasks still referenced from each TorrentFile's
 * downloadTask, which stop clears when a download ends.
 */
package com.belsaria.common;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsaria.model.TorrentFile;
import com.belsaria.web.R;

import java.io.File;
import java.util.ArrayList;

public class FileDownloader implements AsyncTaskManager.Taskable {
	public DownloadViewHolder holder;
	private TorrentFile tf;
	private HttpUtils.Request req = null;
	private String downloadFileName;
	private ArrayAdapter<TorrentFile> adapter;
	
	public FileDownloader(TorrentFile file, DownloadViewHolder h, ArrayAdapter<TorrentFile> adapter){
		tf = file;
		holder = h;
		this.adapter = adapter;
		// Picked once, so the part file, the final file and the database row all derive from the
		// same absolute path.
		downloadFileName = FileStoreManager.getInstance().getDownloadFileName(tf.filename);
	}
	
	@Override
	public String getName() {
		// The local path differs for each download, so two downloads of equally named files get
		// different task names.
		return FileDownloader.class.getName() + "." + downloadFileName;
	}

	@Override
	public void onTaskStart() throws UTException {
		Util.popUp("Downloading " + tf.filename);
		FileStoreManager.getInstance().onFileDownloadStart(tf, Util.basename(downloadFileName));
	}

	@Override
	public Util.Result runTask(AsyncTaskManager.Task task) throws UTException {
		String[][] urlParams = 
		{{"sid",tf.tor.sid},
		{"file", tf.index + ""},
		{"service","DOWNLOAD"},
		{"qos", "0"}};
		
		req = new HttpUtils.Request("GET", "/client/proxy");
		req.urlParams = urlParams;
		req.encrypted = false;
		req.saveFile = true;
		req.asyncTask = task;
		req.readTimeout = 16;
		// The response is written to the path with the part extension, matching the name
		// onTaskStart stored in the database.
		req.data.put("filename", downloadFileName + FileStoreManager.PART_EXT);
		return req.connect();
	}
	
	private void stop(){
		if(req != null){
			req.cancel();
			req = null;
		}
		// Clearing downloadTask tells the listener setup and the cancel dialog that no task runs
		// for this file anymore.
		tf.downloadTask = null;
	}

	@Override
	public void onTaskDone(Util.Result result) throws UTException {
		stop();
		File f = new File(downloadFileName + FileStoreManager.PART_EXT);
		// The part file takes the final name, and the database row then moves from base name plus
		// part extension to the plain base name.
		f.renameTo(new File(downloadFileName));
		removeDownloadView();
		FileStoreManager.getInstance().onFileDownloadDone(tf, Util.basename(downloadFileName));
		Util.popUp("Saved " + tf.filename);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTaskCancelled() {
		stop();
		Util.popUp("Download cancelled.");
		removeDownloadView();
		File f = new File(downloadFileName + FileStoreManager.PART_EXT);
		// The row is deleted by the same base name plus part extension that onTaskStart inserted.
		FileStoreManager.getInstance().deleteDownload(Util.basename(downloadFileName) + FileStoreManager.PART_EXT);
		if(f.exists())
			f.delete();
	}

	@Override
	public void onTaskError(UTException err) {
		stop();
		File f = new File(downloadFileName + FileStoreManager.PART_EXT);
		if(f.exists())
			f.delete();
		FileStoreManager.getInstance().deleteDownload(Util.basename(downloadFileName) + FileStoreManager.PART_EXT);
		// The dialog uses the holder's view context, so holder must still point at a view when an
		// error arrives.
		Util.showErrorDialog(holder.view.getContext(), "Failed to download " + downloadFileName, Util.DLG_MODE.AD_ERR);
		removeDownloadView();
	}
	
	private void removeDownloadView(){
		ViewGroup vg = (ViewGroup)holder.view.getParent();
		if(vg != null)
			vg.removeView(holder.view);
	}
	
	public static void showDownloads(ViewGroup layout, ArrayList<TorrentFile> files){
		layout.removeAllViews();
		setupDownloadListeners(files, layout);
	}
	
	public static void cleanupDownloadListeners(ArrayList<TorrentFile> files){
		for(TorrentFile tf : files){
			if(tf.downloadTask != null){
				tf.downloadTask.removeListener();
			}
		}
	}

	public static void setupDownloadListeners(ArrayList<TorrentFile> files, ViewGroup layout) {
		for(TorrentFile tf : files){
			if(tf.downloadTask != null){
				DownloadViewHolder holder = setupDownloadHolder(layout.getContext(), tf);
				if(tf.downloadTask != null){
					((FileDownloader)tf.downloadTask.getTaskable()).holder = holder;
					addDownload(layout, holder);
					tf.downloadTask.setListener(holder.listener);
				}
			}
		}
	}
	
	public static AsyncTaskManager.AsyncTaskProgressListener getDownloadListener(final ProgressBar pb, final TextView tv){
		return new AsyncTaskManager.AsyncTaskProgressListener() {
			@Override
			public void onTaskUpdate(Integer val) {
				// val is a percentage; the first update turns the bar from indeterminate to
				// determinate.
				tv.setText(val + "%");
				pb.setIndeterminate(false);
				pb.setProgress(val);
			}
		};
	}

	public static void addDownload(ViewGroup layout, DownloadViewHolder holder) {
		// Inserts before the current last child; on an empty layout the index is -1, which
		// appends. A hidden layout is shown once a row is added.
		layout.addView(holder.view, layout.getChildCount() - 1);
		if(layout.getVisibility() == View.GONE){
			layout.setVisibility(View.VISIBLE);
		}
	}
	
	public static DownloadViewHolder setupDownloadHolder(final Context ctx, final TorrentFile tf){
		LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = vi.inflate(R.layout.torrent_file_download_item, null);
		
		TextView tv = v.findViewById(R.id.torrent_file_download_name);
		tv.setText(tf.filename);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Util.showConfirmDialog(ctx, "", "Cancel Download?", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download may have ended while the dialog was open.
						if(tf.downloadTask != null)
							tf.downloadTask.cancel(true);
						// The row is removed here as well, even when no task was left to cancel.
						ViewGroup vg = (ViewGroup)v.getParent();
						if(vg != null)
							vg.removeView(v);
					}
				});
			}
		});
		DownloadViewHolder holder = new DownloadViewHolder();
		holder.tf = tf;
		holder.view = v;
		holder.listener = getDownloadListener(v.findViewById(R.id.torrent_file_download_progress),
				v.findViewById(R.id.torrent_file_download_progress_name));
		return holder;
	}
	
	public static class DownloadViewHolder{
		public TorrentFile tf;
		public View view;
		public AsyncTaskManager.AsyncTaskProgressListener listener;
	}
}
