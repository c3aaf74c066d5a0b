/*
 * Builds gamepad input for Robolectric tests and records what the SDK's listeners receive. attach
 * registers a fake InputDevice with Robolectric's InputManager shadow. key and stick then make
 * events whose device id points at that registered device, and the shadow's setDevice makes
 * getDevice return it. Log implements the key and stick listener interfaces and writes each
 * callback as one string into heard. Tests compare heard with an expected list.
 */
package com.brisato.lib.controller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Input events as a gamepad sends them, and a listener that writes down what it hears. */
final class Pads {
	/**
	 * Device id shared by key, stick and attach(); events made here come from this id unless
	 * stickFrom is given another.
	 */
	static final int PAD_ID = 7;

	private Pads() {
	}

	/** Attaches a gamepad (device PAD_ID, controller number 2); events come from PAD_ID. */
	static void attach() {
		attach(PAD_ID, 2);
	}

	/**
	 * The controller number set here is the player number the tests expect in Log entries; for
	 * example, attach(3, 3) leads to "left 3 …".
	 */
	static void attach(int id, int controllerNumber) {
		InputDevice pad = new InputDevice.Builder().setId(id).setName("pad" + id).setControllerNumber(controllerNumber)
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
		InputManager im = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
		shadowOf(im).addInputDevice(pad);
	}

	static KeyEvent key(int action, int code) {
		return key(action, code, InputDevice.SOURCE_GAMEPAD);
	}

	static KeyEvent key(int action, int code, int source) {
		long t = SystemClock.uptimeMillis();
		// Argument seven of this KeyEvent constructor is the device id; the source comes last, so
		// callers can mark a key as keyboard input instead of gamepad input.
		KeyEvent e = new KeyEvent(t, t, action, code, 0, 0, PAD_ID, 0, 0, source);
		// Without this, the event's getDevice would not return the registered pad, because
		// Robolectric does not look devices up from the id.
		shadowOf(e).setDevice(InputDevice.getDevice(PAD_ID));
		return e;
	}

	/** A joystick move; axes given as pairs axis, value. */
	static MotionEvent stick(float... axes) {
		return stickFrom(PAD_ID, axes);
	}

	static MotionEvent stickFrom(int id, float... axes) {
		MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
		pp.id = 0;
		pp.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		// Walks the varargs two at a time, as an axis constant cast from float and then its value;
		// an odd count throws on axes[i + 1]. An empty call gives a move with every axis at zero,
		// which the tests use as a release.
		for (int i = 0; i < axes.length; i += 2) {
			pc.setAxisValue((int) axes[i], axes[i + 1]);
		}
		long t = SystemClock.uptimeMillis();
		// Builds one pointer with the device id and a joystick source, so the SDK reads it as
		// stick or hat input and not as touch.
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { pp },
				new MotionEvent.PointerCoords[] { pc }, 0, 0, 1, 1, id, 0, InputDevice.SOURCE_JOYSTICK, 0);
		shadowOf(e).setDevice(InputDevice.getDevice(id));
		return e;
	}

	static final class Log implements OnKeyListener, OnSimpleStickListener, OnStickListener {
		final List<String> heard = new ArrayList<String>();
		/**
		 * Returned by both stick callbacks, so a test can choose whether the SDK sees the move as
		 * handled.
		 */
		boolean consume;

		@Override
		public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event) {
			// Format "down player code action", where action is KeyEvent.ACTION_DOWN (0) or
			// ACTION_UP (1); for example, "down 2 99 0" is BUTTON_X pressed on player 2.
			heard.add("down " + playerOrder + " " + keyCode + " " + event.getAction());
		}

		@Override
		public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event) {
			heard.add("up " + playerOrder + " " + keyCode + " " + event.getAction());
		}

		@Override
		public boolean onLeftStickChanged(int playerOrder, float x, float y) {
			heard.add("left " + playerOrder + " " + x + " " + y);
			return consume;
		}

		@Override
		public boolean onRightStickChanged(int playerOrder, float x, float y) {
			heard.add("right " + playerOrder + " " + x + " " + y);
			return consume;
		}

		@Override
		public boolean onControllerStickEvent(int stickId, StickEvent e) {
			heard.add("stick " + stickId + " " + e.x + " " + e.y);
			// Records the raw stick event but never reports it as handled.
			return false;
		}
	}
}
