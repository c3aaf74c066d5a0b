/*
 * Tests the Game activity, its GL view and GameRenderer, the keyboard bridge between the engine
 * and the edit field, ResLoader and revMsgCache on the Robolectric host. Calls made to the engine
 * are read back as system properties named "tanktank." plus class and method, holding the call's
 * arguments as a string. GL calls go to a proxy that records each method name. Tests call the
 * renderer's callbacks by hand and idle the main looper so the work it posts is done before the
 * assertions.
 */
package com.minolio.fishparty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minolio.fishparty.nim.revMsgCache;
import com.wellemex.ledou.R;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	final List<String> glCalls = new ArrayList<>();
	/** What the host's GL thread hands the renderer. */
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, m, args) -> {
				// Every GL call is recorded by name, so a test can check, for example, that
				// glClear was issued during a frame.
				glCalls.add(m.getName());
				return m.getName().equals("glGetString") ? "Stand-in GL" : null;
			});

	static GameGLSurfaceView glView(Game g) {
		// The GL view is expected to be the first child of the content frame.
		return (GameGLSurfaceView) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String engine(String call) {
		// null means the engine method was never called; "" means it was called with no arguments,
		// as nativeRender is.
		return System.getProperty("tanktank." + call);
	}

	@Test
	public void gameScreenBuildsItsViewsAndForwardsToTheSdk() {
		Game g = Robolectric.buildActivity(Game.class).setup().get();
		assertSame(g, Game.mThis);
		assertTrue(glView(g).getRenderer() != null);
		assertEquals(View.GONE, Game.btnText.getVisibility());
		assertSame(g.findViewById(android.R.id.content), Game.btnText.getParent());
		assertTrue(ShadowLog.getLogsForTag("XXHelperSDK").stream().anyMatch(l -> l.msg.equals("onResume")));
	}

	@Test
	public void surfaceCreationScalesMapsAndUnpacksResources() throws Exception {
		Game g = Robolectric.buildActivity(Game.class).setup().get();
		GameGLSurfaceView view = glView(g);
		GameRenderer r = view.getRenderer();
		File fnt = new File(Game.LIBRARY_CACHES, "fnt.bin");
		assertFalse(fnt.exists());

		r.onSurfaceCreated(gl, null);
		// Scales are measured against a 480 by 320 design size, so a view 960 wide gives a scale
		// of 2.0.
		assertEquals(view.getWidth() / 480f, Game.mScreenScaleX, 0.0001);
		assertEquals(view.getHeight() / 320f, Game.mScreenScaleY, 0.0001);
		assertEquals("0," + view.getWidth() + "," + view.getHeight() + ",1", engine("GameRenderer.nativeStart"));
		assertTrue(Game.isSurfaceCreated);
		// Creating the surface unpacks resources synchronously: fnt.bin is already 2052 bytes
		// before the looper runs.
		assertEquals(2052, fnt.length());
		idle();
		ProgressBar bar = g.findViewById(R.id.progressBar1);
		assertEquals("Unpacking resources 100 %", ((TextView) g.findViewById(R.id.editText1)).getText().toString());
		assertEquals(1000, bar.getProgress());
		// At 1000 progress the text shows 100 % and the bar's container is hidden.
		assertEquals(View.GONE, ((View) bar.getParent()).getVisibility());

		// The engine's lookups: any case; unknown and null answer 0.
		assertEquals(1, ResLoader.loadResourceInfo("TEX.BIN"));
		assertEquals(26, ResLoader.getFileLength());
		assertEquals(1, ResLoader.loadResourceInfo("fnt.bin"));
		assertEquals(2052, ResLoader.getFileLength());
		assertEquals(0, ResLoader.loadResourceInfo(null));
		// A null name answers 0 and keeps the length from the previous lookup, so 2052 is still
		// returned.
		assertEquals(2052, ResLoader.getFileLength());
		assertEquals(0, ResLoader.loadResourceInfo("nothing.bin"));
		assertNull(ResLoader.getFileDescriptor());

		// A file of the right size is kept: no loading bar this time.
		((View) bar.getParent()).setVisibility(View.INVISIBLE);
		r.onSurfaceCreated(gl, null);
		idle();
		assertEquals(View.INVISIBLE, ((View) bar.getParent()).getVisibility());

		r.onSurfaceChanged(gl, 1080, 1920);
		// The renderer passes the size to the engine in reverse order: 1080 by 1920 arrives as
		// "1920,1080".
		assertEquals("1920,1080", engine("GameRenderer.nativeResize"));
		// The property is cleared first, so the assertion below sees only this frame's call.
		System.clearProperty("tanktank.GameRenderer.nativeRender");
		r.onDrawFrame(gl);
		assertTrue(glCalls.contains("glClear"));
		assertEquals("", engine("GameRenderer.nativeRender"));
	}

	@Test
	public void framesOfTenMillisecondsAreCappedAtThirtyPerSecond() throws Exception {
		Game g = Robolectric.buildActivity(Game.class).setup().get();
		GameRenderer r = glView(g).getRenderer();
		GL10 slowGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, m, args) -> {
					Thread.sleep(10);
					return null;
				});
		// The first frame is drawn outside the timed loop, so the frame limiter already has a
		// previous frame time when the measurement starts.
		r.onDrawFrame(slowGl);
		long start = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
			r.onDrawFrame(slowGl);
		}
		// Ten frames capped near 30 per second must take at least 10*1000/33 = 303 ms in integer
		// arithmetic, even though each frame takes only about 10 ms of GL work.
		assertTrue(System.currentTimeMillis() - start >= 10 * 1000 / 33);
	}

	@Test
	public void keyboardRequestsDriveTheEditField() throws Exception {
		ActivityController<Game> c = Robolectric.buildActivity(Game.class).setup();
		Game g = c.get();
		InputMethodManager imm = (InputMethodManager) g.getSystemService(Context.INPUT_METHOD_SERVICE);
		// With scales 2 and 3, the arguments 10, 20, 100 and 30 become a left margin of 20, a top
		// margin of 60, a width of 200 and a height of 90. X values use the x scale and y values
		// the y scale.
		Game.mScreenScaleX = 2f;
		Game.mScreenScaleY = 3f;
		GameRenderer.setKeyboard(1, "ignored", 8, 10, 20, 100, 30, 0);
		idle();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) Game.btnText.getLayoutParams();
		assertEquals(View.VISIBLE, Game.btnText.getVisibility());
		assertEquals(20, lp.leftMargin);
		assertEquals(60, lp.topMargin);
		assertEquals(200, lp.width);
		assertEquals(90, lp.height);
		assertEquals(InputType.TYPE_CLASS_TEXT, Game.btnText.getInputType());
		assertTrue(shadowOf(imm).isSoftInputVisible());

		// Mode 2 asks for a password field; mode 1 gave plain text.
		GameRenderer.setKeyboard(2, "", 8, 10, 20, 100, 30, 0);
		GameRenderer.setKeyboardText("  xyz ");
		idle();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, Game.btnText.getInputType());
		assertEquals("  xyz ", Game.btnText.getText().toString());
		// The field keeps the text exactly, but the engine reads it back trimmed: "  xyz " becomes
		// the bytes of "xyz".
		assertArrayEquals("xyz".getBytes(), GameRenderer.getKeyboardText());

		System.clearProperty("tanktank.GameRenderer.onKeyboardFinish");
		Game.btnText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals(1, GameRenderer.isReturnkeyboard());
		assertFalse(shadowOf(imm).isSoftInputVisible());
		long end = System.currentTimeMillis() + 5000;
		// The engine is told about onKeyboardFinish off the main thread, so the test polls for up
		// to 5 seconds instead of checking once.
		while (engine("GameRenderer.onKeyboardFinish") == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals("", engine("GameRenderer.onKeyboardFinish"));

		GameRenderer.setKeyboard(0, "", 0, 0, 0, 0, 0, 0);
		idle();
		assertEquals(View.GONE, Game.btnText.getVisibility());
		assertEquals(0, GameRenderer.isKeyboardRequired());

		GameRenderer.setKeyboard(1, "", 8, 0, 0, 10, 10, 0);
		GameRenderer.setKeyboardText("abc");
		idle();
		// Pausing the activity hides an open keyboard field and clears the renderer's keyboard
		// value, even though text had been set.
		c.pause();
		idle();
		assertEquals(View.GONE, Game.btnText.getVisibility());
		assertEquals("", glView(g).getRenderer().getKeyboard().getValue());
	}

	@Test
	public void revMsgCacheAnswersForAnEqualPath() {
		String path = "/sdcard/a.amr";
		revMsgCache c = new revMsgCache(path, new byte[] { 1 });
		assertArrayEquals(new byte[] { 1 }, c.getAcountByAudioFilePath(path));
		// new String gives an equal but separate instance, so this shows the cache compares paths
		// by content, not by identity.
		assertArrayEquals(new byte[] { 1 }, c.getAcountByAudioFilePath(new String(path)));
		c.reset();
		assertNull(c.getAcountByAudioFilePath(path));
	}
}
