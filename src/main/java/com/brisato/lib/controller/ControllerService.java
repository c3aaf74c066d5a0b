/*
 * Contract for feeding a host's input events into controller listeners. The host calls register
 * before input is accepted and unregister when done; the two handleExternalInput methods take key
 * and motion events and report whether they were used. The remaining methods switch modes, full
 * screen and the guide, expose the helper services, and hold one listener per kind.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Controller input for one activity or host. Input reaches it through handleExternalInput and goes
 * on to the listeners set here.
 */
public interface ControllerService {
	/**
	 * Called once the service is ready; in the implementation shown, it is posted to the main
	 * thread after register with result true.
	 */
	interface OnControllerSeviceListener {
		void onControllerServiceReady(boolean result);
	}

	Context getContext();

	/**
	 * In the implementation shown, this throws when the service has no context.
	 */
	void register() throws ControllerServiceException;

	void unregister();

	void setEnable(boolean enable);

	/**
	 * A true result means the service used the event, so the host should not handle it again.
	 */
	boolean handleExternalInput(KeyEvent event);

	boolean handleExternalInput(MotionEvent event);

	boolean hasDeviceConnected();

	boolean isVRMode();

	/**
	 * The implementation stores the mode process-wide; 3 makes isVRMode true.
	 */
	void setSDKMode(int mode);

	boolean checkBrisatoInstall(Context context, boolean prompt);

	void handleFullScreenMode();

	void setEnableFullScreenMode(boolean enable);

	void setAutoDriverCheck(boolean auto);

	void setAutoGameGuide(boolean auto);

	void showGameGuide(boolean show);

	ExitManager getExitManager();

	CursorService getCursorService();

	DpadService getDpadService();

	StickSimService getStickSimService();

	void setKeyListener(OnKeyListener l);

	void setSimpleStickListener(OnSimpleStickListener l);

	void setStickListener(OnStickListener l);

	void setControllerServiceListener(OnControllerSeviceListener l);

	void setSdkStateListener(OnSdkStateListener l);

	void setSpecEventListener(OnSpecEventListener l);

	void setAccListener(OnAccListener l);

	void setGyroListener(OnGyroListener l);

	void setMouseListener(OnMouseListener l);

	void setStateListener(OnStateListener l);

	void setPoseEventListener(OnPoseEventListener l);

	void setBodyEventListener(OnBodyEventListener l);

	void setVoiceListener(OnVoiceListener l);

	void setSkeletonHandListener(OnSkeletonHandListener l);
}
