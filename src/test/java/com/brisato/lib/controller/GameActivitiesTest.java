/*
 * Robolectric tests of the controller activities a game extends, with native code shadowed out and
 * pads faked by Pads. They check the exit tip started for a result, the pad keys and sticks, the
 * arrow cursor and the guide. Static guide and info state is reset before each test, and teardown
 * sets SDK mode 0 through a fresh service so that a mode set in one test does not reach the next.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The activities a game extends: exit tip, sticks, cursor, guide. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoNativeCode.class)
public class GameActivitiesTest {
	/**
	 * Records each touch as action@x,y so that cursor taps can be checked by their position.
	 */
	public static class Game extends GeneralControllerActivity {
		final List<String> touches = new ArrayList<String>();

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			touches.add(e.getAction() + "@" + (int) e.getX() + "," + (int) e.getY());
			return true;
		}
	}

	/**
	 * Passes stick callbacks to a recorder and returns its result.
	 */
	public static class NativeGame extends NativeControllerActivity {
		final Pads.Log log = new Pads.Log();

		@Override
		public boolean onLeftStickChanged(int playerOrder, float x, float y) {
			return log.onLeftStickChanged(playerOrder, x, y);
		}

		@Override
		public boolean onRightStickChanged(int playerOrder, float x, float y) {
			return log.onRightStickChanged(playerOrder, x, y);
		}
	}

	@Before
	public void setUp() {
		// With guideShown true the guide does not open during setup, so tests see only the
		// activities they start themselves.
		ControllerServiceImpl.guideShown = true;
		ControllerServiceImpl.lastInfoCloseTime = 0;
		InfoActivity.isStart = false;
	}

	@After
	public void tearDown() {
		new ControllerServiceImpl(false, false, null).setSDKMode(0);
	}

	/**
	 * Returns the next activity started for a result after checking that it is the VR tip with
	 * request code 100; returns null when none was started.
	 */
	private static Intent tip(ShadowActivity sa) {
		ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
		if (r == null) {
			return null;
		}
		assertEquals(VRTipActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(100, r.requestCode);
		return r.intent;
	}

	/**
	 * Sends a down and then an up; true only when both events are consumed.
	 */
	private static boolean press(Activity a, int code) {
		boolean down = a.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, code));
		boolean up = a.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_UP, code));
		return down && up;
	}

	/** Job: a game activity extending GeneralControllerActivity. */
	@Test
	public void generalActivityExitTipFullScreenAndGuide() throws Exception {
		ActivityController<Game> c = Robolectric.buildActivity(Game.class).setup();
		Game game = c.get();
		ShadowActivity sa = shadowOf(game);
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
		assertFalse(game.hasDeviceConnected());
		Pads.attach();
		assertTrue(game.hasDeviceConnected());

		// BACK: the tip for 3 s, closing on a second BACK; a timeout returns to the game.
		assertTrue(press(game, KeyEvent.KEYCODE_BACK));
		Intent t = tip(sa);
		assertEquals("Press again to exit", t.getStringExtra("textStr"));
		assertEquals(3000L, t.getLongExtra("delay", 0));
		assertEquals(KeyEvent.KEYCODE_BACK, t.getIntExtra("closeKey", 0));
		// While a tip is open, another exit key starts no new tip.
		assertTrue(press(game, KeyEvent.KEYCODE_BUTTON_SELECT));
		assertNull("one tip at a time", tip(sa));
		// A cancel result, as after the timeout, keeps the game open; result code 101 finishes it
		// and kills the process.
		sa.receiveResult(t, Activity.RESULT_CANCELED, null);
		assertFalse(game.isFinishing());
		assertTrue(press(game, KeyEvent.KEYCODE_BUTTON_SELECT));
		t = tip(sa);
		// The close key follows the key that opened the tip.
		assertEquals(KeyEvent.KEYCODE_BUTTON_SELECT, t.getIntExtra("closeKey", 0));
		sa.receiveResult(t, 101, null);
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		game.showGameGuide(true);
		Intent guide = sa.getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(1, guide.getIntExtra("view", -1));

		// A paused service does not consume START.
		c.pause();
		assertFalse(game.mControllerService.handleExternalInput(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START)));
		c.resume();
		c.destroy();
		// After destroy, using the service throws ControllerServiceException.
		try {
			game.hasDeviceConnected();
			fail();
		} catch (ControllerServiceException expected) {
		}
		// Input after destroy goes straight to the framework.
		assertFalse(game.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
	}

	@Test
	public void startTogglesAnArrowCursorThatTheStickMovesAndATaps() {
		Game game = Robolectric.buildActivity(Game.class).setup().get();
		// With no arrow drawable set, START is not consumed and no cursor appears.
		assertFalse("no arrow set: START is an ordinary key", press(game, KeyEvent.KEYCODE_BUTTON_START));
		assertFalse(game.mCursorService.isCursorShow());
		game.setArrowResId(game.getResources().getIdentifier("arrow", "drawable", game.getPackageName()));
		assertTrue(press(game, KeyEvent.KEYCODE_BUTTON_START));
		assertTrue(game.mCursorService.isCursorShow());

		// With the cursor shown, A taps at the cursor, the stick moves it, and a second A taps
		// again, which gives four touches.
		assertTrue(press(game, KeyEvent.KEYCODE_BUTTON_A));
		assertTrue(game.dispatchGenericMotionEvent(Pads.stick(MotionEvent.AXIS_X, 1f, MotionEvent.AXIS_Y, 0.05f)));
		assertTrue(press(game, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(4, game.touches.size());
		String[] first = game.touches.get(0).split("[@,]");
		String[] moved = game.touches.get(2).split("[@,]");
		// 0 and 1 are the DOWN and UP action values of MotionEvent.
		assertEquals(Arrays.asList("0", "1"), Arrays.asList(first[0], game.touches.get(1).split("@")[0]));
		// One full-right stick event moves the cursor 20 px right, and the y of 0.05 leaves y
		// unchanged.
		assertEquals(Integer.parseInt(first[1]) + 20, Integer.parseInt(moved[1]));
		assertEquals(first[2], moved[2]);

		assertTrue(press(game, KeyEvent.KEYCODE_BUTTON_START));
		assertFalse(game.mCursorService.isCursorShow());
		assertFalse("the stick is no longer taken", game.dispatchGenericMotionEvent(Pads.stick(MotionEvent.AXIS_X, 1f)));
	}

	@Test
	public void guideOpensOncePerProcessSideBySideInVrAndNotRightAfterClosing() {
		// Only the first activity opens the guide; the second finds it already shown.
		ControllerServiceImpl.guideShown = false;
		Game game = Robolectric.buildActivity(Game.class).setup().get();
		Intent guide = shadowOf(game).getNextStartedActivity();
		assertEquals(1, guide.getIntExtra("view", -1));
		assertTrue(com.brisato.lib.utils.ShowManager.getInstance() != null);
		Game second = Robolectric.buildActivity(Game.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivity());

		// In SDK mode 3 the guide asks for view 2.
		second.mControllerService.setSDKMode(3);
		second.showGameGuide(true);
		assertEquals(2, shadowOf(second).getNextStartedActivity().getIntExtra("view", -1));
		// A close of the info screen just now blocks the guide, and so does an InfoActivity
		// already started; the single null check covers both calls, because any activity started
		// by either call would still be queued.
		ControllerServiceImpl.lastInfoCloseTime = System.currentTimeMillis();
		second.showGameGuide(true);
		ControllerServiceImpl.lastInfoCloseTime = 0;
		InfoActivity.isStart = true;
		second.showGameGuide(true);
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void nativeActivityExitTipAndSticks() {
		Pads.attach();
		NativeGame game = Robolectric.buildActivity(NativeGame.class).setup().get();
		// The sticks are reported but not consumed: AXIS_X drives the left stick's x and AXIS_Z
		// the right stick's x.
		assertFalse("sticks stay unconsumed",
				game.dispatchGenericMotionEvent(Pads.stick(MotionEvent.AXIS_X, -1f, MotionEvent.AXIS_Z, 0.5f)));
		assertEquals(Arrays.asList("left 2 -1.0 0.0", "right 2 0.5 0.0"), game.log.heard);
		game.log.heard.clear();
		game.dispatchGenericMotionEvent(Pads.stick(MotionEvent.AXIS_X, 0.05f));
		assertEquals("inside the dead zone: back to rest once", Arrays.asList("left 2 0.0 0.0", "right 2 0.0 0.0"),
				game.log.heard);
		game.log.heard.clear();
		// Repeating the value inside the dead zone is not reported again, so rest is sent only on
		// a change.
		game.dispatchGenericMotionEvent(Pads.stick(MotionEvent.AXIS_X, 0.05f));
		assertTrue(game.log.heard.isEmpty());

		assertTrue(press(game, KeyEvent.KEYCODE_BUTTON_SELECT));
		assertEquals(KeyEvent.KEYCODE_BUTTON_SELECT, tip(shadowOf(game)).getIntExtra("closeKey", 0));
	}

	@Test
	public void unityActivitiesExitTipDpadAndCursor() {
		// The Unity activity opens the tip on BACK and consumes the d-pad but not the volume keys.
		ExUnityGameActivity unity = Robolectric.buildActivity(ExUnityGameActivity.class).setup().get();
		assertTrue(press(unity, KeyEvent.KEYCODE_BACK));
		assertEquals(KeyEvent.KEYCODE_BACK, tip(shadowOf(unity)).getIntExtra("closeKey", 0));
		assertTrue("d-pad mode 1 takes the d-pad", press(unity, KeyEvent.KEYCODE_DPAD_LEFT));
		assertFalse(unity.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		ExVRUnityGameActivity vr = Robolectric.buildActivity(ExVRUnityGameActivity.class).setup().get();
		assertTrue(new ControllerServiceImpl(false, false, vr).isVRMode());
		ShadowActivity sa = shadowOf(vr);
		assertTrue(press(vr, KeyEvent.KEYCODE_BUTTON_SELECT));
		Intent t = tip(sa);
		assertEquals(3000L, t.getLongExtra("delay", 0));
		// BACK while the tip is open starts no second tip.
		vr.dispatchKeyEvent(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(tip(sa));

		// In VR the cursor is a separate ImageView window: START adds it and the next START
		// removes it.
		ShadowWindowManagerImpl wm = Shadow.extract(vr.getWindowManager());
		int windows = wm.getViews().size();
		assertTrue(press(vr, KeyEvent.KEYCODE_BUTTON_START));
		assertEquals("the arrow window", windows + 1, wm.getViews().size());
		assertTrue(wm.getViews().get(windows) instanceof ImageView);
		assertTrue(press(vr, KeyEvent.KEYCODE_BUTTON_START));
		assertEquals(windows, wm.getViews().size());
		sa.receiveResult(t, 101, null);
		assertTrue(vr.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Runs any tasks still pending on the main looper after the finish.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
