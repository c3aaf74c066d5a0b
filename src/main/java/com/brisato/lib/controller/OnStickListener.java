package com.brisato.lib.controller;

public interface OnStickListener {
	/** stickId 0 is the left stick, 1 the right one; true consumes the event. */
	boolean onControllerStickEvent(int stickId, StickEvent stickEvent);
}
