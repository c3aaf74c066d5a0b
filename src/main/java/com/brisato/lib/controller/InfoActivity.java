/*
 * Hosts one guide or game-list screen chosen by the integer extra "view", wiring it to a
 * controller service and a recommendation service. onCreate picks the view, registers a locally
 * configured controller service and shows the view; controller key-downs, back keys and touches
 * are passed to that view. The static isStart and startCount track whether an instance is open,
 * and onDestroy stamps ControllerServiceImpl.lastInfoCloseTime.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.lib.guide.Guide3DInfoView;
import com.brisato.lib.guide.GuideGamesMenuView;
import com.brisato.lib.guide.GuideInfoView;
import com.brisato.lib.guide.GuideView;
import com.brisato.lib.guide.MoreGamesView;
import com.brisato.lib.utils.BrisatoRecomd;
import com.brisato.lib.utils.BrisatoRecomdService;

public class InfoActivity extends Activity implements OnKeyListener, OnStickListener {

	/**
	 * Static flag that is set in onCreate and cleared 500 ms after onDestroy of the newest instance.
	 */
	public static boolean isStart = false;
	/**
	 * Counts every onCreate across instances; startId keeps this instance's number so the delayed
	 * clear in onDestroy can tell whether a newer instance has started.
	 */
	private static int startCount = 0;
	private int startId;
	protected IControllerInternalService mControllerService;
	protected BrisatoRecomdService mRecomdService;
	private GuideView contentView ;
	private Handler mHandler = new Handler();
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		if (mControllerService != null) {
			if (mControllerService.handleExternalInput(ev)) return true;
		}
		return super.dispatchGenericMotionEvent(ev);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mControllerService != null) {
			if (mControllerService.handleExternalInput(event)) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change closes the screen instead of rebuilding it.
		finish();
	}
	
	@Override
	public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event) {
		if(contentView != null) {
			contentView.onControllerKey(event);
		}
	}
	
	@Override
	public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event) {
		
	}
	
	@Override
	public boolean onControllerStickEvent(int stickId, StickEvent stickEvent) {
		// Stick events are reported as not consumed.
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		isStart = true;
		startId = ++startCount;
		int viewId = getIntent().getIntExtra("view", -1);
		// finish only schedules closing, so the setup below still runs; with a negative id the
		// default switch branch then leaves contentView null and finishes again.
		if(viewId < 0) {
			finish();
		}
		mRecomdService = BrisatoRecomd.getBrisatoRecomdService(this);
		mRecomdService.setAutoCheckUpdate(false);
		mRecomdService.initialize(false);
		boolean needStart = true;
		// A service that is already enabled is reused; otherwise a new one is built for this
		// screen, with full-screen, auto game guide, driver check, push and touch game off, and
		// L2R2 and the start button on.
		if(mControllerService != null) {
			if(mControllerService.isServiceEnable()) {
				needStart = false;
			}
		}
		if(needStart) {
			mControllerService = new ControllerServiceImpl(false, false, this);
			mControllerService.setKeyListener(this);
			mControllerService.setStickListener(this);
			mControllerService.setEnableFullScreenMode(false);
			mControllerService.setAutoGameGuide(false);
			mControllerService.setEnableL2R2(true);
			mControllerService.setAutoDriverCheck(false);
			mControllerService.setEnablePush(false);
			mControllerService.setEnableTouchGame(false);
			mControllerService.setUseBtnStart(true);
			try {
				mControllerService.register();
			} catch (ControllerServiceException e) {
				e.printStackTrace();
			}
		}
		// Ids 0 to 3 select the view; any other id leaves contentView null, and the activity logs
		// and finishes.
		switch (viewId) {
		case 0:
			contentView = new MoreGamesView(this);
			break;
		case 1:
			contentView = new GuideInfoView(this);
			break;
		case 2:
			contentView = new Guide3DInfoView(this);
			break;
		case 3:
			contentView = new GuideGamesMenuView(this);
			break;
		default:
			break;
		}
		if(contentView !=null) {
			// Both services are handed to the view before show, so it has them once it is visible.
			contentView.onControllerService(mControllerService);
			contentView.onRecommendService(mRecomdService);
			contentView.show();
		} else {
			Log.e("InfoActivity", "cannot find views finish now");
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(contentView != null) {
			contentView.onDestory();
		}
		if(mControllerService != null) {
			mControllerService.unregister();
		}
		if(mRecomdService != null) {
			mRecomdService.exit();
			mRecomdService = null;
		}
		// 记录信息界面关闭的时间
		ControllerServiceImpl.lastInfoCloseTime = System.currentTimeMillis();
		if(mHandler != null) {
			// The flag stays true for 500 ms after close. If a newer instance has started since,
			// the flag is left to that instance.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (startId == startCount)
						isStart = false;
				}
			},500);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(contentView != null) {
			// The view may consume a key as a back action before the platform sees it.
			if(contentView.onBackKey(event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mControllerService != null) {
			mControllerService.setEnable(false);
		}
		if(mRecomdService != null) {
			mRecomdService.pause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mControllerService != null) {
			mControllerService.setEnable(true);
		}
		if(mRecomdService != null) {
			mRecomdService.resume();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(contentView != null) {
			// Every touch, whatever its action, asks the view to go back, and the event is still
			// passed on.
			contentView.onBackPressed();
		}
		return super.onTouchEvent(event);
	}
}
