/*
 * Wraps one process-wide ControllerService behind static calls that follow an activity's
 * lifecycle: onCreate gets the service, hands it every stored listener and registers it; onPause
 * and onResume switch it off and on; onDestory clears the listeners and unregisters it. Each
 * listener setter stores the listener in a static field and, once the service exists, passes it on
 * at once, so listeners may be set before or after onCreate. Before onCreate, most calls only
 * store values or return defaults.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.util.Log;

public class StaticController {
	/**
	 * Null until onCreate runs and again after onDestory; every method checks it before use.
	 */
	private static ControllerService controllerService = null;

	public static ControllerService getControllerService() {
		return controllerService;
	}

	/**
	 * Returns false, logging an error, while no service exists.
	 */
	public static boolean getDeviceConnect() {
		boolean connected = false;
		if (controllerService != null) {
			connected = controllerService.hasDeviceConnected();
			Log.v("brisato-static-controller",
					"connected invoke: " + connected);
		} else {
			Log.e("brisato-static-controller", "service is null");
		}
		return connected;
	}

	/**
	 * Reports VR mode as an int, 1 or 0, and 0 whenever no service exists.
	 */
	public static int isVRState() {
		int rst = 0;
		
		if ((controllerService != null) && controllerService.isVRMode()) {
			rst=1;
		}

		return rst;
	}

	public static void onCreate(Context context) {
		// Runs once per lifecycle: a second call while the service is set does nothing, so
		// onDestory must come first before it can bind again.
		if (context != null && controllerService == null) {
			// Listeners stored by earlier setter calls are pushed into the new service here, so
			// anything set before onCreate still takes effect.
			controllerService = Controller.getControllerService(context);
			controllerService.setKeyListener(mKeyListener);
			controllerService.setSimpleStickListener(mStickSimpleListener);
			controllerService.setStickListener(mStickListener);
			controllerService.setControllerServiceListener(mServiceListener);
			controllerService.setSdkStateListener(mSdkStateListener);
			controllerService.setSpecEventListener(mSpecListener);

			controllerService.setAccListener(mAcclistener);
			controllerService.setGyroListener(mGyrolistener);
			controllerService.setMouseListener(mMouseListener);
			controllerService.setStateListener(mStateListener);
			controllerService.setPoseEventListener(mPoseEventListener);

			controllerService.setBodyEventListener(mBodyEventListener);
			controllerService.setVoiceListener(mVoiceListener);
			controllerService.setSkeletonHandListener(mHandListener);

			// Sets the bq field only on that implementation; other ControllerService types skip
			// this step.
			if (controllerService instanceof ControllerServiceImpl) {
				((ControllerServiceImpl) controllerService).bq = true;
			}

			// A failed register is only printed; the service stays set, so later onCreate calls
			// still skip.
			try {
				controllerService.register();
			} catch (ControllerServiceException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the stored listeners before releasing the service, so a later onCreate starts without
	 * any of them.
	 */
	public static void onDestory() {
		mKeyListener = null;
		mStickListener = null;
		mStickSimpleListener = null;
		mServiceListener = null;
		mSdkStateListener = null;
		mSpecListener = null;
		mAcclistener = null;
		mGyrolistener = null;
		mMouseListener = null;
		mStateListener = null;
		mPoseEventListener = null;

		mBodyEventListener = null;
		mVoiceListener = null;
		mHandListener = null;

		if (controllerService != null) {
			controllerService.unregister();
			controllerService = null;
		}
	}

	/**
	 * Does nothing before onCreate; the service keeps its registration and only its enable flag
	 * changes.
	 */
	public static void onPause() {
		if (controllerService != null) {
			controllerService.setEnable(false);
		}
	}

	public static void onResume() {
		if (controllerService != null) {
			controllerService.setEnable(true);
		}
	}

	public static void setAccListener(OnAccListener l) {
		mAcclistener = l;
		if (controllerService != null) {
			controllerService.setAccListener(mAcclistener);
		}
	}

	public static void setBodyEventListener(OnBodyEventListener l) {
		mBodyEventListener = l;
		if (controllerService != null) {
			controllerService.setBodyEventListener(mBodyEventListener);
		}
	}

	public static void setControllerServiceListener(
			ControllerService.OnControllerSeviceListener l) {
		mServiceListener = l;
		if (controllerService != null) {
			controllerService.setControllerServiceListener(mServiceListener);
		}
	}

	public static void setGyroListener(OnGyroListener l) {
		mGyrolistener = l;
		if (controllerService != null) {
			controllerService.setGyroListener(mGyrolistener);
		}
	}

	public static void setHandListener(OnSkeletonHandListener l) {
		mHandListener = l;
		if (controllerService != null) {
			controllerService.setSkeletonHandListener(mHandListener);
		}
	}

	public static void setKeyListener(OnKeyListener l) {
		mKeyListener = l;
		if (controllerService != null) {
			controllerService.setKeyListener(mKeyListener);
		}
	}

	public static void setMouseListener(OnMouseListener l) {
		mMouseListener = l;
		if (controllerService != null) {
			controllerService.setMouseListener(mMouseListener);
		}
	}

	public static void setPoseEventListener(OnPoseEventListener l) {
		mPoseEventListener = l;
		if (controllerService != null) {
			controllerService.setPoseEventListener(mPoseEventListener);
		}
	}

	public static void setSdkStateListener(OnSdkStateListener l) {
		mSdkStateListener = l;
		if (controllerService != null) {
			controllerService.setSdkStateListener(mSdkStateListener);
		}
	}

	public static void setSpecEventListener(OnSpecEventListener l) {
		mSpecListener = l;
		if (controllerService != null) {
			controllerService.setSpecEventListener(mSpecListener);
		}
	}

	public static void setStateListener(OnStateListener l) {
		mStateListener = l;
		if (controllerService != null) {
			controllerService.setStateListener(mStateListener);
		}
	}

	public static void setStickListener(OnStickListener l) {
		mStickListener = l;
		if (controllerService != null) {
			controllerService.setStickListener(mStickListener);
		}
	}

	/**
	 * Fetches the stick simulation service again on each call and starts it; before onCreate
	 * nothing happens and the field keeps its old value.
	 */
	public static void setStickSim() {
		if (controllerService != null) {
			mStickSimService = controllerService.getStickSimService();
			mStickSimService.startStickSim();
		}
	}

	public static void setStickSimpleListener(OnSimpleStickListener l) {
		mStickSimpleListener = l;
		if (controllerService != null) {
			controllerService.setSimpleStickListener(mStickSimpleListener);
		}
	}

	public static void setVoiceListener(OnVoiceListener l) {
		mVoiceListener = l;
		if (controllerService != null) {
			controllerService.setVoiceListener(mVoiceListener);
		}
	}

	/**
	 * Declared after the methods but set during static initialization, before any static method
	 * can run; protected, so code in this package and subclasses can reach them.
	 */
	protected static OnKeyListener mKeyListener = null;
	protected static OnSimpleStickListener mStickSimpleListener = null;
	protected static OnStickListener mStickListener = null;
	protected static ControllerService.OnControllerSeviceListener mServiceListener = null;
	protected static OnSdkStateListener mSdkStateListener = null;
	protected static OnSpecEventListener mSpecListener = null;

	protected static OnAccListener mAcclistener = null;
	protected static OnGyroListener mGyrolistener = null;
	protected static OnMouseListener mMouseListener = null;
	protected static OnStateListener mStateListener = null;
	protected static OnPoseEventListener mPoseEventListener = null;
	protected static StickSimService mStickSimService = null;

	protected static OnBodyEventListener mBodyEventListener = null;
	protected static OnVoiceListener mVoiceListener = null;
	protected static OnSkeletonHandListener mHandListener = null;
}
