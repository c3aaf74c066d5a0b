package com.brisato.lib.controller;

/**
 * Position of one stick, each axis from -1 to 1.
 */
public class StickEvent {
	public final float x;
	public final float y;

	public StickEvent(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
