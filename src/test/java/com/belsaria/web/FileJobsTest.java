/*
 * Exercises saving a torrent's file to the device. It covers the WiFi check, cancelling a running
 * transfer, a cancel confirmed after the transfer ended, opening and streaming the saved file, and
 * the downloads screen. openClipFiles reaches the file through Main, Labels, Torrents, TorrentView
 * and TorrentFiles. A null downloadTask marks the end of a transfer.
 */
package com.belsaria.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belsaria.common.ConnectionManager;
import com.belsaria.common.FileStoreManager;
import com.belsaria.common.StoreManager;
import com.belsaria.model.TorrentFile;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Downloads of a file large enough to be cancelled while it runs. */
public class FileJobsTest extends StandInTestCase {

    /**
     * 32 * 1024 * 1024 = 33554432 bytes, which the downloads screen shows as 32.00 MB.
     */
    private static final int CLIP_SIZE = 32 * 1024 * 1024;

    @Override
    protected void fillFolder(File folder, int clipSize) throws IOException {
        // The clipSize argument is replaced by CLIP_SIZE, so every test here gets the large file.
        super.fillFolder(folder, CLIP_SIZE);
    }

    private TorrentFiles openClipFiles() {
        Main main = loginToMain();
        main.findViewById(R.id.labels_label).performClick();
        Labels labels = follow(main, Labels.class);
        ListView lv = labels.findViewById(R.id.label_list);
        // The first label and its first torrent lead to clip.mp4, as the file name check in the
        // test confirms.
        lv.getAdapter().getView(0, null, lv).performClick();
        Torrents movies = follow(labels, Torrents.class);
        lv = movies.findViewById(R.id.torrent_list);
        lv.getAdapter().getView(0, null, lv).performClick();
        TorrentView view = follow(movies, TorrentView.class);
        view.findViewById(R.id.files_btn).performClick();
        TorrentFiles files = follow(view, TorrentFiles.class);
        waitFor("files", () -> files.findViewById(R.id.torrent_files_list).getVisibility() == View.VISIBLE);
        return files;
    }

    private static View row(TorrentFiles files) {
        ListView lv = files.findViewById(R.id.torrent_files_list);
        return lv.getAdapter().getView(0, null, lv);
    }

    private static TorrentFile clip(TorrentFiles files) {
        ListView lv = files.findViewById(R.id.torrent_files_list);
        return (TorrentFile) lv.getAdapter().getItem(0);
    }

    private static File saved() {
        return new File(FileStoreManager.getInstance().rootPath, "clip.mp4");
    }

    @Test
    public void torrentFilesDownloadCancelOpenAndStream() {
        TorrentFiles files = openClipFiles();
        assertEquals("clip.mp4", text(row(files), R.id.torrent_file_item_name));
        ViewGroup downloads = files.findViewById(R.id.torrent_file_downloads);

        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // With WiFi off, the action is refused with a dialog and no download row is added.
        wifi.setWifiEnabled(false);
        row(files).findViewById(R.id.torrent_file_item_action).performClick();
        assertEquals("Please enable WiFi to download file.", latestDialogMessage());
        assertEquals(0, downloads.getChildCount());
        wifi.setWifiEnabled(true);

        row(files).findViewById(R.id.torrent_file_item_action).performClick();
        assertEquals(1, downloads.getChildCount());
        // Clicking the running download's row asks for cancellation through a dialog, which is
        // confirmed below.
        downloads.getChildAt(0).performClick();
        File part = new File(saved().getPath() + FileStoreManager.PART_EXT);
        // Busy-waiting until the .part file has data makes the cancel hit a running transfer. The
        // next line checks that less than a quarter, 8 MiB, has arrived.
        while (part.length() == 0)
            Thread.yield();
        assertTrue("still running", part.length() < CLIP_SIZE / 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A cancelled download clears downloadTask, removes its row and deletes the partial file,
        // so the file does not count as downloaded.
        waitFor("cancel", () -> clip(files).downloadTask == null);
        assertEquals(0, downloads.getChildCount());
        assertFalse(FileStoreManager.getInstance().hasBeenDownloaded(clip(files)));
        assertFalse(part.exists());

        row(files).findViewById(R.id.torrent_file_item_action).performClick();
        downloads.getChildAt(0).performClick();
        waitFor("download", () -> clip(files).downloadTask == null);
        // This dialog is confirmed only after the transfer has ended, so the complete file of
        // CLIP_SIZE bytes must stay in place.
        AlertDialog late = ShadowAlertDialog.getLatestAlertDialog();
        late.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("late cancel", () -> !late.isShowing());
        assertEquals(CLIP_SIZE, saved().length());
        assertEquals("clip.mp4", FileStoreManager.getInstance().getDownloadedFilename(clip(files)));
        assertEquals(0, downloads.getChildCount());

        // Once the file is saved, the same action opens it in a viewer with a video/mp4 type.
        row(files).findViewById(R.id.torrent_file_item_action).performClick();
        Intent viewer = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(saved()), viewer.getData());
        assertEquals("video/mp4", viewer.getType());

        // With streaming on, a play button appears. Its intent points at the proxy with service
        // STREAMING and carries the session's GUID cookie as a query parameter.
        StoreManager.getInstance().putBoolean("streaming", true);
        View play = row(files).findViewById(R.id.torrent_file_item_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        Intent stream = shadowOf(files).getNextStartedActivity();
        Uri uri = stream.getData();
        assertEquals("/client/proxy", uri.getPath());
        assertEquals("STREAMING", uri.getQueryParameter("service"));
        assertEquals(ConnectionManager.getInstance().getCookieValue("GUID"), uri.getQueryParameter("GUID"));
        assertEquals("video/mp4", stream.getType());
    }

    @Test
    public void downloadsScreenShowsRunningAndSavedFiles() {
        TorrentFiles files = openClipFiles();
        row(files).findViewById(R.id.torrent_file_item_action).performClick();
        select(files, R.id.downloads);
        FileBrowser running = follow(files, FileBrowser.class);
        // While the transfer runs, the downloads screen lists it under ongoing_downloads.
        assertEquals(1, ((ViewGroup) running.findViewById(R.id.ongoing_downloads)).getChildCount());

        waitFor("download", () -> clip(files).downloadTask == null);
        select(files, R.id.downloads);
        FileBrowser browser = follow(files, FileBrowser.class);
        ListView lv = browser.findViewById(R.id.downloads_list);
        View saved = lv.getAdapter().getView(0, null, lv);
        assertEquals("clip.mp4", text(saved, R.id.download_item_name));
        // The saved file's row shows its size, CLIP_SIZE formatted as 32.00 MB, and the running
        // list is empty again.
        assertEquals("32.00 MB", text(saved, R.id.download_item_desc));
        assertEquals(0, ((ViewGroup) browser.findViewById(R.id.ongoing_downloads)).getChildCount());

        saved.findViewById(R.id.download_item_action).performClick();
        Intent viewer = shadowOf(browser).getNextStartedActivity();
        assertEquals(Uri.fromFile(saved()), viewer.getData());
    }
}
