package com.brisato.lib.controller;

/**
 * A controller key as the service hands it to OnKeyListener; the action is KeyEvent.ACTION_DOWN or
 * KeyEvent.ACTION_UP.
 */
public class ControllerKeyEvent {
	private final int action;
	private final int keyCode;

	public ControllerKeyEvent(int action, int keyCode) {
		this.action = action;
		this.keyCode = keyCode;
	}

	public int getAction() {
		return action;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
