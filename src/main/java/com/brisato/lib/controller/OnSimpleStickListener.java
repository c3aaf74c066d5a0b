/*
 * Receives left and right stick movement per player as separate X and Y powers.
 */
package com.brisato.lib.controller;

public interface OnSimpleStickListener {
	/** true consumes the event. */
	boolean onLeftStickChanged(int playerOrder, float powerX, float powerY);

	boolean onRightStickChanged(int playerOrder, float powerX, float powerY);
}
