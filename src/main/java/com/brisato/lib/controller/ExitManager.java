/*
 * Runs a two-step exit. The first BACK or SELECT down opens VRTipActivity for a result. The host
 * must forward its onActivityResult to handleActivityResult, which clears the pending flag and, on
 * RESULT_EXIT, finishes the activity and kills the process.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.brisato.lib.BTUtil;

/**
 * BACK or SELECT shows the "press again" tip (VRTipActivity); the same key again while the tip is
 * up ends the app, a timeout returns to the game.
 */
public class ExitManager {
	static final int REQUEST_EXIT = 100;
	static final int RESULT_EXIT = 101;

	private Context mContext;
	/**
	 * Blocks a second tip while one is open. It is reset only by handleActivityResult, so until
	 * then further BACK or SELECT keys are consumed without a new tip.
	 */
	private boolean pending = false;

	public ExitManager(Context context) {
		mContext = context;
	}

	public boolean handleKey(int keyCode, int action) {
		if (!(mContext instanceof Activity)) {
			return false;
		}
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_BUTTON_SELECT) {
			return false;
		}
		// Up events and downs while a tip is pending are still consumed.
		if (action == KeyEvent.ACTION_DOWN && !pending) {
			pending = true;
			Intent i = new Intent(mContext, VRTipActivity.class);
			// A language type of 1 means a Chinese locale, which gets the Chinese text.
			boolean isCh = BTUtil.getCurrentLangType(mContext, true) == 1;
			i.putExtra("textStr", isCh ? "再按一次确认退出" : "Press again to exit");
			// The tip stays up for 3000 ms, passed as a long; closeKey is the key that opened it.
			i.putExtra("delay", 3000L);
			i.putExtra("closeKey", keyCode);
			((Activity) mContext).startActivityForResult(i, REQUEST_EXIT);
		}
		return true;
	}

	public boolean handleActivityResult(int requestCode, int resultCode) {
		if (requestCode != REQUEST_EXIT) {
			return false;
		}
		pending = false;
		if (resultCode == RESULT_EXIT && mContext instanceof Activity) {
			((Activity) mContext).finish();
			// finish alone would close only this activity; killing the process ends the whole app.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return true;
	}
}
