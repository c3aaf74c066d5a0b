/*
 * Base activity that ties the controller service to its own lifecycle and puts it first in line
 * for input. onCreate builds and registers the service, onPause and onResume switch it off and on,
 * and onDestroy unregisters it and drops the reference. Key and motion events go to the service
 * first; keys and activity results it leaves go to the exit manager, then to the platform.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 通用手柄初始化Activity
 */
public class GeneralControllerActivity extends Activity {

	private ExitManager exitManager;
	protected ControllerService mControllerService;
	protected CursorService mCursorService;
	protected int mArrowId = -1;
	protected int mMouseStartKey = KeyEvent.KEYCODE_BUTTON_START;

	/**
	 * Registration happens only when checkBrisatoInstall passes. The ready listener is attached
	 * either way and enters full-screen mode only on a successful result.
	 */
	private void initControllerService() {
		mControllerService = Controller.getControllerService(this);
		mControllerService.setSDKMode(2);
		mControllerService.setSDKMode(2);
		mCursorService = mControllerService.getCursorService();
		exitManager = mControllerService.getExitManager();

		if (mControllerService != null) {
			if(mControllerService.checkBrisatoInstall(this, true)) {
				initBrisatoService();
			}
		}
		mControllerService.setControllerServiceListener(new ControllerService.OnControllerSeviceListener() {
			@Override
			public void onControllerServiceReady(boolean result) {
				if(result){
					mControllerService.handleFullScreenMode();
				}
			}
		});
	}

	/**
	 * 派发手柄通用事件
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if(mControllerService!=null){
			if (mControllerService.handleExternalInput(event)) return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}

	/**
	 * 派发手柄按键事件
	 * 
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Order matters: the controller service sees the key first, the exit manager only gets
		// keys the service did not consume, and the platform handles the rest.
		if (mControllerService != null) {
			if (mControllerService.handleExternalInput(event)) {
				return true;
			}
		}
		if(exitManager!=null) {
			if(exitManager.handleKey(event.getKeyCode(), event.getAction())) {
				return true;
			}

		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 是否有连接手柄设备，用于检测手柄是否已经连接到系统中
	 *
	 * @return 是否有设备连接
	 * @throws ControllerServiceException
	 *             当ControllerService没有连接上的时候就会抛出该异常
	 * @see com.brisato.lib.controller.ControllerService#hasDeviceConnected()
	 */
	public boolean hasDeviceConnected() throws ControllerServiceException {
		// The reference is null before onCreate and after onDestroy, so calls outside that window
		// throw instead of returning false.
		if (mControllerService == null) {
			throw new ControllerServiceException(
					"Controller Service is not connected to driver, please install your driver first and wait for connection build");
		} else {
			return mControllerService.hasDeviceConnected();
		}

	}

	/**
	 * A failed register is printed and swallowed; onCreate still completes and the ready listener
	 * is still set.
	 */
	protected void initBrisatoService() {
		try {
			mControllerService.register();
		} catch (ControllerServiceException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 派发activity返回结果
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The exit manager gets first claim on results; a consumed result never reaches the
		// platform handler.
		if(exitManager!=null) {
			if(exitManager.handleActivityResult(requestCode, resultCode)) {
				return ;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * 初始化ControllerService。
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		initControllerService();
	}
	
	/**
	 * Runs the same setup as onCreate but is public, so it can be invoked from outside the
	 * lifecycle callbacks.
	 */
	public void onCreateInVRMode(Bundle bundle) {
		super.onCreate(bundle);
		initControllerService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mControllerService != null) {
			mControllerService.unregister();
			// With the field null, later events skip the service and fall through to the exit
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
			// Full-screen mode is reapplied on every resume, not only when the ready callback
			// fires.
			mControllerService.handleFullScreenMode();
		}
	}

	public void setArrowResId(int arrowId) {
		this.mArrowId = arrowId;
		// The id is kept in mArrowId even when no cursor service exists; it is applied to the
		// cursor right away only if one does.
		if (mCursorService != null) {
			mCursorService.setCursorResource(arrowId);
		}
	}

	/**
	 * 显示/隐藏 指导图标。
	 * @param show 指导图标显示状态
	 */
	public void showGameGuide(boolean show){
		if(mControllerService != null){
			mControllerService.showGameGuide(show);
		}
	}
}
