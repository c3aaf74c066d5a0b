/*
 * Covers the BrisatoRecomdService facade end to end. It starts and binds the controller service
 * and fetches push messages that Kit places in the local server's push folder. It stores them in
 * per-package preferences, shows images and activities, broadcasts or deletes messages, and queues
 * operation statistics that are uploaded with the assigned gid. Most tests call Kit.ready and
 * start a check with startCheckPushData. They then poll preferences such as "data_" + PKG (entries
 * "msg_" plus the type) or "msg_statistic" (gid and the JSON oplist) until the background work is
 * done.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brisato.lib.controller.InfoActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * A type 2 message in properties form; bigimg names a file that
     * checkStoresPushDataAndShowsBigImageOnce writes into the server's push folder.
     */
    static final String RECOMD = "type=2\ntitle=New game\ncontent=Try it\npackageName=com.example.other\nversion=1\nbigimg=big.png";

    @After
    public void tearDown() throws Exception {
        Kit.stopService();
    }

    @Test
    public void initializeStartsBindsAndReportsReady() throws Exception {
        Kit.startService();
        BrisatoRecomdService s = BrisatoRecomd.getBrisatoRecomdService(Kit.app());
        Object[] ready = new Object[2];
        s.setServiceReadyListener((result, ok) -> {
            ready[0] = result;
            ready[1] = ok;
        });
        // Before initialize, the facade reports not ready and an empty gid.
        assertFalse(s.isServiceEnable());
        assertEquals("", s.getGid());
        s.initialize();
        assertTrue(Kit.waitFor(() -> ready[1] != null));
        // Once binding succeeds, the ready listener receives the client object and true.
        assertTrue(ready[0] instanceof ControllerServiceClient);
        assertEquals(true, ready[1]);
        assertTrue(s.isServiceEnable());
        assertEquals(BrisatoControllerService.class.getName(),
                shadowOf(Kit.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void checkStoresPushDataAndShowsBigImageOnce() throws Exception {
        Kit.messages(RECOMD);
        // Seven bytes, checked below as the length of the saved copy.
        Files.write(Kit.data("push/big.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // The launcher activity serves as the facade's context.
        Kit.Home home = Kit.launcher();
        BrisatoRecomdService s = Kit.ready(home);
        s.startCheckPushData(Kit.PKG, null);
        assertTrue(Kit.waitFor(s::isExistRecomdImg));
        PushData d = s.getAvailablePushData(Kit.PKG);
        assertEquals("New game", d.title);
        // A stored record starts with the message id, then "#2#" with its type.
        assertTrue(Kit.prefs("data_" + Kit.PKG).getString("msg_2", "").startsWith(d.id + "#2#"));
        // The image is saved under the package unit's bigImgDir, named by the message's bigimgId.
        File img = new File(s.getPkgUnit(Kit.PKG).bigImgDir + d.bigimgId + ".png");
        assertEquals(7, img.length());

        s.showRecomdImg();
        Intent i = shadowOf(Kit.app()).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(3, i.getIntExtra("view", -1));
        assertEquals(img.getAbsolutePath(), i.getStringExtra("push_path"));
        assertEquals(1, i.getIntExtra("source", -1));
        Kit.idle();
        // A second call starts nothing and clears the image flag, so the image is shown only once.
        s.showRecomdImg();
        assertNull(shadowOf(Kit.app()).getNextStartedActivity());
        assertFalse(s.isExistRecomdImg());
    }

    @Test
    public void handlePushDataBroadcastsOrDeletes() throws Exception {
        Kit.messages(RECOMD, RECOMD.replace("New game", "Second"));
        BrisatoRecomdService s = Kit.ready(Kit.app());
        s.startCheckPushData(null, null);
        // Records of one type share the msg_2 entry, separated by '|', so two parts mean both
        // messages arrived.
        assertTrue(Kit.waitFor(() -> Kit.prefs("data_" + Kit.PKG).getString("msg_2", "").split("\\|").length == 2));
        List<PushData> all = new PushPkgUnit(Kit.app(), Kit.PKG).getAllPushData();
        int open = (int) all.get(0).id, drop = (int) all.get(1).id;

        s.handlePushData(open, true);
        List<Intent> sent = shadowOf(Kit.app()).getBroadcastIntents();
        Intent b = sent.get(sent.size() - 1);
        assertEquals("com.brisato.push.notification", b.getAction());
        assertEquals(open, new PushData(b.getBundleExtra("data")).id);
        assertEquals(Kit.PKG, b.getStringExtra("package"));

        s.handlePushData(drop, false);
        // An unknown id changes nothing and, as checked below, adds no operation.
        s.handlePushData(12345, true);
        Kit.idle();
        assertNull(s.getPushData(drop, null));
        assertNotNull(s.getPushData(open, null));
        String ops = Kit.prefs("msg_statistic").getString("oplist", "");
        // Opening is recorded as op 1 and deleting as op 2.
        assertTrue(ops, ops.contains("\"mid\":" + open + ",\"op\":1") && ops.contains("\"mid\":" + drop + ",\"op\":2"));
        assertFalse(ops.contains("12345"));
    }

    @Test
    public void statisticsReachServerWithAssignedGid() throws Exception {
        Kit.messages();
        BrisatoRecomdService s = Kit.ready(Kit.app());
        assertTrue(Kit.waitFor(() -> Kit.prefs("msg_statistic").getLong("gid", -1) > 0));
        String gid = s.getGid();
        assertEquals(gid, "" + Kit.prefs("msg_statistic").getLong("gid", -1));
        String uuid = Kit.prefs("device_id").getString("uuid", null);
        for (int i = 0; i < 55; i++)
            s.addStatItem(1000 + i, 3);
        Kit.idle();
        assertEquals(50, new org.json.JSONArray(Kit.prefs("msg_statistic").getString("oplist", "")).length());

        s.startCheckPushData(null, gid);
        // An empty oplist shows the upload was answered and the sent entries removed.
        assertTrue(Kit.waitFor(() -> Kit.prefs("msg_statistic").getString("oplist", "x").isEmpty()));
        String records = new String(Files.readAllBytes(Kit.data("records.txt").toPath()));
        // The server writes each upload to records.txt with the gid and the uuid from the
        // device_id preferences.
        assertTrue(records.contains("gid=" + gid + " uuid=" + uuid + " ops=[{\"mid\":1005,\"op\":3"));
        assertFalse(records.contains("\"mid\":1004,"));
    }

    @Test
    public void unitsAndSettingsChangeWhatTheServiceHolds() throws Exception {
        Kit.messages("type=1\ntitle=Web\nurl=http://www.web-server.example:8080/\npackageName=com.example.web",
                "type=3\ntitle=App\npackageName=com.example.app");
        BrisatoRecomdService s = Kit.ready(Kit.app());
        s.startCheckPushData(null, null);
        assertTrue(Kit.waitFor(() -> Kit.prefs("data_" + Kit.PKG).getString("msg_3", "").length() > 0));
        List<PushData> all = new PushPkgUnit(Kit.app(), Kit.PKG).getAllPushData();
        PushData web = all.get(0), app = all.get(1);

        assertEquals(0, s.getPushState(web, null));
        assertEquals(1, s.checkPushSource(web, null));
        // Removing returns 1 the first time and 0 once nothing is left; checkPushSource then gives
        // -1.
        assertEquals(1, s.removePushData(web, null));
        assertEquals(0, s.removePushData(web, null));
        assertEquals(-1, s.checkPushSource(web, null));
        assertNull(s.getGameInstallMsg());
        s.startCheckPushData("com.example.app", null);
        assertTrue(Kit.waitFor(() -> s.getPushData(app.id, "com.example.app") != null));
        // Clearing the com.example.app unit removes that unit's copy but leaves the message under
        // this app's own package, which a null package finds.
        s.clearPushDataByPackageName("com.example.app");
        Kit.idle();
        assertNull(s.getPushData(app.id, "com.example.app"));
        assertNotNull(s.getPushData(app.id, null));

        s.setVersionId(7);
        s.setChannelCode("C123");
        s.setIconResource(android.R.drawable.ic_delete);
        Kit.idle();
        // Each setter persists its value in the app's preferences, visible after the main looper
        // runs.
        assertEquals(7, Kit.prefs("data_" + Kit.PKG).getInt("versionid", -1));
        assertEquals("C123", Kit.prefs("data_" + Kit.PKG).getString("channelcode", null));
        assertEquals(android.R.drawable.ic_delete, Kit.prefs("data_" + Kit.PKG).getInt("app_icon_id", -1));

        s.startCheckPushData("com.example.other", "5");
        Kit.idle();
        // Checking another package adds it to push_service's unit_list, whose entries end with
        // '|'; removeCheckUnit takes it out again.
        assertTrue(Kit.prefs("push_service").getString("unit_list", "").contains("com.example.other|"));
        List<SyncComponentInfo> sync = new ArrayList<>();
        sync.add(new SyncComponentInfo());
        s.syncCheckComponent(sync);
        s.removeCheckUnit("com.example.other");
        Kit.idle();
        assertFalse(Kit.prefs("push_service").getString("unit_list", "").contains("com.example.other"));
    }

    @Test
    public void installMessageNeedsItsDownloadedApk() throws Exception {
        Files.write(Kit.data("push/app.apk").toPath(), new byte[2000]);
        Kit.messages("type=6\ntitle=Install\npackageName=com.example.absent\nfile=app.apk");
        BrisatoRecomdService s = Kit.ready(Kit.app());
        s.startCheckPushData(null, null);
        assertTrue(Kit.waitFor(() -> Kit.prefs("data_" + Kit.PKG).getString("msg_6", "").length() > 0));
        // A type 6 message is not offered for install until startDownload has fetched its apk.
        assertNull(s.getGameInstallMsg());
        PushData d = new PushPkgUnit(Kit.app(), Kit.PKG).getAllPushData().get(0);
        s.startDownload(d);
        assertTrue(Kit.waitFor(() -> s.getGameInstallMsg() != null));
        assertEquals(d.id, s.getGameInstallMsg().id);
    }

    @Test
    public void showRecomdUIOpensRecommendationsAndExitUnbinds() throws Exception {
        BrisatoRecomdService s = Kit.ready(Kit.app());
        s.showRecomdUI();
        Intent i = shadowOf(Kit.app()).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(0, i.getIntExtra("view", -1));
        // Earlier start requests are cleared, so the next one read is the request made by
        // startService.
        shadowOf(Kit.app()).clearStartedServices();
        s.startService();
        assertEquals(BrisatoControllerService.class.getName(),
                shadowOf(Kit.app()).getNextStartedService().getComponent().getClassName());
        s.exit();
        assertFalse(s.isServiceEnable());
        assertEquals("", s.getGid());
        // exit unbinds once, turns the facade off and clears the gid.
        assertEquals(1, shadowOf(Kit.app()).getUnboundServiceConnections().size());
    }

    @Test
    public void operationRecordedDuringUploadIsKept() throws Exception {
        Kit.messages();
        BrisatoRecomdService s = Kit.ready(Kit.app());
        assertTrue(Kit.waitFor(() -> Kit.prefs("msg_statistic").getLong("gid", -1) > 0));
        // The current time serves as a mid that no earlier test can have used.
        long mid = System.currentTimeMillis();
        s.addStatItem(mid, 3);
        s.startCheckPushData(null, null);
        Kit.idle();
        File records = Kit.data("records.txt");
        // Polls the server's records until the upload carrying mid arrives. This loop does not
        // idle, so the answer is not yet handled.
        for (long end = mid + 20000; System.currentTimeMillis() < end
                && !(records.exists() && new String(Files.readAllBytes(records.toPath())).contains("\"mid\":" + mid + ",")); )
            Thread.sleep(20);
        // the upload has reached the server; its answer is not delivered before the next idle
        MsgStatistic.getInstance(null, null, null).recordOperation(mid + 1, 3);
        assertTrue(Kit.waitFor(() -> !Kit.prefs("msg_statistic").getString("oplist", "").contains("\"mid\":" + mid + ",")));
        assertTrue(Kit.prefs("msg_statistic").getString("oplist", "").contains("\"mid\":" + (mid + 1) + ","));
    }

    @Test
    public void separatorsInTextDoNotBreakTheStoredRecord() throws Exception {
        // Text containing '#' and '|', the characters that delimit stored records.
        Kit.messages("type=1\ntitle=Top #1 | new\ncontent=a|b#c\nurl=http://www.web-server.example:8080/\npackageName=com.example.web");
        BrisatoRecomdService s = Kit.ready(Kit.app());
        s.startCheckPushData(null, null);
        assertTrue(Kit.waitFor(() -> Kit.prefs("data_" + Kit.PKG).getString("msg_1", "").length() > 0));
        List<PushData> all = new PushPkgUnit(Kit.app(), Kit.PKG).getAllPushData();
        assertEquals(1, all.size());
        // Both separators are stripped from title and content, so the record still parses into one
        // message with the right package.
        assertEquals("Top 1  new", all.get(0).title);
        assertEquals("abc", all.get(0).content);
        assertEquals("com.example.web", all.get(0).packageName);
    }
}
