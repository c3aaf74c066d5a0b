/*
 * Builds an XZ update from the native engine library into the test server's data folder, runs the
 * launcher and Game screens, then deletes the update. run drives the launcher, grants storage
 * permission, waits for the Game intent, starts Game and calls its renderer directly. show lays
 * out each screen if needed, prints its visible views through print and saves a PNG for each.
 */
package com.minolio.fishparty;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellemex.stubs.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/**
 * Starts the app on the Robolectric host, as the README says: the launcher with the local
 * server running (which offers the engine stand-in as an update), the storage grant a user gives,
 * the Game screen it starts and the GL callbacks the host's GL thread would make. It prints what
 * each screen shows and writes target/screens/*.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppStart {

	@Test
	public void start() throws Exception {
		File update = new File(TestServer.data(), "dynlib/libtanktank.xz");
		byte[] lib = Files.readAllBytes(new File("target/native/libtanktank.so").toPath());
		try (XZOutputStream xz = new XZOutputStream(new FileOutputStream(update), new LZMA2Options())) {
			// The payload is the library length as a 4-byte little-endian integer, followed by the
			// library bytes. A 1000-byte library, for example, is preceded by 0xE8 0x03 0x00 0x00.
			xz.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(lib.length).array());
			xz.write(lib);
		}
		try {
			run();
		} finally {
			update.delete();
		}
	}

	void run() throws Exception {
		// The activity is only created here, so the first screenshot shows the launcher before
		// start and resume.
		ActivityController<PerGameActivity> c = Robolectric.buildActivity(PerGameActivity.class).create();
		PerGameActivity launcher = c.get();
		show("1-launcher", launcher, false);
		c.start().resume().visible();
		// Starting and resuming makes the launcher request storage permission; the request is
		// printed and then granted as a user would.
		System.out.println("storage permission requested: " + shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent started = null;
		// Polls up to 500 times at 20 ms, about 10 seconds, skipping any started intent that is
		// not for Game. If Game never starts, started keeps the last intent seen, or null.
		for (int i = 0; i < 500 && (started == null || started.getComponent() == null || !Game.class.getName().equals(started.getComponent().getClassName())); i++) {
			Thread.sleep(20);
			started = shadowOf(launcher).getNextStartedActivity();
		}
		PerGameActivity.s_bIsCurNeedCreateGameActivity = false;
		show("2-launcher-updated", launcher, true);
		System.out.println("started: " + started + "; engine library: " + Game.libPath);

		Game game = Robolectric.buildActivity(Game.class, started).setup().get();
		GameGLSurfaceView glView = (GameGLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// glGetString gets a fixed string; every other GL call returns null.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, m, args) -> m.getName().equals("glGetString") ? "Robolectric stand-in GL" : null);
		GameRenderer renderer = glView.getRenderer();
		// Called in the order a GL thread would use: surface created, then resized to the view's
		// size, then one frame drawn.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, glView.getWidth(), glView.getHeight());
		renderer.onDrawFrame(gl);
		show("3-game", game, true);
		System.out.println("the engine was told:");
		// The TreeMap sorts the recorded calls by name. substring(9) removes the 9-character
		// "tanktank." prefix, so "tanktank.GameRenderer.nativeResize" with "1920,1080" prints as
		// "GameRenderer.nativeResize(1920,1080)".
		new TreeMap<>(System.getProperties()).forEach((k, v) -> {
			if (k.toString().startsWith("tanktank.")) System.out.println("  " + k.toString().substring(9) + "(" + v + ")");
		});
	}

	static void show(String name, Activity a, boolean idle) throws Exception {
		if (idle) shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		// A window that has never been laid out has width 0. It is measured and laid out to the
		// display size so the tree can be printed and drawn.
		if (root.getWidth() == 0) {
			DisplayMetrics dm = a.getResources().getDisplayMetrics();
			root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, dm.widthPixels, dm.heightPixels);
		}
		System.out.println("== " + name + " (" + a.getClass().getSimpleName() + ")");
		print(root, "  ");
		// Both sides are at least 1, because Bitmap.createBitmap rejects a width or height of 0.
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File png = new File("target/screens/" + name + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screen: " + png);
	}

	static void print(View v, String indent) {
		// Hidden views and their whole subtrees are skipped.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) System.out.println(indent + "text: " + ((TextView) v).getText());
		if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) System.out.println(indent + "progress: " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
		} else if (!(v instanceof TextView) && !(v instanceof ProgressBar)) {
			System.out.println(indent + v.getClass().getSimpleName());
		}
	}
}
