/*
 * Defines what each controller driver offers: starting and stopping itself, connecting,
 * disconnecting and checking a BTDevice, and reporting events through listener setters for keys,
 * sticks, accelerometer, gyro, pose, skeleton and special events. getDriverType gives the number
 * IDeviceManager.getDriverByType looks drivers up by, and getDevice returns the driver's BTDevice.
 * updateSpecKeyMapInfo hands a key mapping to the driver. Skeleton tracking has its own set-up
 * call plus pause, resume and destroy calls, apart from start and stop.
 */
package com.brisato.lib.external;

import com.brisato.lib.BTDevice;
import com.brisato.lib.controller.OnAccListener;
import com.brisato.lib.controller.OnGyroListener;
import com.brisato.lib.controller.OnKeyListener;
import com.brisato.lib.controller.OnPoseEventListener;
import com.brisato.lib.controller.OnSkeletonEventListener;
import com.brisato.lib.controller.OnSpecEventListener;
import com.brisato.lib.controller.OnStateListener;
import com.brisato.lib.controller.OnStickListener;
import com.brisato.lib.controller.SpecKeyMapInfo;

/**
 * A controller driver plug-in (the concrete drivers are outside the app and are loaded by
 * DeviceManager from the brisato_libs.config asset).
 */
public interface IDeviceDriver {
	int getDriverType();

	void start();

	void stop();

	void connectDevice(BTDevice btDevice);

	void disconnDevice(BTDevice btDevice);

	boolean checkDevice(BTDevice btDevice);

	void checkActive();

	void setStateListener(OnStateListener listener);

	void setKeyListener(OnKeyListener listener);

	void updateSpecKeyMapInfo(SpecKeyMapInfo info);

	void setStickListener(OnStickListener listener);

	void setAccListener(OnAccListener listener);

	void setGyroListener(OnGyroListener listener);

	BTDevice getDevice();

	void setPoseListener(OnPoseEventListener listener);

	void initSkeleton(boolean start);

	void setSkeletonListener(OnSkeletonEventListener listener);

	void onSkeletonPause();

	void onSkeletonResume();

	void onSkeletonDestroy();

	void setSpecListener(OnSpecEventListener listener);
}
