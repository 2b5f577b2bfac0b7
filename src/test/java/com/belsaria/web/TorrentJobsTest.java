package com.belsaria.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belsaria.common.ClientStateManager;
import com.belsaria.model.Torrent;
import com.belsaria.model.TorrentProperties;
import com.belsaria.model.TorrentStructs.QUICK_STATUS;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TorrentJobsTest extends StandInTestCase {

    private static List<String> rows(ListView list, int nameId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(text(list.getAdapter().getView(i, null, list), nameId));
        return names;
    }

    private static Torrents openRow(Main main, int row) {
        main.findViewById(row).performClick();
        return follow(main, Torrents.class);
    }

    private static TorrentView openTorrent(Torrents list, String name) {
        ListView lv = list.findViewById(R.id.torrent_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (text(row, R.id.torrent_item_name).equals(name))
                row.performClick();
        }
        return follow(list, TorrentView.class);
    }

    private static int resId(android.app.Activity act, int id) {
        return shadowOf(((ImageView) act.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void torrentListsAreFilteredAndSortedFromTheMenu() {
        Main main = loginToMain();
        Torrents all = openRow(main, R.id.all_torrents_label);
        ListView lv = all.findViewById(R.id.torrent_list);
        assertEquals(List.of("clip.mp4", "notes.txt"), rows(lv, R.id.torrent_item_name));

        select(all, R.id.torrent_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(List.of("notes.txt", "clip.mp4"), rows(lv, R.id.torrent_item_name));
        select(all, R.id.torrent_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(List.of("clip.mp4", "notes.txt"), rows(lv, R.id.torrent_item_name));

        Torrents completed = openRow(main, R.id.completed_label);
        assertEquals("Completed Torrents", completed.getTitle().toString());
        assertEquals(2, rows(completed.findViewById(R.id.torrent_list), R.id.torrent_item_name).size());

        Torrents downloading = openRow(main, R.id.downloading_label);
        assertEquals(0, rows(downloading.findViewById(R.id.torrent_list), R.id.torrent_item_name).size());
        assertEquals(View.VISIBLE, downloading.findViewById(R.id.no_torrents_txt).getVisibility());
    }

    @Test
    public void labelsListCountsAndOpensItsTorrents() {
        Main main = loginToMain();
        main.findViewById(R.id.labels_label).performClick();
        Labels labels = follow(main, Labels.class);
        ListView lv = labels.findViewById(R.id.label_list);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Movies", text(row, R.id.label_item_name));
        assertEquals("1", text(row, R.id.label_count));

        row.performClick();
        Torrents movies = follow(labels, Torrents.class);
        assertEquals(List.of("clip.mp4"), rows(movies.findViewById(R.id.torrent_list), R.id.torrent_item_name));
    }

    @Test
    public void torrentViewStartsStopsDeletesAndOpensFiles() {
        Main main = loginToMain();
        TorrentView view = openTorrent(openRow(main, R.id.all_torrents_label), "clip.mp4");
        assertEquals("clip.mp4", text(view, R.id.torrent_name));
        assertEquals("Seeding", text(view, R.id.tor_prop_status));

        assertEquals(R.drawable.up, resId(view, R.id.torrent_state));
        view.findViewById(R.id.quick_action_btn).performClick();
        assertEquals(QUICK_STATUS.STOPPED, torrent("clip.mp4").getQuickStatus());
        assertEquals(R.drawable.complete, resId(view, R.id.torrent_state));
        assertEquals(R.drawable.start, resId(view, R.id.quick_action_btn));
        nextPoll();
        waitFor("counts after stop", () -> text(main, R.id.seeding_count).equals("1"));

        view.findViewById(R.id.quick_action_btn).performClick();
        assertEquals(QUICK_STATUS.SEED, torrent("clip.mp4").getQuickStatus());
        assertEquals(R.drawable.paused, resId(view, R.id.quick_action_btn));

        view.findViewById(R.id.files_btn).performClick();
        assertEquals(TorrentFiles.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.torrent_title).performClick();
        assertNotNull(shadowOf(view).getNextStartedActivity().getStringExtra("hash"));

        view.findViewById(R.id.tor_delete_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("delete", view::isFinishing);
        nextPoll();
        waitFor("counts after delete", () -> text(main, R.id.all_torrents_count).equals("1"));
        assertEquals(0, ClientStateManager.getInstance().data.getLabelCount("Movies"));
    }

    @Test
    public void torrentPropertiesAreReadAndSet() throws Exception {
        Main main = loginToMain();
        ClientStateManager state = ClientStateManager.getInstance();
        Torrent notes = torrent("notes.txt");
        TorrentProperties props = TorrentProperties.fromJSON(state.getTorrentProp(notes).body);
        assertEquals(notes.hash, props.hash);
        assertTrue(props.dhtEnabled && props.dht);
        assertEquals(0, props.dlrate);

        assertEquals(200, state.setTorrentProp(notes, "dlrate", "2048").status);
        assertEquals(2048, TorrentProperties.fromJSON(state.getTorrentProp(notes).body).dlrate);

        assertEquals(200, state.setTorrentProp(notes, "label", "Docs").status);
        assertEquals(200, state.setTorrentProp(torrent("clip.mp4"), "label", "Docs").status);
        nextPoll();
        waitFor("new label", () -> text(main, R.id.labels_count).equals("2"));
        assertEquals(2, state.data.getLabelCount("Docs"));
        assertEquals(0, state.data.getLabelCount("Movies"));
    }
}
