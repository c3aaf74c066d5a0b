/*
 * Shows an arrow image in a panel sub-window attached to the activity's window. Its position is
 * kept as float pixels: move adds the stick value times STEP and clamps to the window, and tap
 * sends a touch at that point to the activity. Nothing happens without an Activity context, and
 * move and tap do nothing until createCursor has added the view.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * An arrow shown over the activity in a sub-window; the left stick moves it and A taps at its
 * position.
 */
public class CursorService {
	/**
	 * A full stick deflection moves the cursor 20 px per motion event; a deflection of 0.5 moves
	 * it 10 px.
	 */
	private static final float STEP = 20f;

	private Context mContext;
	/**
	 * 0 means no image is set, and the service then leaves START alone.
	 */
	private int resId = 0;
	private ImageView cursorView;
	private WindowManager.LayoutParams params;
	private float x;
	private float y;
	/**
	 * Kept from the down event so the matching up carries the same down time and forms one
	 * gesture.
	 */
	private long downTime;

	public CursorService(Context context) {
		mContext = context;
	}

	public void createCursor(int resId) {
		// Does nothing when a cursor is already shown, so a second call never adds a second view.
		if (!(mContext instanceof Activity) || cursorView != null) {
			return;
		}
		Activity activity = (Activity) mContext;
		View decor = activity.getWindow().getDecorView();
		ImageView view = new ImageView(activity);
		view.setImageResource(resId);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		// The decor's token ties the panel to the activity window. Before the decor is attached
		// the token is null, and the resulting addView failure is caught below.
		lp.token = decor.getWindowToken();
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		// The cursor starts at the centre each time it is created.
		x = width() / 2f;
		y = height() / 2f;
		lp.x = (int) x;
		lp.y = (int) y;
		// cursorView is set only after addView succeeds, so isCursorShow stays false on failure.
		try {
			activity.getWindowManager().addView(view, lp);
			cursorView = view;
			params = lp;
		} catch (RuntimeException e) {
			GlobalLog.e("CURSOR NOT SHOWN: " + e);
		}
	}

	public void hideCursor() {
		if (cursorView != null) {
			try {
				((Activity) mContext).getWindowManager().removeView(cursorView);
			} catch (RuntimeException e) {
				GlobalLog.e("CURSOR NOT REMOVED: " + e);
			}
			// Cleared even when removal fails, so the cursor can be created again.
			cursorView = null;
		}
	}

	public boolean isCursorShow() {
		return cursorView != null;
	}

	public void setCursorResource(int resId) {
		this.resId = resId;
		if (cursorView != null) {
			cursorView.setImageResource(resId);
		}
	}

	int getCursorResource() {
		return resId;
	}

	void move(float dx, float dy) {
		if (cursorView == null) {
			return;
		}
		// Example: with a width of 1920, x at 1910 and dx of 1, x becomes 1930 and is clamped to
		// 1919.
		x = Math.max(0, Math.min(width() - 1, x + dx * STEP));
		y = Math.max(0, Math.min(height() - 1, y + dy * STEP));
		params.x = (int) x;
		params.y = (int) y;
		try {
			((Activity) mContext).getWindowManager().updateViewLayout(cursorView, params);
		} catch (RuntimeException e) {
			GlobalLog.e("CURSOR NOT MOVED: " + e);
		}
	}

	/** A touch down or up at the cursor, dispatched to the activity. */
	void tap(boolean down) {
		if (cursorView == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (down) {
			downTime = now;
		}
		MotionEvent ev = MotionEvent.obtain(downTime, now,
				down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x, y, 0);
		// Marked as a touchscreen event so views handle it like a real touch.
		ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		((Activity) mContext).dispatchTouchEvent(ev);
		ev.recycle();
	}

	private int width() {
		View decor = ((Activity) mContext).getWindow().getDecorView();
		int w = decor.getWidth();
		// The decor size is 0 before layout, so the display metrics are used instead.
		return w > 0 ? w : mContext.getResources().getDisplayMetrics().widthPixels;
	}

	private int height() {
		View decor = ((Activity) mContext).getWindow().getDecorView();
		int h = decor.getHeight();
		return h > 0 ? h : mContext.getResources().getDisplayMetrics().heightPixels;
	}
}
