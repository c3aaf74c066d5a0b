package com.brisato.lib.utils;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkCoreTest {
    static final String URL = "http://push.main-server.example:8080/";
    final List<String> events = new ArrayList<>();
    NetworkCore core;
    File dir;
    String md5;

    @Before
    public void setUp() throws Exception {
        Files.write(Kit.data("net/a.bin").toPath(), new byte[3000]);
        Files.write(Kit.data("net/b.bin").toPath(), "beacon".getBytes());
        md5 = FileMd5Util.getFileMd5(Kit.data("net/a.bin"));
        dir = new File(Kit.app().getFilesDir(), "dl");
        core = NetworkCore.create(new Handler(Looper.getMainLooper()), Kit.app());
        core.addTaskListener((id, token, state, task) -> events.add(token + state));
        core.addDownloadListener((id, state, task) -> events.add(id + ":" + task.state));
    }

    NetworkTask post(String token, String path) {
        NetworkTask t = new NetworkTask(8, URL + path);
        t.token = token;
        return t;
    }

    @Test
    public void queuedTasksRunOneAtATimeInOrder() throws Exception {
        NetworkTask b = post("b", "PushCenter/checkIsOpen");
        PushData d = new PushData();
        d.id = 5;
        b.attach = d;
        CountDownLatch gate = new CountDownLatch(1);
        NetworkTask a = new NetworkTask(8, URL + "PushCenter/checkIsOpen") {
            public void run() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                }
                super.run();
            }
        };
        a.token = "a";
        core.addTask(a, false);
        core.addTask(b, false);
        core.addTask(post("c", "PushCenter/none"), false);
        core.addTask(post("a", "PushCenter/checkIsOpen"), true);
        assertTrue(core.hasActiveToken("b"));
        core.cancelTaskByData(new PushData(d));
        assertFalse(core.hasActiveToken("b"));
        gate.countDown();
        // the next task is started before the listeners hear that the head ended
        assertTrue(Kit.waitFor(() -> events.size() == 4));
        assertEquals(new HashSet<>(Arrays.asList("a11", "a0", "c11", "c-1")), new HashSet<>(events));
        assertEquals("a11", events.get(0));
        assertTrue(events.indexOf("c11") < events.indexOf("c-1"));
        assertFalse(core.isTaskRunning("c"));
    }

    @Test
    public void downloadSavesOnlyWhenMd5Passes() throws Exception {
        core.addDownloadTask(new DownloadFileTask(7, URL + "net/a.bin", dir.getPath(), "ok.bin", 0L, md5));
        assertTrue(Kit.waitFor(() -> events.contains("7:103")));
        assertEquals(3000, new File(dir, "ok.bin").length());

        events.clear();
        core.addDownloadTask(new DownloadFileTask(7, URL + "net/a.bin", dir.getPath(), "bad.bin", 0L, "0123456789abcdef"));
        core.addDownloadTask(new DownloadFileTask(9, URL + "net/missing.bin", dir.getPath(), "missing.bin", 0L));
        assertTrue(Kit.waitFor(() -> events.contains("7:-3") && events.contains("9:-2")));
        assertFalse(new File(dir, "bad.bin").exists());
        assertFalse(new File(dir, "missing.bin").exists());
    }

    @Test
    public void fileListCompletesOnlyWhenEveryFileArrives() throws Exception {
        FileDownloadTask all = new FileDownloadTask(502, Arrays.asList(URL + "net/a.bin", URL + "net/b.bin"),
                dir.getPath(), Arrays.asList("1.gif", "2.gif"), null);
        all.token = "all";
        core.addDownloadTask(all);
        assertTrue(Kit.waitFor(() -> events.contains("502:103")));
        assertEquals(6, new File(dir, "2.gif").length());

        events.clear();
        FileDownloadTask some = new FileDownloadTask(502, Arrays.asList(URL + "net/b.bin", URL + "net/a.bin"),
                dir.getPath(), Arrays.asList("3.gif", "4.gif"), Arrays.asList(md5, md5));
        core.addDownloadTask(some);
        assertTrue(Kit.waitFor(() -> events.contains("502:-2")));
        assertFalse(new File(dir, "3.gif").exists());
        assertTrue(new File(dir, "4.gif").exists());
    }
}
