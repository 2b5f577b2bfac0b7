/*
 * Lists downloaded files from the inherited fileMgr and shows torrents that are still downloading.
 * Both lists are read once in onCreate. The ongoing-download views and their listeners are set up
 * in onResume and cleaned up in onPause, so they exist only while the activity is in the
 * foreground.
 */
package com.belsaria.web;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belsaria.common.FileDownloader;
import com.belsaria.model.TorrentFile;

import java.util.ArrayList;

public class FileBrowser extends AuthActivity {

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.downloads);
    // The file array is read only here, so files that appear later are not listed until the
    // activity is created again.
    fla = new FileListAdapter(this, R.layout.downloads_item, fileMgr.getFiles());
    ongoingDownloads = fileMgr.getDownloadingTorrentFiles();
  }

  @Override
  public void onStart() {
    super.onStart();
    setupListView();
  }

  @Override
  public void onResume() {
    super.onResume();
    LinearLayout layout = findViewById(R.id.ongoing_downloads);
    FileDownloader.showDownloads(layout, ongoingDownloads);
  }

  @Override
  public void onPause() {
    super.onPause();
    FileDownloader.cleanupDownloadListeners(ongoingDownloads);
  }

  private void setupListView() {
    lv = findViewById(R.id.downloads_list);
    lv.setItemsCanFocus(false);
    lv.setAdapter(fla);
  }

  // Members
  private ArrayList<TorrentFile> ongoingDownloads;
  private ListView lv;
  private FileListAdapter fla;
}
