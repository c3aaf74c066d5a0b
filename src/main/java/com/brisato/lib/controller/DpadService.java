package com.brisato.lib.controller;

/**
 * Mode 1 (default): d-pad keys and HAT go to the key listener and are consumed. Mode 0: nothing is
 * consumed, so views keep their focus navigation.
 */
public class DpadService {
	private int mode = 1;

	public void startDpadMode(int mode) {
		this.mode = mode;
	}

	int getMode() {
		return mode;
	}
}
