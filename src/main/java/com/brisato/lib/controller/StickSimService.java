package com.brisato.lib.controller;

/**
 * Lets d-pad keys drive a stick: while started, d-pad presses set the stick to -1/0/1 per axis.
 */
public class StickSimService {
	public static class StickSimConfig {
		final int stickId;
		final int playerOrder;

		public StickSimConfig(int stickId, int playerOrder) {
			this.stickId = stickId;
			this.playerOrder = playerOrder;
		}
	}

	private StickSimConfig config;
	private boolean started = false;
	float x;
	float y;

	/** The left stick of player 1. */
	public void startStickSim() {
		startStickSim(new StickSimConfig(0, 1));
	}

	public void startStickSim(StickSimConfig config) {
		this.config = config;
		started = true;
	}

	boolean isStarted() {
		return started;
	}

	StickSimConfig getConfig() {
		return config;
	}
}
