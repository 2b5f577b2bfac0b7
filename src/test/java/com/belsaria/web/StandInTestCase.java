package com.belsaria.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belsaria.common.ClientStateManager;
import com.belsaria.common.ConfigManager;
import com.belsaria.common.StoreManager;
import com.belsaria.model.Torrent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.RemoteAccessServer;

/**
 * Runs the app in Robolectric against the stand-in server, started on a free port with a folder
 * of its own. The managers are process-wide singletons: they are dropped after each test, as a new
 * process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestCase {
    protected static final String USER = "admin";
    protected static final String PASSWORD = "s3cret";

    protected RemoteAccessServer server;
    protected File folder;

    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("standin").toFile();
        fillFolder(folder, 5000);
        server = new RemoteAccessServer(0, USER, PASSWORD, folder);
        server.start();
        pointAtServer();
    }

    /** The server's torrents: notes.txt, and clip.mp4 labelled Movies. */
    protected void fillFolder(File folder, int clipSize) throws IOException {
        Files.write(new File(folder, "notes.txt").toPath(), "plain notes".getBytes());
        new File(folder, "Movies").mkdir();
        Files.write(new File(folder, "Movies/clip.mp4").toPath(), new byte[clipSize]);
    }

    /** The setting that a user would change: the server address, here this machine's port. */
    protected void pointAtServer() {
        String base = "http://127.0.0.1:" + server.port();
        ConfigManager.getInstance().setProperty("server", base);
        StoreManager.getInstance().putString("server", base);
        StoreManager.getInstance().putString("stream_url_base", base + "/client/proxy");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // tasks still queued by this test's activities end before the next test starts
        drainTasks();
        dropSingletons();
    }

    /** Waits until the tasks queued so far have run in the background. */
    protected static void drainTasks() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(60, TimeUnit.SECONDS);
    }

    /** Forgets the process-wide managers, as a new process would. */
    protected static void dropSingletons() throws Exception {
        for (String name : new String[] { "com.belsaria.common.StoreManager", "com.belsaria.common.ConfigManager",
                "com.belsaria.common.FileStoreManager", "com.belsaria.common.CipherManager",
                "com.belsaria.common.ConnectionManager", "com.belsaria.common.ClientStateManager",
                "com.belsaria.common.AsyncTaskManager", "com.belsaria.common.SettingsChangeManager" }) {
            Field f = Class.forName(name).getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the next poll run, as the update interval passing would. */
    protected static void nextPoll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    }

    /** Starts an activity as Android would, with the window focus a device gives it. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /** Opens the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity act, int id) {
        return text(act.getWindow().getDecorView(), id);
    }

    /** The options menu as the activity builds and prepares it. */
    protected static Menu optionsMenu(Activity act) {
        Menu menu = new PopupMenu(act, act.getWindow().getDecorView()).getMenu();
        act.onCreateOptionsMenu(menu);
        act.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks a menu item that the activity shows. */
    protected static void select(Activity act, int id) {
        MenuItem item = optionsMenu(act).findItem(id);
        assertTrue(item.isVisible());
        act.onOptionsItemSelected(item);
    }

    /** The torrent of that name in the app's client data, or null. */
    protected static Torrent torrent(String name) {
        for (Torrent t : ClientStateManager.getInstance().data.torrents)
            if (t.name.equals(name))
                return t;
        return null;
    }

    protected static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** Types the credentials into Login, taps Login and waits for the four SRP steps. */
    protected Login typeAndLogin(String user, String password) {
        Login login = open(Login.class, intent(Login.class));
        ((EditText) login.findViewById(R.id.username_txt)).setText(user);
        ((EditText) login.findViewById(R.id.password_txt)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    /** Logs in from the launcher activity and opens Main after its first poll. */
    protected Main loginToMain() {
        Login login = typeAndLogin(USER, PASSWORD);
        waitFor("login", login::isFinishing);
        Main main = follow(login, Main.class);
        waitFor("first poll", () -> main.findViewById(R.id.all_torrents_count).getVisibility() == View.VISIBLE);
        return main;
    }
}
