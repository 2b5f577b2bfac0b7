/*
 * Drives the account flows end to end against a RemoteAccessServer. They cover launching, login
 * and the stored session, error dialogs, the dashboard's counts and navigation, poll failures with
 * Retry, pausing updates, settings checks and logout. Each test opens activities through inherited
 * helpers and follows the intents they start. Background work is awaited with waitFor before the
 * test asserts on views, dialogs or the StoreManager values the flows write. Most tests start from
 * loginToMain, so they rely on the login path checked here.
 */
package com.belsaria.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;

import com.belsaria.common.ClientStateManager;
import com.belsaria.common.ConnectionManager;
import com.belsaria.common.FileStoreManager;
import com.belsaria.common.StoreManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.RemoteAccessServer;

public class AccountJobsTest extends StandInTestCase {

    @Test
    public void launcherOpensLoginWithTheManagersAndConfigReady() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belsaria.web");
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());
        // store_cookies and update_interval are read below without this test writing them, so GUID
        // and 15 are the values present right after startup.
        Login login = open(Login.class, launch);

        assertNotNull(FileStoreManager.getInstance());
        assertNotNull(ConnectionManager.getInstance());
        assertEquals("GUID", StoreManager.getInstance().getString("store_cookies", ""));
        assertEquals("15", StoreManager.getInstance().getString("update_interval", ""));
        assertEquals(View.VISIBLE, login.findViewById(R.id.username_txt).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.password_txt).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn).getVisibility());
        assertEquals("Learn More", text(login, R.id.help_txt));
        // Before anyone logs in, the logout item stays hidden in the options menu.
        assertFalse(optionsMenu(login).findItem(R.id.logout).isVisible());
        // CreateTorrent must open without a session and not finish itself at once.
        assertFalse(open(CreateTorrent.class, intent(CreateTorrent.class)).isFinishing());
    }

    @Test
    public void logsInWithSrpAndStoresTheSession() {
        // save_password is switched on before login so that the password is stored and can be
        // checked below.
        StoreManager.getInstance().putBoolean("save_password", true);
        Login login = typeAndLogin(USER, PASSWORD);
        // Login finishes itself on success, so isFinishing signals that the background login
        // completed.
        waitFor("login", login::isFinishing);
        assertEquals("Logging in.", text(login, R.id.progress_txt));
        Main main = follow(login, Main.class);

        StoreManager store = StoreManager.getInstance();
        assertEquals(USER, store.getString("username", ""));
        assertEquals(PASSWORD, store.getString("password", ""));
        // A non-empty AESKEY and a cookies value starting with GUID= show that the session key and
        // the cookie named in store_cookies were both kept.
        assertTrue(store.getString("AESKEY", "").length() > 0);
        assertTrue(store.getString("cookies", "").startsWith("GUID="));
        // The first poll after login fills the dashboard. The count of 2 matches the one asserted
        // in the dashboard test below.
        waitFor("first poll", () -> text(main, R.id.all_torrents_count).equals("2"));
    }

    @Test
    public void emptyUserNameAndWrongPasswordEndInErrorDialogs() {
        // An empty user name is refused without any waiting: the dialog is already shown and the
        // login button stays visible.
        Login login = typeAndLogin("", PASSWORD);
        assertEquals("Username not provided.", latestDialogMessage());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn).getVisibility());

        Login again = typeAndLogin(USER, "wrong");
        // A wrong password fails in the background, and the login button reappearing marks the end
        // of that attempt.
        waitFor("refusal", () -> again.findViewById(R.id.login_btn).getVisibility() == View.VISIBLE);
        assertEquals("Username or password is wrong.", latestDialogMessage());
        assertFalse(again.isFinishing());
        // A refused login stores no AESKEY.
        assertEquals("", StoreManager.getInstance().getString("AESKEY", ""));
    }

    @Test
    public void loggedInUserStartingAgainGoesStraightToMain() throws Exception {
        // With a cookie name the server never sends, the restart below also checks that an absent
        // cookie does not stop the stored session from being reused.
        StoreManager.getInstance().putString("store_cookies", "GUID,lang"); // the server sets no lang
        loginToMain();
        // Dropping the singletons and rerunning onCreate imitates a fresh process start, so the
        // session must come back from stored data alone.
        dropSingletons();
        RuntimeEnvironment.getApplication().onCreate();

        Login login = open(Login.class, intent(Login.class));
        // With a stored session, Login finishes at once and forwards to Main without any input.
        assertTrue(login.isFinishing());
        Main main = follow(login, Main.class);
        waitFor("poll with stored cookies", () -> text(main, R.id.all_torrents_count).equals("2"));
    }

    @Test
    public void learnMoreOpensTheHelpUrl() {
        Login login = open(Login.class, intent(Login.class));
        login.findViewById(R.id.learn_more_bar).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        // Tapping the bar hands the help address to another app through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse("http://localhost:8080/help"), next.getData());
    }

    @Test
    public void dashboardShowsCountsAndOpensEachScreen() {
        Main main = loginToMain();
        assertEquals("2", text(main, R.id.all_torrents_count));
        assertEquals("0", text(main, R.id.downloading_count));
        assertEquals("2", text(main, R.id.seeding_count));
        assertEquals("2", text(main, R.id.completed_count));
        assertEquals("1", text(main, R.id.labels_count));
        assertEquals("0", text(main, R.id.feeds_count));

        // The three arrays are parallel, one entry per dashboard row: the row id, the filter extra
        // expected on the started intent, and the screen class. Labels and Feeds send no filter,
        // hence the nulls.
        int[] rows = { R.id.all_torrents_label, R.id.downloading_label, R.id.seeding_label, R.id.completed_label,
                R.id.labels_label, R.id.feeds_label };
        String[] filters = { null, "Downloading", "Seeding", "Completed", null, null };
        Class<?>[] screens = { Torrents.class, Torrents.class, Torrents.class, Torrents.class, Labels.class,
                Feeds.class };
        for (int i = 0; i < rows.length; i++) {
            // Each click starts one activity. getNextStartedActivity consumes it, so each
            // iteration sees only the intent from its own row.
            main.findViewById(rows[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(filters[i], next.getStringExtra("filter"));
        }
    }

    @Test
    public void pollErrorsShowLogoutAndRetry() throws Exception {
        Main main = loginToMain();
        // Stopping the server makes polls fail. The loop below keeps triggering polls until an
        // error dialog appears.
        server.stop();
        waitFor("error dialog", () -> {
            nextPoll();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        assertEquals("Logout", dlg.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Retry", dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // the client comes back without the session: each poll answers 401, and Retry keeps one poll running
        server = new RemoteAccessServer(server.port(), USER, PASSWORD, folder);
        server.start();
        // Two Retry rounds: each click dismisses the latest dialog, and waitFor runs until a
        // different dialog replaces it, meaning the retried poll produced its own error.
        for (int retry = 0; retry < 2; retry++) {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitFor("401 dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        }
        assertEquals("Invalid credentials. Please logout and try again.", latestDialogMessage());
        // Counting shown dialogs before one more poll, then draining tasks and idling the main
        // looper, checks that a single poll adds exactly one dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        nextPoll();
        drainTasks();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pauseAndResumeUpdatesFromTheMenu() {
        Main main = loginToMain();
        ClientStateManager state = ClientStateManager.getInstance();
        MenuItem toggle = optionsMenu(main).findItem(R.id.toggle_update);
        assertTrue(toggle.isVisible());

        main.onOptionsItemSelected(toggle);
        assertEquals("Resume Updates", toggle.getTitle().toString());
        // The test reads a change of cacheId as a completed poll, so an unchanged id after
        // nextPoll shows polling is paused.
        int paused = state.data.getCacheId();
        nextPoll();
        waitFor("idle", () -> true);
        assertEquals(paused, state.data.getCacheId());

        main.onOptionsItemSelected(toggle);
        assertEquals("Pause Updates", toggle.getTitle().toString());
        waitFor("poll after resume", () -> state.data.getCacheId() != paused);
    }

    @Test
    public void settingsCheckTheIntervalDropThePasswordAndShowStreaming() {
        Main main = loginToMain();
        select(main, R.id.settings);
        Settings settings = follow(main, Settings.class);

        Preference interval = settings.findPreference("update_interval");
        Preference.OnPreferenceChangeListener check = interval.getOnPreferenceChangeListener();
        // The interval check refuses a value too small, too large or not numeric, and accepts 30.
        assertFalse(check.onPreferenceChange(interval, "1"));
        assertFalse(check.onPreferenceChange(interval, "7200"));
        assertFalse(check.onPreferenceChange(interval, "soon"));
        assertTrue(check.onPreferenceChange(interval, "30"));

        StoreManager.getInstance().putString("password", PASSWORD);
        Preference save = settings.findPreference("save_password");
        // The listener accepts the change and clears the stored password, as the null read below
        // shows.
        assertTrue(save.getOnPreferenceChangeListener().onPreferenceChange(save, true));
        assertNull(StoreManager.getInstance().getString("password", null));

        assertNotNull(settings.findPreference("streaming"));
        assertEquals("1.0", settings.findPreference("app_version").getSummary().toString());
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() {
        Main main = loginToMain();
        // Logout clears the session pieces: AESKEY, cookies, the connection token and the cached
        // torrents. It keeps the user name, the store_cookies setting and the server address.
        select(main, R.id.logout);
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());

        StoreManager store = StoreManager.getInstance();
        assertEquals("", store.getString("AESKEY", ""));
        assertEquals("", store.getString("cookies", ""));
        assertEquals(USER, store.getString("username", ""));
        assertEquals("GUID", store.getString("store_cookies", ""));
        assertEquals("http://127.0.0.1:" + server.port(), store.getString("server", ""));
        assertFalse(ConnectionManager.getInstance().isTokenSet());
        assertEquals(0, ClientStateManager.getInstance().data.torrents.size());
    }
}
