package com.brisato.lib.controller;

import android.content.Context;

public final class Controller {
	private Controller() {
	}

	/** A new service per call; each caller registers and unregisters its own. */
	public static ControllerService getControllerService(Context context) {
		return new ControllerServiceImpl(true, true, context);
	}
}
