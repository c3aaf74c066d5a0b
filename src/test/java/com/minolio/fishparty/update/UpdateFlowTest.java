/*
 * These Robolectric tests drive the launch activity through its update check against the shared
 * local test server on port 8080. They cover the checking screen, the storage-permission gate,
 * downloading, checking and extracting a listed library, the fallbacks when the download or the
 * update answer fails, and invite links. The activity's polling thread starts Game, and the tests
 * find that start by polling the shadow's started intents. Static fields of Game and
 * PerGameActivity outlive each test, so the @After method resets them.
 */
package com.minolio.fishparty.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.minolio.fishparty.Game;
import com.minolio.fishparty.PerGameActivity;
import com.wellemex.ledou.R;
import com.sun.net.httpserver.HttpServer;
import com.wellemex.stubs.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
	/**
	 * The fake library is 5000 bytes, each set to 7. Tests compare the size of the extracted
	 * libtanktank.so with LIB.length.
	 */
	static final byte[] LIB = new byte[5000];
	static {
		Arrays.fill(LIB, (byte) 7);
	}

	/**
	 * Resets the static flag, library path and invite user after each test. Without this, a value
	 * from one test would leak into the next; for example, the invite tests expect s_inviteUser to
	 * start as "".
	 */
	@After
	public void stopPolling() {
		PerGameActivity.s_bIsCurNeedCreateGameActivity = false;
		Game.libPath = null;
		Game.s_inviteUser = "";
	}

	static void grant() {
		Application app = RuntimeEnvironment.getApplication();
		// This grants the permission on the shadow application, with no permission-result callback
		// to the activity.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** Waits for the polling thread to start Game; null if it does not within the time. */
	static Intent awaitGameStart(PerGameActivity a, long millis) throws InterruptedException {
		// Each getNextStartedActivity call consumes one started intent, so intents for other
		// activities are dropped while waiting. Polling every 20 ms, a 1000 ms wait makes about 50
		// tries.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Intent i = shadowOf(a).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(Game.class.getName())) {
				return i;
			}
			Thread.sleep(20);
		}
		return null;
	}

	static String text(PerGameActivity a) {
		// editText1 holds the status line that the update flow writes.
		return ((TextView) a.findViewById(R.id.editText1)).getText().toString();
	}

	/** An update file as the server ships it: XZ of a uint32 LE length and the library bytes. */
	static byte[] xz(byte[] payload) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XZOutputStream xz = new XZOutputStream(out, new LZMA2Options())) {
			// The 4-byte little-endian length header precedes the payload; 5000 is written as 0x88
			// 0x13 0x00 0x00.
			xz.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.length).array());
			xz.write(payload);
		}
		// The bytes are read only after try-with-resources has closed the XZ stream, because
		// closing it writes the stream's end; an unclosed stream would give incomplete output.
		return out.toByteArray();
	}

	@Test
	public void launchShowsCheckingScreenWithTheConfiguredMirrors() {
		// setup() runs create, start and resume before the initial screen is read.
		PerGameActivity a = Robolectric.buildActivity(PerGameActivity.class).setup().get();
		assertEquals("Checking for updates…", text(a));
		assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
		assertEquals("http://download.update-host.example:8080/filelist.php", NdkUpdateActivity.download_url_1);
		assertEquals("http://download.update-mirror.example:8080/filelist.php", NdkUpdateActivity.download_url_2);
		assertEquals("ledou", ((NdkUpdateActivity) a).getNativeConfig("_app_sale_channel"));
	}

	@Test
	public void emptyUpdateListStartsGameOnlyOnceStorageIsGranted() throws Exception {
		// This starts the shared server with its data folder. Here the folder holds no
		// tanktank.xz, unlike the next test, which writes one.
		TestServer.data();
		PerGameActivity a = Robolectric.buildActivity(PerGameActivity.class).setup().get();
		// 10000 is the request code the activity uses to ask for storage permission.
		assertEquals(10000, shadowOf(a).getLastRequestedPermission().requestCode);
		// Without the permission, Game is not started within a second.
		assertNull(awaitGameStart(a, 1000));
		grant();
		// The grant delivers no permission result, so the start has to come from the activity
		// noticing the grant by itself.
		assertNotNull(awaitGameStart(a, 5000));
	}

	@Test
	public void listedLibraryIsDownloadedCheckedAndExtracted() throws Exception {
		// The file is written into the server's data folder under dynlib, and the finally block
		// deletes it so later tests see no such library.
		File served = new File(TestServer.data(), "dynlib/tanktank.xz");
		try (FileOutputStream out = new FileOutputStream(served)) {
			out.write(xz(LIB));
		}
		try {
			grant();
			PerGameActivity a = Robolectric.buildActivity(PerGameActivity.class).setup().get();
			assertNotNull(awaitGameStart(a, 10000));
			// Idling the main looper runs the UI updates posted during the flow before the text
			// and progress are read.
			shadowOf(Looper.getMainLooper()).idle();
			File lib = new File(a.getFilesDir(), "libtanktank.so");
			assertEquals(lib.getAbsolutePath(), Game.libPath);
			assertEquals(LIB.length, lib.length());
			// The downloaded archive is kept under Game.USER_LOGIN_INFO, with the same size as the
			// served file.
			assertEquals(served.length(), new File(Game.USER_LOGIN_INFO, "tanktank.xz").length());
			assertEquals("Extracting game code 100.0%", text(a));
			// A full 100.0% extraction shows as 1000, so the horizontal bar runs from 0 to 1000.
			assertEquals(1000, ((NdkUpdateActivity) a).progressHorizontal.getProgress());
		} finally {
			served.delete();
		}
	}

	@Test
	public void validLocalCopySkipsTheDownload() throws Exception {
		grant();
		PerGameActivity a = Robolectric.buildActivity(PerGameActivity.class).setup().get();
		// Waiting for the launch flow's own Game start keeps its intent from being mistaken for
		// the one checked at the end.
		awaitGameStart(a, 5000);
		File local = new File(Game.USER_LOGIN_INFO, "local.xz");
		try (FileOutputStream out = new FileOutputStream(local)) {
			out.write(xz(LIB));
		}
		// The link leads nowhere: only skipping the download reaches the extraction.
		((NdkUpdateActivity) a).new LibInfoOnReady().OnInfoReady("local.xz", "http://download.update-host.example:8080/none.xz",
				(int) local.length(), NdkUpdateActivity.getFileMd5(local));
		// The size is checked right after the call with no wait. This shows that a matching size
		// and MD5 lead to extraction before OnInfoReady returns.
		assertEquals(LIB.length, new File(a.getFilesDir(), "libtanktank.so").length());
		assertNotNull(awaitGameStart(a, 5000));
	}

	@Test
	public void failedDownloadShowsTheFailureAndStillStartsGame() throws Exception {
		TestServer.data();
		grant();
		PerGameActivity a = Robolectric.buildActivity(PerGameActivity.class).setup().get();
		awaitGameStart(a, 5000);
		// missing.xz is not in the server's data folder, so the download fails.
		a.startDownloadThread("http://download.update-host.example:8080/dynlib/missing.xz", "missing.xz");
		long end = System.currentTimeMillis() + 5000;
		// The failure text is posted to the main looper, so each pass idles the looper before
		// reading the text again.
		while (!text(a).equals("Game code download failed") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Game code download failed", text(a));
		assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
		assertNotNull(awaitGameStart(a, 5000));
	}

	@Test
	public void updateAnswerThatIsNotJsonStillStartsGame() throws Exception {
		grant();
		PerGameActivity a = Robolectric.buildActivity(PerGameActivity.class).setup().get();
		awaitGameStart(a, 5000);
		// Port 0 lets the system pick a free port. The handler answers every path with a 200 HTML
		// page instead of JSON.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", ex -> {
			byte[] page = "<html>Server busy</html>".getBytes();
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		busy.start();
		try {
			// Both mirrors point at this server, so no fallback can reach the shared test server.
			NdkUpdateActivity.download_url_1 = NdkUpdateActivity.download_url_2 = "http://127.0.0.1:" + busy.getAddress().getPort() + "/filelist.php";
			a.checkDynamicLibsUpdate();
			assertNotNull(awaitGameStart(a, 5000));
		} finally {
			busy.stop(0);
		}
	}

	static Intent invite(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	@Test
	public void inviteLinkAtLaunchStaysPending() throws Exception {
		grant();
		// The link carries uid=U9 and iInRoom=3, which are kept in Game's statics for later use.
		PerGameActivity a = Robolectric.buildActivity(PerGameActivity.class, invite("seastar-games.tank://x?uid=U9&iInRoom=3")).setup().get();
		assertNotNull(awaitGameStart(a, 5000));
		assertEquals("U9", Game.s_inviteUser);
		assertEquals(3, Game.s_inviteUserInRoom);
	}

	@Test
	public void inviteLinkWithoutNumericRoomOrUidIsIgnoredAndGameStillStarts() throws Exception {
		grant();
		// The first link's room is not numeric and the second has no room at all. Both must leave
		// s_inviteUser at "", and the second pass relies on the first having left it so.
		for (String uri : new String[] { "seastar-games.tank://x?uid=U9&iInRoom=two", "seastar-games.tank://x?uid=U9" }) {
			PerGameActivity a = Robolectric.buildActivity(PerGameActivity.class, invite(uri)).setup().get();
			assertNotNull(awaitGameStart(a, 5000));
			assertEquals("", Game.s_inviteUser);
		}
	}

	@Test
	public void inviteLinkWhileRunningTellsTheEngine() throws Exception {
		// Setting Game up first means PerGameActivity receives the new intents while a game
		// activity exists.
		Robolectric.buildActivity(Game.class).setup();
		ActivityController<PerGameActivity> c = Robolectric.buildActivity(PerGameActivity.class).setup();
		// The test reads the engine call through this system property, as "uid,room". Clearing it
		// first means the null checked below can only come from this test.
		System.clearProperty("tanktank.Game.nativeSetInviterUser");
		c.newIntent(invite("seastar-games.tank://x?uid=U5&iInRoom=abc"));
		// The room "abc" is not numeric, so the engine is not told.
		assertNull(System.getProperty("tanktank.Game.nativeSetInviterUser"));
		c.newIntent(invite("seastar-games.tank://x?uid=U5&iInRoom=2"));
		assertEquals("U5,2", System.getProperty("tanktank.Game.nativeSetInviterUser"));
	}
}
