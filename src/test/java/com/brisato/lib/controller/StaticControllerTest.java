/*
 * Tests StaticController, the static front a host without the SDK's base activity uses. Each test
 * registers Pads.Log listeners, calls onCreate with a plain activity, and pushes Pads events
 * through the service's handleExternalInput, then compares Log.heard or the returned flags.
 * Listeners, the service and the SDK mode are process-wide static state, so tearDown destroys the
 * static controller and resets the mode after every test.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticControllerTest {
	private Activity host;
	private final Pads.Log log = new Pads.Log();

	@Before
	public void setUp() {
		ControllerServiceImpl.guideShown = true;
		// A plain Activity is the host, so no SDK activity sets up input on its own.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		StaticController.onDestory();
		// The SDK mode is shared across instances, as the first test shows, so a fresh instance is
		// enough to put it back to 0 for the next test.
		new ControllerServiceImpl(false, false, host).setSDKMode(0);
	}

	/** Job: a Unity/NDK host forwards its input through the static front. */
	@Test
	public void forwardedInputReachesTheListeners() {
		Pads.attach();
		StaticController.setKeyListener(log);
		StaticController.setStickSimpleListener(log);
		final boolean[] ready = new boolean[1];
		// Registered before onCreate; the ready callback is posted, which is why the main looper
		// is idled before the check.
		StaticController.setControllerServiceListener(new ControllerService.OnControllerSeviceListener() {
			@Override
			public void onControllerServiceReady(boolean result) {
				ready[0] = result;
			}
		});
		StaticController.onCreate(host);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ready[0]);
		assertTrue(StaticController.getDeviceConnect());
		assertEquals(0, StaticController.isVRState());

		ControllerService s = StaticController.getControllerService();
		assertTrue(s.handleExternalInput(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X)));
		assertTrue(s.handleExternalInput(Pads.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X)));
		// The stick call returns false here because the Log's consume flag is false. AXIS_X 0.75
		// gives the left stick (0.75, 0.0), and AXIS_RZ -0.5 gives the right stick's y, so the
		// right stick reports (0.0, -0.5).
		assertFalse(s.handleExternalInput(Pads.stick(MotionEvent.AXIS_X, 0.75f, MotionEvent.AXIS_RZ, -0.5f)));
		assertEquals(Arrays.asList("down 2 99 0", "up 2 99 1", "left 2 0.75 0.0", "right 2 0.0 -0.5"), log.heard);

		// A VR activity elsewhere in the process switches the shared mode.
		new ControllerServiceImpl(false, false, host).setSDKMode(3);
		assertEquals(1, StaticController.isVRState());
	}

	/** Two players: each pad's moves and releases are compared with its own earlier values. */
	@Test
	public void eachPadKeepsItsOwnSticksAndHat() {
		Pads.attach(3, 3);
		Pads.attach(4, 4);
		StaticController.setKeyListener(log);
		StaticController.setStickSimpleListener(log);
		StaticController.onCreate(host);
		ControllerService s = StaticController.getControllerService();
		// Pad 3 moves its left stick and presses the hat down (DPAD_DOWN, 20); pad 4 moves only Z.
		// No "left 4" entry appears, because pad 4's left stick never left (0, 0). The empty event
		// from pad 3 then reports the stick back at zero and the hat released.
		s.handleExternalInput(Pads.stickFrom(3, MotionEvent.AXIS_X, -0.5f, MotionEvent.AXIS_HAT_Y, 1f));
		s.handleExternalInput(Pads.stickFrom(4, MotionEvent.AXIS_Z, 0.5f));
		s.handleExternalInput(Pads.stickFrom(3));
		assertEquals(Arrays.asList("left 3 -0.5 0.0", "down 3 20 0", "right 4 0.5 0.0", "left 3 0.0 0.0", "up 3 20 1"),
				log.heard);
	}

	@Test
	public void stickSimTurnsTheDpadIntoTheLeftStick() {
		// Called before onCreate, when there is no service yet, so the later call is the one that
		// takes effect.
		StaticController.setStickSim(); // before onCreate: nothing to start
		StaticController.setStickSimpleListener(log);
		StaticController.onCreate(host);
		StaticController.setStickSim();
		ControllerService s = StaticController.getControllerService();
		// With no pad attached, events are expected as player 1. Each d-pad change updates a
		// combined left-stick value: RIGHT gives (1, 0), UP adds y -1, and releasing RIGHT leaves
		// (0, -1).
		s.handleExternalInput(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		s.handleExternalInput(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		s.handleExternalInput(Pads.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(Arrays.asList("left 1 1.0 0.0", "left 1 1.0 -1.0", "left 1 0.0 -1.0"), log.heard);
	}

	@Test
	public void pauseStopsDispatchAndDestroyClearsEverything() {
		StaticController.setKeyListener(log);
		StaticController.onCreate(host);
		ControllerService first = StaticController.getControllerService();
		StaticController.onCreate(host);
		// A second onCreate keeps the existing service rather than building a new one.
		assertTrue(first == StaticController.getControllerService());

		StaticController.onPause();
		// While paused, input is refused and the listener hears nothing, so only the key after
		// onResume is logged.
		assertFalse(first.handleExternalInput(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		StaticController.onResume();
		assertTrue(first.handleExternalInput(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		// BACK, volume and keyboard keys are left to the framework.
		assertFalse(first.handleExternalInput(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The same d-pad code from a keyboard source is refused, so the source and not only the
		// key code decides.
		assertFalse(first.handleExternalInput(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP,
				android.view.InputDevice.SOURCE_KEYBOARD)));
		assertEquals(1, log.heard.size());

		StaticController.onDestory();
		assertNull(StaticController.getControllerService());
		assertFalse(StaticController.getDeviceConnect());
		// The old instance stays dead after destroy, and the new service from onCreate has no
		// listener. Destroy drops the listeners too, so the count stays at 1.
		assertFalse(first.handleExternalInput(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		StaticController.onCreate(host);
		StaticController.getControllerService().handleExternalInput(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(1, log.heard.size());
	}

	@Test
	public void hatGivesDpadKeysUnlessDpadModeIs0() {
		StaticController.setKeyListener(log);
		StaticController.onCreate(host);
		ControllerService s = StaticController.getControllerService();
		assertTrue(s.handleExternalInput(Pads.stick(MotionEvent.AXIS_HAT_X, 1f)));
		// Hat x of -1 releases RIGHT (22) and presses LEFT (21), and hat y of 1 presses DOWN (20).
		// The empty event releases both, in the order LEFT then DOWN.
		assertTrue(s.handleExternalInput(Pads.stick(MotionEvent.AXIS_HAT_X, -1f, MotionEvent.AXIS_HAT_Y, 1f)));
		assertTrue(s.handleExternalInput(Pads.stick()));
		assertEquals(Arrays.asList("down 1 22 0", "up 1 22 1", "down 1 21 0", "down 1 20 0", "up 1 21 1", "up 1 20 1"),
				log.heard);
		// Triggers are keys only where L2/R2 is switched on (InfoActivity).
		assertFalse(s.handleExternalInput(Pads.stick(MotionEvent.AXIS_RTRIGGER, 1f)));

		// In d-pad mode 0 both hat moves and d-pad keys are left unhandled. The count is checked
		// rather than the text: six entries were matched above and seven are expected here.
		s.getDpadService().startDpadMode(0);
		assertFalse(s.handleExternalInput(Pads.stick(MotionEvent.AXIS_HAT_Y, -1f)));
		assertFalse(s.handleExternalInput(Pads.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		assertEquals(7, log.heard.size());
	}
}
