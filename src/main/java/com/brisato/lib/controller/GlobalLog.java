package com.brisato.lib.controller;

import android.util.Log;

/**
 * One-argument log calls of the SDK, all under one tag.
 */
public final class GlobalLog {
	private static final String TAG = "BrisatoSDK";

	private GlobalLog() {
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
