/*
 * Screen listing the files of one torrent, which is looked up in shared state by the hash passed
 * in the launch intent. If the torrent already holds files, they are shown at once. Otherwise one
 * background task posts an encrypted getfiles request, parses a successful reply into the
 * torrent's file list and then shows the list. The adapter reads from the same torrent object, so
 * added files appear after notifyDataSetChanged. Download views are attached in onResume and their
 * listeners removed in onPause.
 */
package com.belsaria.web;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaria.common.AsyncTaskManager;
import com.belsaria.common.ClientStateManager;
import com.belsaria.common.FileDownloader;
import com.belsaria.common.HttpUtils;
import com.belsaria.common.UTException;
import com.belsaria.common.Util;
import com.belsaria.model.Torrent;
import com.belsaria.model.TorrentFileListAdapter;

import java.net.HttpURLConnection;

public class TorrentFiles extends AuthActivity implements AsyncTaskManager.Taskable {
    private Torrent torrent;
    private TextView loading;
    private ListView lv;
    private TorrentFileListAdapter tfla;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String hash = getIntent().getExtras().getString("hash");
        // The torrent object comes from ClientStateManager, so files added to it here are still
        // there on a later visit.
        this.torrent = ClientStateManager.getInstance().data.getTorrent(hash);

        setContentView(R.layout.torrent_files);

        loading = findViewById(R.id.torrent_files_loading_txt);
        lv = findViewById(R.id.torrent_files_list);
        lv.setItemsCanFocus(false);
        tfla = new TorrentFileListAdapter(this, R.id.torrent_file_item, this.torrent);
        lv.setAdapter(tfla);
    }

    @Override
    public void onStart() {
        super.onStart();
        // if we been here use the prefetched file list
        if(torrent.files.size() > 0) {
        	showFiles();
        } else {
            new AsyncTaskManager.Task(this).execute();
        }
    }
    
    @Override 
    public void onResume() {
        super.onResume();
        LinearLayout downloadRootLayout = this.findViewById(R.id.torrent_file_downloads);
        FileDownloader.showDownloads(downloadRootLayout, this.torrent.files);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        FileDownloader.cleanupDownloadListeners(this.torrent.files);
    }

    public String getName() { return TorrentFiles.class.getName(); }

    /* Taskable methods */
    public void onTaskStart() throws UTException { }
    public Util.Result runTask(AsyncTaskManager.Task task) throws UTException { return getFileData(); }
    public void onTaskDone(Util.Result result) throws UTException {
        // Any status other than 200 shows a warning but still shows the list, which then holds
        // whatever files the torrent already had.
        if(result.status == HttpURLConnection.HTTP_OK) {
            torrent.addFilesFromJSON(result.body);
        } else {
            Util.showErrorDialog(this, "Could not retrieve files list.", Util.DLG_MODE.AD_WARN);
        }
        showFiles();
    }
    public void onTaskCancelled() {}
    /**
     * A thrown error, unlike a bad status, closes the screen after the warning.
     */
    public void onTaskError(UTException err) {
        Util.showErrorDialog(this, "Could not retrieve files list.", Util.DLG_MODE.AD_WARN);
        finish();
    }

    private HttpUtils.Response getFileData() throws UTException {
        // The parameters name the getfiles action and this torrent's hash, and the request is sent
        // encrypted.
        String[][] params = { {"action", "getfiles"}, {"hash", torrent.hash} };
        HttpUtils.Request req = new HttpUtils.Request("POST", "/client/gui/");
        req.urlParams = params;
        req.encrypted = true;

        return req.connect();
    }

    private void showFiles() {
        // show files
        if(lv.getVisibility() != View.VISIBLE){
            loading.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        }
        tfla.notifyDataSetChanged();
    }
}
