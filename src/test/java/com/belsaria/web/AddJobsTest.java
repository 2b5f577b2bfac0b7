/*
 * Covers the ways torrents and feeds get added. These are a URL typed from the menu, VIEW intents
 * for magnet links, torrent files and RSS feeds, the login detour when nobody is signed in, and a
 * refused upload. It also covers the feed list and feed screens. The test folder gets an extra
 * feed.rss built from ITEM, and feedUrl points at it through the server's proxy. Most adds end
 * with added, which waits for AddData to finish and then triggers a poll so the dashboard counts
 * catch up.
 */
package com.belsaria.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.belsaria.common.ClientStateManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddJobsTest extends StandInTestCase {

    /**
     * The format arguments are title, hash and display name. &amp; is the XML escape for the
     * ampersand inside the magnet link.
     */
    private static final String ITEM = "<item><title>%s</title><link>magnet:?xt=urn:btih:%s&amp;dn=%s</link></item>";

    private File feedFile;

    @Override
    protected void fillFolder(File folder, int clipSize) throws IOException {
        // The base content is created first. feed.rss then shows up as a torrent of its own, which
        // is why torrent("feed.rss") has a sid. For example, the two starting torrents plus
        // feed.rss plus ubuntu give the 4 expected below.
        super.fillFolder(folder, clipSize);
        feedFile = new File(folder, "feed.rss");
        writeFeed("Debian", "Arch");
    }

    private void writeFeed(String... names) throws IOException {
        StringBuilder items = new StringBuilder();
        for (String name : names)
            items.append(String.format(ITEM, name, Integer.toHexString(name.hashCode()) + "0000000000000000", name + ".iso"));
        Files.write(feedFile.toPath(), ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Linux ISOs</title>"
                + items + "</channel></rss>").getBytes());
    }

    private static boolean hasTorrent(String name) {
        return torrent(name) != null;
    }

    /** A VIEW intent as another app sends it, delivered where the manifest says. */
    private static AddData view(Uri data, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, type);
        // Resolving through the package manager checks that the manifest routes this data and type
        // to AddData before the intent is made explicit and the activity opened.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(AddData.class.getName(), target.activityInfo.name);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return open(AddData.class, intent);
    }

    private static void added(Activity add) {
        // AddData finishes once its add is done. The poll that follows makes the new torrent or
        // feed visible on the other screens.
        waitFor("add", add::isFinishing);
        nextPoll();
    }

    /** The first row as the list lays it out on the screen. */
    private static View shownRow(ListView lv) {
        // A ListView creates child views only after measure and layout. A 480 by 800 pass gives it
        // real rows, so getChildAt(0) is the row the list itself shows and long clicks reach its
        // listeners.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        return lv.getChildAt(0);
    }

    private String feedUrl() {
        // The sid of the feed.rss torrent and file=0 pick the file, and service=DOWNLOAD asks the
        // proxy for its contents.
        return "http://127.0.0.1:" + server.port() + "/client/proxy?sid=" + torrent("feed.rss").sid
                + "&file=0&service=DOWNLOAD";
    }

    private static void typeUrl(Activity from, String url) {
        select(from, R.id.add_torrent_url);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dlg).getView()).setText(url);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("dialog", () -> !dlg.isShowing());
    }

    @Test
    public void addsATorrentUrlFromTheMenuAndRefusesOthers() {
        Main main = loginToMain();
        typeUrl(main, "host/a.torrent");
        // Both invalid inputs are refused with a toast and start nothing. The messages carry the
        // text of java.net's URL parsing errors.
        assertEquals("Nothing added: no protocol: host/a.torrent", ShadowToast.getTextOfLatestToast());
        typeUrl(main, "magnet:?xt=urn:btih:abc");
        assertEquals("Nothing added: unknown protocol: magnet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        typeUrl(main, "http://localhost/files/ubuntu.iso.torrent");
        added(follow(main, AddData.class));
        waitFor("poll", () -> text(main, R.id.all_torrents_count).equals("4"));
        assertTrue(hasTorrent("ubuntu.iso.torrent"));
    }

    @Test
    public void viewIntentsAddMagnetsTorrentFilesAndFeeds() throws Exception {
        Main main = loginToMain();
        added(view(Uri.parse("magnet:?xt=urn:btih:0123456789ABCDEF0123&dn=Fedora.iso"), null));

        File torrent = File.createTempFile("demo", ".torrent");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes form a minimal bencoded dictionary: announce, plus info with length 12345,
        // name demo.iso and a four-byte pieces string. The two e's close the info and outer
        // dictionaries. 0xE9 and 0xFF are not valid UTF-8 here, so the file must travel as raw
        // bytes.
        bytes.write("d8:announce4:none4:infod6:lengthi12345e4:name8:demo.iso6:pieces4:".getBytes());
        bytes.write(new byte[] { (byte) 0xE9, 0, (byte) 0xFF, ' ' });
        bytes.write("ee".getBytes());
        Files.write(torrent.toPath(), bytes.toByteArray());
        added(view(Uri.fromFile(torrent), "application/x-bittorrent"));

        added(view(Uri.parse(feedUrl()), "application/rss+xml"));
        waitFor("poll", () -> text(main, R.id.feeds_count).equals("1"));
        assertTrue(hasTorrent("Fedora.iso"));
        assertTrue(hasTorrent("demo.iso"));
        // The 5 is the two starting torrents, feed.rss, Fedora.iso and demo.iso. The subscribed
        // feed is counted under feeds_count instead.
        assertEquals("5", text(main, R.id.all_torrents_count));
        assertEquals("Linux ISOs", ClientStateManager.getInstance().data.feeds.get(0).name);

        // An AddData started without data finishes and sends the user on to Main.
        AddData nothing = open(AddData.class, intent(AddData.class));
        assertTrue(nothing.isFinishing());
        assertEquals(Main.class.getName(), shadowOf(nothing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewIntentLogsInFirstWhenNobodyIs() {
        AddData add = view(Uri.parse("magnet:?xt=urn:btih:0123456789ABCDEF0123&dn=Fedora.iso"), null);
        Intent toLogin = shadowOf(add).getNextStartedActivity();
        // doReturn=1 makes Login come back with RESULT_OK instead of opening Main, as checked
        // below.
        assertEquals(1, toLogin.getIntExtra("doReturn", 0));

        Login login = open(Login.class, toLogin);
        ((EditText) login.findViewById(R.id.username_txt)).setText(USER);
        ((EditText) login.findViewById(R.id.password_txt)).setText(PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        waitFor("login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Robolectric does not deliver the result by itself. receiveResult hands Login's RESULT_OK
        // back so AddData can go on with the add.
        shadowOf(add).receiveResult(toLogin, Activity.RESULT_OK, null);
        waitFor("add", add::isFinishing);
        open(Main.class, intent(Main.class));
        waitFor("poll", () -> hasTorrent("Fedora.iso"));
    }

    @Test
    public void aRefusedAddEndsInTheErrorDialog() throws Exception {
        loginToMain();
        File torrent = File.createTempFile("broken", ".torrent");
        Files.write(torrent.toPath(), "not bencoded".getBytes());
        AddData add = view(Uri.fromFile(torrent), "application/x-bittorrent");
        waitFor("refusal", add::isFinishing);
        // The HTTP status line of the refused upload becomes the dialog text.
        assertEquals("400 Bad Request", latestDialogMessage());
    }

    @Test
    public void feedsListOpensUpdatesAndRemovesFeeds() throws Exception {
        Main main = loginToMain();
        main.findViewById(R.id.feeds_label).performClick();
        Feeds feeds = follow(main, Feeds.class);
        waitFor("empty text", () -> feeds.findViewById(R.id.no_feeds_txt).getVisibility() == View.VISIBLE);

        added(view(Uri.parse(feedUrl()), "application/rss+xml"));
        ListView lv = feeds.findViewById(R.id.feeds_list);
        waitFor("feed listed", () -> lv.getVisibility() == View.VISIBLE);
        // Calling getView with no convert view builds a fresh row, enough for reading its texts.
        // The count of 2 matches the two items first written to feed.rss.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Linux ISOs", text(row, R.id.feeds_item_name));
        assertEquals("2", text(row, R.id.feeds_count));

        row.performClick();
        Feed feed = follow(feeds, Feed.class);
        assertEquals(2, ((ListView) feed.findViewById(R.id.feed_item_list)).getAdapter().getCount());

        // feed.rss gets a third item, and entry 1 of the long-press menu refreshes the feed, so
        // its count moves from 2 to 3.
        writeFeed("Debian", "Arch", "Mint");
        assertTrue("long press consumed", shownRow(lv).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("3", text(lv.getAdapter().getView(0, null, lv), R.id.feeds_count));

        shownRow(lv).performLongClick();
        // Entry 0 removes the feed. The adapter empties at once, while the empty text returns only
        // after the next poll.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, lv.getAdapter().getCount());
        nextPoll();
        waitFor("empty again", () -> feeds.findViewById(R.id.no_feeds_txt).getVisibility() == View.VISIBLE);
    }

    @Test
    public void feedItemPlusAddsItsUrl() {
        Main main = loginToMain();
        added(view(Uri.parse(feedUrl()), "application/rss+xml"));
        waitFor("poll", () -> text(main, R.id.feeds_count).equals("1"));
        main.findViewById(R.id.feeds_label).performClick();
        Feeds feeds = follow(main, Feeds.class);
        ListView lv = feeds.findViewById(R.id.feeds_list);
        lv.getAdapter().getView(0, null, lv).performClick();
        Feed feed = follow(feeds, Feed.class);

        ListView items = feed.findViewById(R.id.feed_item_list);
        View debian = items.getAdapter().getView(0, null, items);
        ImageView plus = debian.findViewById(R.id.feed_item_action);
        assertEquals(R.drawable.plus, shadowOf(plus.getDrawable()).getCreatedFromResId());
        // Tapping plus switches the item's icon to complete, and Feed then starts AddData with the
        // item's link.
        plus.performClick();
        View after = items.getAdapter().getView(0, null, items);
        assertEquals(R.drawable.complete,
                shadowOf(((ImageView) after.findViewById(R.id.feed_item_action)).getDrawable()).getCreatedFromResId());

        added(follow(feed, AddData.class));
        waitFor("poll", () -> hasTorrent("Debian.iso"));
    }
}
