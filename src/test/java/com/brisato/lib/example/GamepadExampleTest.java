/*
 * Shows how a game uses the controller SDK and runs it under Robolectric. MyGame subclasses
 * GeneralControllerActivity, registers itself as key and simple-stick listener, and turns on stick
 * simulation so the d-pad drives the left stick. The test builds it, prints whether a guide screen
 * was started, plays gamepad keys and stick moves through dispatchKeyEvent and
 * dispatchGenericMotionEvent, then presses BACK and prints the exit-tip extras. Its one assertion
 * checks that a d-pad press reached the left-stick listener.
 */
package com.brisato.lib.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.GeneralControllerActivity;
import com.brisato.lib.controller.OnKeyListener;
import com.brisato.lib.controller.OnSimpleStickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: the controller SDK as a game uses it. The game's activity extends
 * GeneralControllerActivity, listens for keys and sticks, and lets the d-pad drive the left stick.
 * The test below plays a few gamepad events into it and prints what the listeners received.
 */
@RunWith(RobolectricTestRunner.class)
public class GamepadExampleTest {
	public static class MyGame extends GeneralControllerActivity implements OnKeyListener, OnSimpleStickListener {
		final StringBuilder heard = new StringBuilder();

		@Override
		protected void onCreate(Bundle b) {
			// The listeners are registered only after super.onCreate has run, since
			// mControllerService is read from the superclass.
			super.onCreate(b);
			mControllerService.setKeyListener(this);
			mControllerService.setSimpleStickListener(this);
			// With stick simulation on, DPAD_RIGHT is reported as the left stick at (1.0, 0.0),
			// which the final assertion looks for.
			mControllerService.getStickSimService().startStickSim();
		}

		private static String name(int keyCode) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A:
				return "A";
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return "DPAD_RIGHT";
			default:
				// Codes without a name are printed as their number.
				return String.valueOf(keyCode);
			}
		}

		private void print(String s) {
			System.out.println("[game] " + s);
			// Printed for a reader and also kept in heard, which the assertion searches.
			heard.append(s).append('\n');
		}

		@Override
		public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event) {
			print("player " + playerOrder + " key down " + name(keyCode));
		}

		@Override
		public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event) {
			print("player " + playerOrder + " key up   " + name(keyCode));
		}

		@Override
		public boolean onLeftStickChanged(int playerOrder, float x, float y) {
			print("player " + playerOrder + " left stick  " + x + ", " + y);
			// Returning true marks each stick move as handled.
			return true;
		}

		@Override
		public boolean onRightStickChanged(int playerOrder, float x, float y) {
			print("player " + playerOrder + " right stick " + x + ", " + y);
			return true;
		}
	}

	private static KeyEvent pad(int action, int code) {
		long t = SystemClock.uptimeMillis();
		// Device id 0 and no attached InputDevice, unlike Pads; the source alone marks it as
		// gamepad input.
		return new KeyEvent(t, t, action, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD);
	}

	/**
	 * Sets both sticks in one event: X and Y for the left stick, Z and RZ for the right.
	 */
	private static MotionEvent sticks(float x, float y, float z, float rz) {
		MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		pc.setAxisValue(MotionEvent.AXIS_X, x);
		pc.setAxisValue(MotionEvent.AXIS_Y, y);
		pc.setAxisValue(MotionEvent.AXIS_Z, z);
		pc.setAxisValue(MotionEvent.AXIS_RZ, rz);
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { pp },
				new MotionEvent.PointerCoords[] { pc }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	@Test
	public void playSomeInput() {
		MyGame game = Robolectric.buildActivity(MyGame.class).setup().get();
		// guideShown is not set in this test, so a guide screen may have been started on create;
		// the line prints whichever case happened.
		Intent guide = shadowOf(game).getNextStartedActivity();
		System.out.println("[sdk] on start: " + (guide == null ? "no guide" : "guide screen, view " + guide.getIntExtra("view", -1)));

		game.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		game.dispatchKeyEvent(pad(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		game.dispatchGenericMotionEvent(sticks(0.8f, -0.3f, 0f, 0f));
		game.dispatchGenericMotionEvent(sticks(0f, 0f, 0f, 1f));
		game.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		game.dispatchKeyEvent(pad(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));

		// A plain BACK with no source; the SDK is expected to open the exit tip with
		// startActivityForResult, whose textStr and delay extras are printed.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent tip = shadowOf(game).getNextStartedActivityForResult().intent;
		System.out.println("[sdk] BACK opens the exit tip: \"" + tip.getStringExtra("textStr") + "\" for "
				+ tip.getLongExtra("delay", 0) + " ms");
		assertTrue(game.heard.toString().contains("player 1 left stick  1.0, 0.0"));
	}
}
