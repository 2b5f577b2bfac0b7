package com.belsaria.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteDatabase;

import com.belsaria.common.CipherManager;
import com.belsaria.common.CryptoException;
import com.belsaria.common.FileStoreManager;
import com.belsaria.common.StoreManager;
import com.belsaria.common.UTException;
import com.belsaria.model.Torrent;
import com.belsaria.model.TorrentStructs.DRAWABLE_STATUS;
import com.belsaria.srp.SRP6Client;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on, where one wrong branch gives a wrong screen. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void dropSingletons() throws Exception {
        StandInTestCase.dropSingletons();
    }

    private static Torrent torrent(int status, int progress) {
        Torrent t = new Torrent();
        t.status = status;
        t.progress = progress;
        return t;
    }

    @Test
    public void displayStatusFollowsTheStatusFlagsAndProgress() {
        assertEquals(DRAWABLE_STATUS.DOWN, torrent(1 | 8, 500).getDisplayStatus());
        assertEquals("stop", torrent(1 | 8, 500).getQuickAction());
        assertEquals(DRAWABLE_STATUS.PAUSED, torrent(1 | 32, 500).getDisplayStatus());
        assertEquals(DRAWABLE_STATUS.UP, torrent(1 | 8, 1000).getDisplayStatus());
        assertEquals(DRAWABLE_STATUS.QUEUED_DOWN, torrent(64, 500).getDisplayStatus());
        assertEquals(DRAWABLE_STATUS.STOPPED, torrent(8, 500).getDisplayStatus());
        assertEquals("start", torrent(8, 500).getQuickAction());
        assertEquals(DRAWABLE_STATUS.COMPLETE, torrent(8, 1000).getDisplayStatus());
    }

    @Test
    public void etaOfAWeekOrMoreShowsWeeksAndDays() {
        Torrent t = torrent(1 | 8, 500);
        t.eta = 8 * 86400 + 3 * 3600;
        assertEquals("1w 1d", t.getETA());
    }

    @Test
    public void aSecondDownloadOfTheSameNameGetsTheNextNumber() throws Exception {
        FileStoreManager files = FileStoreManager.getInstance();
        assertEquals(files.rootPath + File.separator + "clip.mp4", files.getDownloadFileName("Movies/clip.mp4"));
        new File(files.rootPath, "clip.mp4" + FileStoreManager.PART_EXT).createNewFile();
        assertEquals(files.rootPath + File.separator + "clip.1.mp4", files.getDownloadFileName("clip.mp4"));
        for (String stored : new String[] { "clip.mp4", "clip.1.mp4", "clip.2.mp4" })
            new File(files.rootPath, stored).createNewFile();
        assertEquals(files.rootPath + File.separator + "clip.3.mp4", files.getDownloadFileName("clip.mp4"));
        assertThrows(UTException.class, () -> files.getMimeType("README"));
    }

    @Test
    public void downloadsTableOfAnOlderVersionIsUpgraded() {
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("downloads", 0, null);
        old.execSQL("create table filemap(_id integer primary key autoincrement, hash varchar(40) not null,"
                + "filename varchar(40) not null,localname varchar(256) not null)");
        old.setVersion(1);
        old.close();
        assertEquals(0, FileStoreManager.getInstance().getDownloadingTorrentFiles().size());
    }

    @Test
    public void encryptedBodiesKeepEveryByteAndNeverReuseTheKeystream() throws Exception {
        // A 20-byte session key: 16 bytes of AES key, then 4 bytes for the counter.
        StoreManager.getInstance().putString("AESKEY", "5753854965885600108575829560559299546819203860");
        CipherManager cipher = CipherManager.getInstance();
        String block = "message number 1"; // under this key its last byte encrypts to zero
        assertEquals(block, cipher.decrypt(cipher.encrypt(block), cipher.getInternalIVOffset()));

        String body = "0123456789abcdef0123456789abcdef--";
        String first = cipher.encrypt(body);
        assertEquals(body, cipher.decrypt(first, cipher.getInternalIVOffset()));
        String second = cipher.encrypt(body);
        assertNotEquals(first.substring(32, 64), second.substring(0, 32));
    }

    @Test
    public void srpRefusesAServerValueOfZeroModN() throws Exception {
        BigInteger n = BigInteger.valueOf(23);
        SRP6Client client = new SRP6Client();
        client.init(n, BigInteger.valueOf(5), new SecureRandom());
        client.generateClientCredentials(new byte[] { 1 }, "user".getBytes(), "pass".getBytes());
        assertThrows(CryptoException.class, () -> client.calculateSecret(n.multiply(BigInteger.valueOf(3))));
    }
}
