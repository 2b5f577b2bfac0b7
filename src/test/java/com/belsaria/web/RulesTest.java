package com.belsaria.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.belsaria.common.CryptoException;
import com.belsaria.common.FileStoreManager;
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
    public void aSecondDownloadOfTheSameNameGetsTheNextNumber() throws Exception {
        FileStoreManager files = FileStoreManager.getInstance();
        assertEquals(files.rootPath + File.separator + "clip.mp4", files.getDownloadFileName("Movies/clip.mp4"));
        new File(files.rootPath, "clip.mp4").createNewFile();
        assertEquals(files.rootPath + File.separator + "clip.1.mp4", files.getDownloadFileName("clip.mp4"));
        new File(files.rootPath, "clip.3.mp4").createNewFile();
        assertEquals(files.rootPath + File.separator + "clip.4.mp4", files.getDownloadFileName("clip.mp4"));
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
