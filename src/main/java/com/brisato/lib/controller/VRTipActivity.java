/*
 * Shows one tip text twice, in left and right halves of a full-screen row, and closes itself after
 * a delay or when a given close key is pressed. The text, delay and close key come from the
 * starting Intent, and the delay is held to at least 1500 ms. While it runs, a ControllerService
 * gets first go at every key and motion event, is switched on and off with resume and pause, and
 * is unregistered on destroy. Closing by the close key sets the result to ExitManager.RESULT_EXIT;
 * closing on timeout sets no result.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VRTipActivity extends Activity {
	private TextView firstTipView;
	private TextView secondTipView;

	/**
	 * Fraction used to turn the display's xdpi and density into the gap between the two halves.
	 */
	private float marginRatio = 0.005f;

	private ControllerService controllerService = null;

	/**
	 * Stays -1 unless the Intent gives a "closeKey"; only a value above 0 lets a key close the
	 * activity in dispatchKeyEvent.
	 */
	int closeKey = -1;

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		// Events the service consumes never reach the normal dispatch.
		if (controllerService != null
				&& controllerService.handleExternalInput(ev)) {
			return true;
		}
		return super.dispatchGenericMotionEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (controllerService != null
				&& controllerService.handleExternalInput(event)) {
			return true;
		}

		// Back and the close key only close here when closeKey is above 0; with the default -1,
		// back passes on to the normal handling.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == closeKey)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (closeKey > 0) {
				Log.w("app", "brisato kill app");
				// Drops the pending timeout before finishing so it cannot fire afterwards.
				handler.removeMessages(0);
				setResult(ExitManager.RESULT_EXIT);
				finish();

				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Message 0 is the timeout posted at the end of onCreate; the handler is bound to the looper
	 * of the thread that builds the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				VRTipActivity.this.finish();
			}
			removeMessages(msg.what);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutParamsFill = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParamsFill.gravity = Gravity.CENTER_VERTICAL;
		linearLayout.setLayoutParams(layoutParamsFill);

		// left view.
		RelativeLayout leftLayout = new RelativeLayout(this);
		// Weight 1 for each half; this one params object is also given to rightLayout, so both
		// halves share it.
		LinearLayout.LayoutParams layoutParamsContainer = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		leftLayout.setLayoutParams(layoutParamsContainer);
		firstTipView = new TextView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// A top margin in pixels that moves each centered tip down from the middle.
		int topMargin = 200;
		layoutParams.setMargins(0, topMargin, 0, 0);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		firstTipView.setLayoutParams(layoutParams);
		firstTipView.setTextColor(Color.WHITE);
		firstTipView.setTextSize(14);
		firstTipView.setBackgroundColor(Color.BLACK);
		firstTipView.setPadding(15, 10, 15, 10);
		leftLayout.addView(firstTipView);
		linearLayout.addView(leftLayout);

		// right view.
		RelativeLayout rightLayout = new RelativeLayout(this);
		rightLayout.setLayoutParams(layoutParamsContainer);
		secondTipView = new TextView(this);
		// Reuses firstTipView's layout params, so both tips share the same placement.
		secondTipView.setLayoutParams(layoutParams);
		secondTipView.setTextColor(Color.WHITE);
		secondTipView.setBackgroundColor(Color.BLACK);
		secondTipView.setTextSize(14);
		secondTipView.setPadding(15, 10, 15, 10);
		rightLayout.addView(secondTipView);
		linearLayout.addView(rightLayout);

		// adjust param.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) leftLayout
				.getLayoutParams();
		LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) rightLayout
				.getLayoutParams();
		// Since both halves share one params object, these two lines set its right and left margin
		// and each half gets both; e.g. xdpi 400 and density 2 give 400 * 2 * 0.005 + 0.5 = 4.5,
		// cast down to 4 pixels.
		paramsLeft.rightMargin = (int) (dm.xdpi * dm.density * marginRatio + 0.5f);
		paramsRight.leftMargin = (int) (dm.xdpi * dm.density * marginRatio + 0.5f);

		setContentView(linearLayout);

		// 获取参数
		Intent intent = getIntent();
		int textResId = intent.getIntExtra("textResId", -1);
		String textStr = intent.getStringExtra("textStr");
		long delay = intent.getLongExtra("delay", 1500);
		closeKey = intent.getIntExtra("closeKey", -1);

		// A resource id wins over a plain string; with neither, the tips stay empty.
		if (textResId > 0) {
			firstTipView.setText(textResId);
			secondTipView.setText(textResId);
		} else if (textStr != null) {
			firstTipView.setText(textStr);
			secondTipView.setText(textStr);
		}

		// E.g. a delay of 500 from the Intent is raised to 1500.
		if (delay < 1500) {
			delay = 1500;
		}

		// controllerService bind start.
		controllerService = Controller.getControllerService(this);
		controllerService.setEnableFullScreenMode(true);
		controllerService.setAutoDriverCheck(false);
		controllerService.setAutoGameGuide(false);

		// Lets a controller key close the tip the same way dispatchKeyEvent does, but here without
		// the test that closeKey is above 0.
		controllerService.setKeyListener(new OnKeyListener() {
			@Override
			public void onControllerKeyDown(int playerOrder, int keyCode,
					ControllerKeyEvent event) {
				if (keyCode == closeKey) {
					Log.w("app", "brisato kill app");
					handler.removeMessages(0);
					VRTipActivity.this.setResult(ExitManager.RESULT_EXIT);
					VRTipActivity.this.finish();
				}
			}

			@Override
			public void onControllerKeyUp(int playerOrder, int keyCode,
					ControllerKeyEvent event) {
			}

		});

		try {
			controllerService.register();
		} catch (ControllerServiceException e) {
			e.printStackTrace();
		}
		// controllerService bind stop.

		handler.sendEmptyMessageDelayed(0, delay);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the service bound in onCreate.
		if (controllerService != null) {
			controllerService.unregister();
			controllerService = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (controllerService != null) {
			controllerService.setEnable(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controllerService != null) {
			controllerService.setEnable(true);
			// Reapplies full-screen mode each time the activity comes back.
			controllerService.handleFullScreenMode();
		}
	}

}
