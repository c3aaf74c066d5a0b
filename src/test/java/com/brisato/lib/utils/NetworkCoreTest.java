/*
 * Exercises NetworkCore and its task types against the local test server and small one-shot socket
 * servers. It covers plain requests, a queue that runs tasks one at a time, and single and
 * multi-file downloads with MD5 checks. It also covers file permissions, progress, and range
 * downloads that meet a wrong or stalled reply. setUp writes a.bin (3000 zero bytes) and b.bin (6
 * bytes), records a.bin's MD5, and registers listeners that append "token+state" for requests and
 * "id:state" for downloads to events, the list most tests poll.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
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
    /**
     * Request events look like "a11" and download events like "7:103"; tests compare these exact
     * strings.
     */
    final List<String> events = new ArrayList<>();
    NetworkCore core;
    File dir;
    String md5;

    @Before
    public void setUp() throws Exception {
        Files.write(Kit.data("net/a.bin").toPath(), new byte[3000]);
        Files.write(Kit.data("net/b.bin").toPath(), "beacon".getBytes());
        // This is the expected MD5 for downloads of a.bin; b.bin's differs, which the file-list
        // test relies on.
        md5 = FileMd5Util.getFileMd5(Kit.data("net/a.bin"));
        dir = new File(Kit.app().getFilesDir(), "dl");
        // The handler is on the main looper, which Kit.waitFor idles while polling.
        core = NetworkCore.create(new Handler(Looper.getMainLooper()), Kit.app());
        core.addTaskListener((id, token, state, task) -> events.add(token + state));
        core.addDownloadListener((id, state, task) -> events.add(id + ":" + task.state));
    }

    NetworkTask post(String token, String path) {
        NetworkTask t = new NetworkTask(8, URL + path);
        t.token = token;
        return t;
    }

    /** A server on a free port that answers one request with reply, then holds the connection open. */
    static String answerOnce(String reply) throws Exception {
        // Port 0 lets the system pick a free port, read back with getLocalPort.
        ServerSocket ss = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try (ServerSocket own = ss; Socket s = ss.accept()) {
                // A single read of up to 8192 bytes takes in the short request before answering.
                s.getInputStream().read(new byte[8192]);
                // ISO-8859-1 maps each char to one byte, so the Content-Length values match the
                // string lengths.
                s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                // Keeping the socket open for 20 s means a client waiting for more body bytes gets
                // no end of stream and must rely on its own timeout.
                Thread.sleep(20000);
            } catch (Exception e) {
            }
        });
        // A daemon thread, so a server still sleeping does not keep the JVM alive. Errors are
        // swallowed because the test judges only the client.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + ss.getLocalPort() + "/f";
    }

    @Test
    public void failedReplyAfterASuccessIsAFailure() throws Exception {
        NetworkTask t = post("t", "PushCenter/checkIsOpen");
        t.run();
        assertEquals(NetworkTask.REQ_SUCC, t.state);
        // The same task object is rerun against a 503 reply; the earlier success must not leave a
        // result behind.
        t.url = answerOnce("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 4\r\n\r\nbusy");
        t.run();
        assertEquals(NetworkTask.REQ_FAILED, t.state);
        assertNull(t.getResult());
    }

    @Test
    public void replyWithoutCharsetIsReadAsUtf8() throws Exception {
        // Non-ASCII text stored as UTF-8 and served with no charset must read back unchanged.
        Files.write(Kit.data("net/t.txt").toPath(), "\u66f4\u65b0".getBytes(StandardCharsets.UTF_8));
        NetworkTask t = post("t", "net/t.txt");
        t.run();
        assertEquals("\u66f4\u65b0", t.getResult());
    }

    @Test
    public void queuedTasksRunOneAtATimeInOrder() throws Exception {
        NetworkTask b = post("b", "PushCenter/checkIsOpen");
        PushData d = new PushData();
        d.id = 5;
        b.attach = d;
        // Task a blocks on the latch inside run. Everything queued after it waits while the queue
        // is inspected and b is cancelled.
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
        // A second task with token "a" is added with true. The four expected events contain only
        // one start and one end for token a, so this task adds no events of its own.
        core.addTask(post("a", "PushCenter/checkIsOpen"), true);
        assertTrue(core.hasActiveToken("b"));
        // Cancelling with a copy of b's PushData works, so matching is by the data's content
        // rather than by object identity.
        core.cancelTaskByData(new PushData(d));
        assertFalse(core.hasActiveToken("b"));
        gate.countDown();
        // the next task is started before the listeners hear that the head ended
        assertTrue(Kit.waitFor(() -> events.size() == 4));
        // The events are compared as a set because a0 and c11 may arrive in either order. Only a11
        // first and c11 before c-1 are fixed.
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
        // The same file with a wrong MD5 reports -3 and leaves no file; a missing server file
        // reports -2.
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
        // 2.gif holds b.bin's six bytes.
        assertEquals(6, new File(dir, "2.gif").length());

        events.clear();
        // Both entries expect a.bin's MD5, so 3.gif (served from b.bin) fails while 4.gif passes.
        // The list reports -2 even though 4.gif stays on disk.
        FileDownloadTask some = new FileDownloadTask(502, Arrays.asList(URL + "net/b.bin", URL + "net/a.bin"),
                dir.getPath(), Arrays.asList("3.gif", "4.gif"), Arrays.asList(md5, md5));
        core.addDownloadTask(some);
        assertTrue(Kit.waitFor(() -> events.contains("502:-2")));
        assertFalse(new File(dir, "3.gif").exists());
        assertTrue(new File(dir, "4.gif").exists());
    }

    @Test
    public void downloadRestoredFromItsBundleRuns() throws Exception {
        DownloadFileTask t = new DownloadFileTask(7, URL + "net/a.bin", dir.getPath(), "r.bin", 0L, md5);
        // A task rebuilt from its bundle must keep its URL, folder, name and MD5, so it downloads
        // and verifies the file.
        core.addDownloadTask(new DownloadFileTask(t.getBundle()));
        assertTrue(Kit.waitFor(() -> events.contains("7:103")));
        assertEquals(3000, new File(dir, "r.bin").length());
    }

    @Test
    public void downloadsAreNotWorldWritable() throws Exception {
        core.addDownloadTask(new DownloadFileTask(7, URL + "net/a.bin", dir.getPath(), "w.bin", 0L));
        core.addDownloadTask(new FileDownloadTask(502, Arrays.asList(URL + "net/b.bin"), dir + "/gif", Arrays.asList("w.gif"), null));
        assertTrue(Kit.waitFor(() -> events.contains("7:103") && events.contains("502:103")));
        // The folder, a file, the subfolder made for the list download and that subfolder's file
        // are each checked for the others-write bit.
        for (File f : new File[] {dir, new File(dir, "w.bin"), new File(dir, "gif"), new File(dir, "gif/w.gif")})
            assertFalse(f.getPath(), Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void fileListListenersSeeProgress() throws Exception {
        List<Integer> percents = new ArrayList<>();
        core.addDownloadListener((id, state, task) -> percents.add(task.percent));
        core.addDownloadTask(new FileDownloadTask(502, Arrays.asList(URL + "net/a.bin"), dir.getPath(), Arrays.asList("p.gif"), null));
        assertTrue(Kit.waitFor(() -> events.contains("502:103")));
        assertEquals(100, (int) percents.get(percents.size() - 1));
    }

    @Test
    public void rangeAnsweredWithTheWholeFileWritesNothing() throws Exception {
        File f = new File(Kit.app().getFilesDir(), "r.bin");
        Files.write(f.toPath(), new byte[40]);
        RangeDownloadTask t = new RangeDownloadTask(1, 40,
                answerOnce("HTTP/1.1 200 OK\r\nContent-Length: 40\r\n\r\n" + "x".repeat(40)), f, 10, 19);
        t.run();
        assertTrue(t.failed);
        assertArrayEquals(new byte[40], Files.readAllBytes(f.toPath()));
    }

    @Test
    public void stalledRangeEndsAndReleasesItsFile() throws Exception {
        File f = new File(Kit.app().getFilesDir(), "s.bin");
        Files.write(f.toPath(), new byte[10]);
        Thread run = new Thread(new RangeDownloadTask(1, 10,
                answerOnce("HTTP/1.1 206 Partial Content\r\nContent-Length: 10\r\n\r\n"), f, 0, 9));
        run.start();
        run.join(15000);
        assertFalse(run.isAlive());
        // Once the task has ended, no descriptor under /proc/self/fd may still resolve to the
        // file.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(f.getCanonicalPath(), fd.getCanonicalPath());
    }
}
