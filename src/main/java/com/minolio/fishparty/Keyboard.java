/*
 * Holds the state of one text-entry request from the game: the current text, the length limit, the
 * password flag, the on-screen rectangle, whether entry is active and whether a return-type key
 * ended it. show, hide and setValue change no views themselves. Instead they post message IDs to
 * Game's handler, which then acts on these fields. onKey edits the text from key events.
 */
package com.minolio.fishparty;

import android.content.Context;
import android.view.KeyEvent;

public class Keyboard {
	public static final String VALID_KEYS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz 1234567890.#$&*_-+/\\|";
	/**
	 * Byte form of VALID_KEYS in the platform default charset, reassigned on every construction.
	 */
	public static byte[] VALID_KEYS_VALUES;

	Context mContext = null;
	GameGLSurfaceView mView = null;

	String mValue = "";
	boolean mRequired = false;
	int mMaxLength;
	boolean mIsPressReturn;
	boolean mIsPassword= false;
	int mX = 0;
	int mY = 0;
	int mW = 100;
	int mH = 50;
	
	public Keyboard(Context context, GameGLSurfaceView view) {
		mContext = context;
		mView = view;

		mRequired = false;
		mIsPressReturn = false;
		mMaxLength = 250;
		mX = 0;
		mY = 0;
		mW = 100;
		mH = 50;

		VALID_KEYS_VALUES = VALID_KEYS.getBytes();
	}

	public String getValue() {
		return mValue;
	}

	public void hide() {
		mRequired = false;
		if( Game.mThis != null ) {
			Game.mThis.handler.sendEmptyMessage(Game.MsgID.HIDE_NATIVE_EDIT_FIELD.ordinal());
		}
	}

	public boolean isRequired() {
		return mRequired;
	}

	public boolean isReturn() {
		return mIsPressReturn;
	}

	/**
	 * Enter, back, menu and search all count as return. They set mIsPressReturn and ask for the
	 * keyboard to hide, but leave mRequired and the text unchanged. DEL drops the last character.
	 * Any other key appends code as a char only if code is positive and the text is under the
	 * limit. For example, with a limit of 3 and text "abc", a fourth key is ignored.
	 */
	public void onKey(int code, int key) {
		if (key == KeyEvent.KEYCODE_ENTER
				|| key == KeyEvent.KEYCODE_BACK
				|| key == KeyEvent.KEYCODE_MENU 
				|| key == KeyEvent.KEYCODE_SEARCH) {
			mIsPressReturn = true;
			if( Game.mThis != null ) {
				Game.mThis.handler.sendEmptyMessage(Game.MsgID.HIDE_SOFT_KEYBOARD.ordinal());
			}
		} else if (key == KeyEvent.KEYCODE_DEL) {
			if (mValue.length() > 0) {
				mValue = mValue.substring(0, mValue.length() - 1);
			}
		} else {
				if (mValue.length() < mMaxLength && code > 0) {
					mValue += (char) code;
				}
		}
	}

	/**
	 * Clears the text before hiding, so a later show starts empty.
	 */
	public void onPause() {
		reset();
		hide();
	}

	public void onResume() {
	}

	public void reset() {
		mValue = "";
	}

	public void setMaxLength(int len) {
		mMaxLength = len;
	}

	public void setValue(String value) {
		mValue = value;
		if( Game.mThis != null ) {
			Game.mThis.handler.sendEmptyMessage(Game.MsgID.UPDATE_NATIVE_EDIT_VALUE.ordinal());
		}
	}

	/**
	 * The length limit and the return flag are reset only when entry was not already active.
	 * Calling show again while active updates only the rectangle and the password flag.
	 */
	public void show(String value, int maxLength, boolean isPassword, int x, int y, int w, int h) {
		if (!isRequired()) {
			mRequired = true;
			mIsPressReturn = false;
			mMaxLength = maxLength;
		}
		mX = x;
		mY = y;
		mW = w;
		mH = h;
		mIsPassword = isPassword;
		if( Game.mThis != null ) {
			Game.mThis.handler.sendEmptyMessage(Game.MsgID.SHOW_NATIVE_EDIT_FIELD.ordinal());
		}
	}

}
