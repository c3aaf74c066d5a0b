/*
 * Drives the update flow of BrisatoRecomdService. setUp installs com.example.game at versionCode
 * 5, places a 40000-byte random APK in the push folder and starts the service. fetch hands the
 * service a set of message texts and waits until the stored server_time changes, which marks a
 * finished fetch. It then returns a new facade bound to the activity under test. Each test uses
 * dialog and click to drive the prompts, the progress dialog and the back-key confirmation. It
 * then checks the resulting installer intents, the APK file, listener states and the op entries
 * stored in the msg_statistic preferences.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * Shared message body; each test adds type and version lines. fullContent uses ':' and ';' as
     * line breaks, so "New:fast;fixed" is shown as the three lines "New", "fast" and "fixed".
     */
    static final String GAME = "packageName=com.example.game\nfile=app.apk\ntitle=Update\nfullContent=New:fast;fixed\n";

    @Before
    public void setUp() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.game";
        // The installed version is 5, so a message with version=6 is a real update, while
        // version=5 is not newer and is dropped. olderUpdateIsRemovedAndNewerOneReported relies on
        // this.
        pi.versionCode = 5;
        shadowOf(Kit.app().getPackageManager()).installPackage(pi);
        byte[] apk = new byte[40000];
        // Seed 1 makes the APK content the same on every run. The size (40000) is checked after a
        // download, and the MD5 is compared with the message's md5File.
        new Random(1).nextBytes(apk);
        Files.write(Kit.data("push/app.apk").toPath(), apk);
        Kit.startService();
    }

    @After
    public void tearDown() throws Exception {
        Kit.stopService();
    }

    /** Fetches the server's messages into the service; returns a ready facade on ctx. */
    static BrisatoRecomdService fetch(Activity ctx, String... messages) throws Exception {
        Kit.messages(messages);
        BrisatoRecomdService f = Kit.ready(Kit.app());
        // The old value is read before the fetch starts, so the wait below ends only once this
        // fetch has stored a new server_time.
        long time = Kit.prefs("data_" + Kit.PKG).getLong("server_time", -1);
        f.startCheckPushData(null, null);
        Kit.waitFor(() -> Kit.prefs("data_" + Kit.PKG).getLong("server_time", -1) != time);
        // The facade bound to the application context is only used to fetch; it is exited so that
        // the one returned is freshly readied on ctx and shows its prompts there.
        f.exit();
        return ctx == null ? null : Kit.ready(ctx);
    }

    static void click(int button) {
        // Idling the main looper after the click lets the button's handler and any dialog it opens
        // run before the caller checks dialog().
        dialog().getButton(button).performClick();
        Kit.idle();
    }

    static AlertDialog dialog() {
        // Returns the most recently shown dialog, or null when none has been shown in this test.
        // Its showing state still has to be checked separately.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void olderUpdateIsRemovedAndNewerOneReported() throws Exception {
        BrisatoRecomdService s = fetch(Robolectric.buildActivity(Activity.class).setup().get(),
                GAME + "type=5\nversion=5", GAME + "type=4\nversion=6");
        // With this plain activity the type-4 update brings no prompt. A type-5 message with
        // version=5 is removed, so only one record is left.
        assertNull(dialog());
        assertEquals(1, new PushPkgUnit(Kit.app(), Kit.PKG).getAllPushData().size());
        PushData d = s.getUpdateInfo(null);
        assertEquals(4, d.type);
        assertTrue(s.isExistUpdate());
        assertFalse(s.isExistUpdateForce());
    }

    @Test
    public void confirmDownloadsInRangesAndStartsInstaller() throws Exception {
        Kit.Home home = Kit.launcher();
        BrisatoRecomdService s = fetch(home, GAME + "type=4\nversion=6");
        AlertDialog prompt = dialog();
        assertEquals("New\nfast\nfixed", shadowOf(prompt).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming replaces the prompt with a new dialog, the download progress, which stays up
        // until the installer is started.
        assertNotSame(prompt, dialog());
        assertTrue(dialog().isShowing());

        PushData d = s.getUpdateInfo(null);
        File apk = new File(s.getPkgUnit(Kit.PKG).filesDir + d.id + ".apk");
        assertTrue(Kit.waitFor(() -> shadowOf(Kit.app()).peekNextStartedActivity() != null));
        Intent i = shadowOf(Kit.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals(apk.getAbsolutePath(), i.getData().getPath());
        assertEquals(d.md5File, FileMd5Util.getFileMd5(apk));
        // Once the installer intent has been sent, the progress dialog is dismissed.
        assertFalse(dialog().isShowing());
        Kit.idle();
        // The statistic entry is written through the main looper, hence the idle. It must record
        // op 9 for this message id.
        assertTrue(Kit.prefs("msg_statistic").getString("oplist", "").contains("\"mid\":" + d.id + ",\"op\":9"));

        s.resume();
        // After the installer has been started, resume deletes the downloaded APK.
        assertFalse(apk.exists());
    }

    @Test
    public void progressReachesListenerOnlyWhileNotPaused() throws Exception {
        BrisatoRecomdService s = fetch(Robolectric.buildActivity(Activity.class).setup().get(), GAME + "type=4\nversion=6");
        List<Integer> states = new ArrayList<>();
        // Each callback is packed as what*1000+state, so 3103 means what=3 and state=103.
        s.setDownalodProcessListener((what, state, pkg, task) -> states.add(what * 1000 + state));
        PushData d = s.getUpdateInfo(null);
        File apk = new File(s.getPkgUnit(Kit.PKG).filesDir + d.id + ".apk");
        // While paused, the download still runs and writes the file, but no progress reaches the
        // listener.
        s.pause();
        s.startDownload(d);
        assertTrue(Kit.waitFor(apk::exists));
        Kit.waitFor(() -> false, 500);
        assertTrue(states.isEmpty());

        s.resume();
        s.startDownload(d);
        assertTrue(Kit.waitFor(() -> states.contains(3103)));
        Kit.waitFor(() -> false, 300);
        // After 3103 arrives, no later callback may follow within 300 ms: 3103 has to be the final
        // state.
        assertEquals(3103, (int) states.get(states.size() - 1));
        assertEquals(40000, apk.length());
    }

    @Test
    public void cancellingForcedUpdateFinishesAndKills() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        BrisatoRecomdService s = fetch(a, GAME + "type=5\nversion=6");
        assertTrue(s.isExistUpdateForce());
        // For a forced update (type 5), cancelling the prompt finishes the activity and kills the
        // process.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backDuringDownloadAsksToStop() throws Exception {
        Kit.Home home = Kit.launcher();
        BrisatoRecomdService s = fetch(home, GAME + "type=4\nversion=6");
        long id = s.getUpdateInfo(null).id;
        click(DialogInterface.BUTTON_POSITIVE);
        AlertDialog progress = dialog();
        // Back on the progress dialog does not dismiss it. Instead it opens a second dialog asking
        // whether to stop.
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = dialog();
        assertNotSame(progress, ask);
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(progress.isShowing());
        assertTrue(home.isFinishing());
        // Stopping finishes the launcher activity but, unlike cancelling a forced update, leaves
        // the process alive. It records op 8 for this message.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        Kit.idle();
        assertTrue(Kit.prefs("msg_statistic").getString("oplist", "").contains("\"mid\":" + id + ",\"op\":8"));
    }

    @Test
    public void installerCanReadTheApkThatOtherAppsCannotWrite() throws Exception {
        Kit.Home home = Kit.launcher();
        BrisatoRecomdService s = fetch(home, GAME + "type=4\nversion=6");
        PushData d = s.getUpdateInfo(null);
        File apk = new File(s.getPkgUnit(Kit.PKG).filesDir + d.id + ".apk");
        Files.copy(Kit.data("push/app.apk").toPath(), apk.toPath());
        // An APK that is already present is made readable by its owner only. Confirming must start
        // the installer on it straight away, without a wait, and widen the permissions.
        Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-------"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(apk.getAbsolutePath(), shadowOf(Kit.app()).getNextStartedActivity().getData().getPath());
        File f = apk;
        for (int n = 0; n < 4; n++, f = f.getParentFile()) { // the apk, files/, <package>/, BrisatoMsg/
            Set<PosixFilePermission> p = Files.getPosixFilePermissions(f.toPath());
            // Each of the four levels has to be readable by others, so the installer can open the
            // file, and never writable by others.
            assertTrue(f + " " + p, p.contains(PosixFilePermission.OTHERS_READ) && !p.contains(PosixFilePermission.OTHERS_WRITE));
        }
    }

    @Test
    public void installUpdateAfterAnInstallDownloadsTheNewUpdate() throws Exception {
        Kit.Home home = Kit.launcher();
        BrisatoRecomdService s = fetch(home, GAME + "type=4\nversion=6");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Kit.waitFor(() -> shadowOf(Kit.app()).getNextStartedActivity() != null));
        long time = Kit.prefs("data_" + Kit.PKG).getLong("server_time", -1);
        Thread.sleep(10);
        // The new message file gets a name based on System.nanoTime(), so it cannot clash with the
        // message already fetched. Its type 5 and version 7 make it replace the installed update.
        Kit.write("push/m" + System.nanoTime() + ".properties", GAME + "type=5\nversion=7");
        s.startCheckPushData(null, null);
        assertTrue(Kit.waitFor(() -> Kit.prefs("data_" + Kit.PKG).getLong("server_time", -1) != time));
        PushData d = s.getUpdateInfo(null);
        assertEquals(5, d.type);

        // A newer update was fetched after an install was started. installUpdate must download
        // that update and start the installer on the file named by its own id.
        s.installUpdate();
        assertTrue(Kit.waitFor(() -> shadowOf(Kit.app()).peekNextStartedActivity() != null));
        assertEquals(new File(s.getPkgUnit(Kit.PKG).filesDir + d.id + ".apk").getAbsolutePath(),
                shadowOf(Kit.app()).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void exitThenInitializePromptsAgain() throws Exception {
        Kit.Home home = Kit.launcher();
        BrisatoRecomdService s = fetch(home, GAME + "type=4\nversion=6");
        AlertDialog prompt = dialog();
        s.exit();
        s.resume();
        // exit dismisses the open prompt, and resume does not bring it back; only initialize shows
        // a new prompt, on a new dialog.
        assertFalse(prompt.isShowing());
        s.initialize();
        assertTrue(Kit.waitFor(() -> dialog() != prompt && dialog().isShowing()));
    }

    @Test
    public void removingPushDataWithItsFilesDeletesTheApk() throws Exception {
        BrisatoRecomdService s = fetch(Robolectric.buildActivity(Activity.class).setup().get(), GAME + "type=4\nversion=6");
        List<Integer> states = new ArrayList<>();
        s.setDownalodProcessListener((what, state, pkg, task) -> states.add(state));
        PushData d = s.getUpdateInfo(null);
        File apk = new File(s.getPkgUnit(Kit.PKG).filesDir + d.id + ".apk");
        s.startDownload(d);
        // 103 is the state that the packed value 3103 ends with in
        // progressReachesListenerOnlyWhileNotPaused. Once it arrives, the file exists on disk.
        assertTrue(Kit.waitFor(() -> states.contains(103)));
        assertTrue(apk.exists());
        // true also deletes the record's files. After the main looper has run, the record and the
        // APK are both gone.
        s.removePushData(d.id, true);
        Kit.idle();
        assertNull(s.getPushData(d.id, null));
        assertFalse(apk.exists());
    }
}
