/*
 * Native-activity base that registers the controller service on create, listening to it for keys
 * and simple stick input, and passes unhandled keys and activity results to the service's exit
 * manager. Events go to the service first, then the exit manager, then the platform. onPause and
 * onResume toggle the service, and onDestroy unregisters it and drops it.
 */
package com.brisato.lib.controller;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 提供通用私有化，主要适用于C++ NDK
 *
 */
public class NativeControllerActivity extends NativeActivity implements OnKeyListener,
		OnSimpleStickListener {


	private ExitManager exitManager;
	
	protected static final String TAG = "BRISATO SDK";
	private  ControllerService mControllerService;
	
	/**
	 * 先将事件交给ControllerService处理
	 * @see android.app.Activity#dispatchGenericMotionEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		if (mControllerService != null) {
			if (mControllerService.handleExternalInput(ev)) return true;
		}
		return super.dispatchGenericMotionEvent(ev);
	}

	/**
	 * 先将事件交给ControllerService处理
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		GlobalLog.d("DISPATCH IN UNITY: " + event);
		if (mControllerService != null) {
			if (mControllerService.handleExternalInput(event)) {
				return true;
			}
		}
		// Keys the service left unconsumed reach the exit manager before the platform default.
		if(exitManager!=null) {
			if(exitManager.handleKey(event.getKeyCode(), event.getAction())) {
				return true;
			}
			
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * 将activity返回结果转发给退出管理
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(exitManager!=null) {
			if(exitManager.handleActivityResult(requestCode, resultCode)) {
				return ;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event) {
		// Keys reported by the controller service also get an exit-manager check, separate from
		// the one in dispatchKeyEvent.
		GlobalLog.d("ON CONTROLLER KEY DOWN: " + keyCode);
		if(exitManager!=null) {
			if(exitManager.handleKey(keyCode, event.getAction())) {
				return ;
			}
		}
	}

	@Override
	public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event) {
	}

	@Override
	public boolean onLeftStickChanged(int playerOrder, float powerX, float powerY) {
		// Returning false reports the left stick change as unhandled.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Listeners are attached before register is called; a failed register is printed and the
		// activity carries on without a registered service.
		mControllerService = Controller.getControllerService(this);
		mControllerService.setKeyListener(this);
		mControllerService.setSimpleStickListener(this);
		exitManager = mControllerService.getExitManager();
		ControllerService.OnControllerSeviceListener listener = new ControllerService.OnControllerSeviceListener() {
			@Override
			public void onControllerServiceReady(boolean result) {
				// The ready result is only logged.
				GlobalLog.d("Brisato REG RESULT: " + result);
			}
		};
		mControllerService.setControllerServiceListener(listener);
		try {
			mControllerService.register();
		} catch (ControllerServiceException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mControllerService != null) {
			mControllerService.unregister();
			// With the field null, later events skip the service and go straight to the exit
			// manager and the platform.
			mControllerService = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mControllerService != null) {
			mControllerService.setEnable(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mControllerService != null) {
			mControllerService.setEnable(true);
		}
	}

	@Override
	public boolean onRightStickChanged(int playerOrder, float powerX, float powerY) {
		// Right stick changes are likewise reported as unhandled.
		return false;
	}

}
