/*
 * Tests the SDK's built-in screens in Robolectric. Each one starts VRTipActivity or InfoActivity
 * with chosen intent extras, searches the window's view tree for widgets with find, then plays
 * Pads key, motion or touch events into the activity. It asserts on isFinishing, result codes and
 * loaded URLs. The last test builds GuideGamesMenuView on a plain Activity and catches its
 * push-service reports with a dynamic proxy.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisato.lib.guide.GuideGamesMenuView;
import com.brisato.lib.utils.BrisatoRecomdService;
import com.wellemex.ledou.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The SDK's own screens: the exit tip and InfoActivity's views. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Before
	public void setUp() {
		// A static flag kept between tests; setting it before each activity is built means every
		// test starts from the same value, whatever order the tests run in.
		ControllerServiceImpl.guideShown = true;
		// With invalid data not allowed, Robolectric's BitmapFactory returns no bitmap for a
		// missing or unreadable file. That is what lets "/none.png" count as having no image.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	/**
	 * Depth-first search with each parent before its children, so get(0) is the first match in
	 * tree order.
	 */
	private static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), type, out);
			}
		}
		return out;
	}

	private static <T extends View> List<T> find(Activity a, Class<T> type) {
		return find(a.getWindow().getDecorView(), type, new ArrayList<T>());
	}

	private static VRTipActivity tip(Intent extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VRTipActivity.class).putExtras(extras);
		// setup() runs create, start, resume and the first layout, so the views exist and key
		// dispatch works at once.
		return Robolectric.buildActivity(VRTipActivity.class, i).setup().get();
	}

	private static InfoActivity info(Intent extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtras(extras);
		return Robolectric.buildActivity(InfoActivity.class, i).setup().get();
	}

	/** Job: the tip shows its text in both halves and closes itself after the delay. */
	@Test
	public void tipShowsTextTwiceAndTimesOutAfterAtLeast1500ms() {
		VRTipActivity tip = tip(new Intent().putExtra("textStr", "Bye").putExtra("delay", 100L));
		List<TextView> texts = find(tip, TextView.class);
		assertEquals(2, texts.size());
		assertEquals("Bye", texts.get(0).getText().toString());
		assertEquals("Bye", texts.get(1).getText().toString());
		// The delay extra is 100 ms, but the tip is expected to stay open at 1400 ms and to be
		// closing at 1500 ms. A short delay is therefore raised to at least 1500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertFalse(tip.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(tip.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tip).getResultCode());

		// When both extras are given, the resource id is expected to win over textStr.
		tip = tip(new Intent().putExtra("textResId", R.string.app_name).putExtra("textStr", "ignored"));
		assertEquals(tip.getString(R.string.app_name), find(tip, TextView.class).get(1).getText().toString());
	}

	@Test
	public void tipClosesWith101OnItsKey() {
		// Only the configured close key, and BACK while a close key is set, finish with result
		// 101; BUTTON_A is ignored.
		VRTipActivity tip = tip(new Intent().putExtra("closeKey", KeyEvent.KEYCODE_BUTTON_SELECT));
		tip.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertFalse(tip.isFinishing());
		tip.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
		assertTrue(tip.isFinishing());
		assertEquals(101, shadowOf(tip).getResultCode());

		tip = tip(new Intent().putExtra("closeKey", KeyEvent.KEYCODE_BUTTON_SELECT));
		assertTrue(tip.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(101, shadowOf(tip).getResultCode());

		// Without a close key BACK is the plain framework BACK: the tip closes with no result.
		tip = tip(new Intent().putExtra("textStr", "x"));
		// Both down and up are sent because the framework's BACK handling finishes the activity on
		// key up.
		tip.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tip.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(tip.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tip).getResultCode());
	}

	/** Job: view 0, the more-games page. */
	@Test
	public void moreGamesPageLoadsAndSelectCloses() {
		InfoActivity info = info(new Intent().putExtra("view", 0).putExtra("url", "http://push.example:8080/store/x.html"));
		WebView web = find(info, WebView.class).get(0);
		assertEquals("http://push.example:8080/store/x.html", shadowOf(web).getLastLoadedUrl());
		TextView loading = find(info, TextView.class).get(0);
		assertEquals("Loading…", loading.getText().toString());
		// The chrome client's progress callback hides the loading text only once progress reaches
		// 100.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
		assertEquals(View.VISIBLE, loading.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, loading.getVisibility());
		info.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
		assertTrue(info.isFinishing());

		// A file URL is expected to be replaced by the store's own more-games page on the same
		// host.
		info = info(new Intent().putExtra("view", 0).putExtra("url", "file:///nope"));
		assertEquals("http://push.example:8080/store/moregames/index.html",
				shadowOf(find(info, WebView.class).get(0)).getLastLoadedUrl());
		assertFalse("d-pad mode 0 leaves the d-pad to the page",
				info.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
		info.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(info.isFinishing());
	}

	/** Job: views 1 and 2, the guide image single and side by side. */
	@Test
	public void guideImageClosesOnAnyKeyOrTouch() {
		InfoActivity info = info(new Intent().putExtra("view", 1));
		assertEquals(1, find(info, ImageView.class).size());
		// A static flag that the activity sets once it has started.
		assertTrue(InfoActivity.isStart);
		info.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2));
		assertTrue(info.isFinishing());

		info = info(new Intent().putExtra("view", 2));
		assertEquals(2, find(info, ImageView.class).size());
		long t = SystemClock.uptimeMillis();
		info.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(info.isFinishing());

		// L2 as a trigger axis counts as the L2 key here.
		info = info(new Intent().putExtra("view", 1));
		// A full left-trigger axis value is expected to be consumed and to close the screen, just
		// like the L2 key above.
		assertTrue(info.dispatchGenericMotionEvent(Pads.stick(MotionEvent.AXIS_LTRIGGER, 1f)));
		assertTrue(info.isFinishing());
	}

	@Test
	public void missingOrUnknownViewFinishesAtOnce() {
		// Without a view extra, or with a view number this screen has no layout for (9 here), the
		// activity finishes during setup.
		assertTrue(info(new Intent()).isFinishing());
		assertTrue(info(new Intent().putExtra("view", 9)).isFinishing());
	}

	/**
	 * Writes a real 8x8 PNG to the cache dir, because the setUp setting refuses invalid image
	 * data.
	 */
	private static String png() throws Exception {
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "show.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return png.getPath();
	}

	/** Job: view 3, the pushed or shown image. */
	@Test
	public void imagePromptOpensOnAAndIsDismissedByBack() throws Exception {
		// The same Intent is reused for all three launches; the last putExtra changes it, so the
		// missing file is used only in the final check.
		Intent extras = new Intent().putExtra("view", 3).putExtra("push_path", png())
				.putExtra("push_id", 1024).putExtra("source", 2);

		InfoActivity info = info(extras);
		ImageView image = find(info, ImageView.class).get(0);
		assertNotNull(image.getDrawable());
		info.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertTrue(info.isFinishing());

		info = info(extras);
		// X is neither the accept key nor BACK, so the prompt stays open.
		info.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
		assertFalse(info.isFinishing());
		info.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(info.isFinishing());

		assertTrue("no image: closes", info(extras.putExtra("push_path", "/none.png")).isFinishing());
	}

	/** The prompt tells its sender once: the push service for source 1. */
	@Test
	public void imagePromptReportsToThePushServiceOnce() throws Exception {
		final List<String> reports = new ArrayList<String>();
		// A dynamic proxy stands in for the service and records the method name with its first two
		// arguments for each call; null is its return value.
		BrisatoRecomdService push = (BrisatoRecomdService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BrisatoRecomdService.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method m, Object[] args) {
						reports.add(m.getName() + " " + args[0] + " " + args[1]);
						return null;
					}
				});
		// Source 1 selects the push service as the one that receives reports.
		Intent i = new Intent().putExtra("push_path", "/none.png").putExtra("push_id", 42).putExtra("source", 1);
		Activity a = Robolectric.buildActivity(Activity.class, i).setup().get();
		GuideGamesMenuView view = new GuideGamesMenuView(a);
		view.onRecommendService(push);
		view.show();
		// With no readable image, show and onDestory finish the host and send one report with
		// false.
		view.onDestory();
		assertTrue(a.isFinishing());
		assertEquals(Arrays.asList("handlePushData 42 false"), reports);

		a = Robolectric.buildActivity(Activity.class, i.putExtra("push_path", png())).setup().get();
		view = new GuideGamesMenuView(a);
		view.onRecommendService(push);
		view.show();
		// onBackKey returns false for X; START is taken by onControllerKey; onBackPressed adds the
		// second report, with true.
		assertFalse(view.onBackKey(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X)));
		assertTrue(view.onControllerKey(new ControllerKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START)));
		view.onBackPressed();
		// The list builds up over both runs, so exactly two entries shows that each view reported
		// once.
		assertEquals(Arrays.asList("handlePushData 42 false", "handlePushData 42 true"), reports);
	}
}
