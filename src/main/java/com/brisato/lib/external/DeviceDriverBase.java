/*
 * Gives every IDeviceDriver method an empty or fixed default so a concrete driver only overrides
 * the calls it supports, and keeps the manager passed at construction for subclasses to use.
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

public abstract class DeviceDriverBase implements IDeviceDriver {
	
	public static String TAG = "DeviceDriverBase";
	/**
	 * Set once by the constructor and never read in this class; it is protected so subclasses can
	 * reach the manager.
	 */
	protected IDeviceManager mManager;
	
	public DeviceDriverBase(IDeviceManager manager) {
		mManager = manager;
	}

	@Override
	public int getDriverType() {
		// Subclasses that do not override this report -1.
		return -1;
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void connectDevice(BTDevice btDevice) {
	}

	@Override
	public void disconnDevice(BTDevice btDevice) {
	}

	@Override
	public boolean checkDevice(BTDevice btDevice) {
		// Returns false by default, so a driver that does not override this never accepts a
		// device.
		return false;
	}

	@Override
	public void checkActive() {
	}

	/**
	 * The listener setters here discard their argument, so a driver delivers no events unless it
	 * overrides them.
	 */
	@Override
	public void setStateListener(OnStateListener listener) {
	}

	@Override
	public void setKeyListener(OnKeyListener listener) {
	}

	@Override
	public void updateSpecKeyMapInfo(SpecKeyMapInfo info) {
	}

	@Override
	public void setStickListener(OnStickListener listener) {
	}

	@Override
	public void setAccListener(OnAccListener listener) {
	}

	@Override
	public void setGyroListener(OnGyroListener listener) {
	}

	@Override
	public BTDevice getDevice() {
		// Callers get null here until a subclass tracks its own device.
		return null;
	}

	@Override
	public void setPoseListener(OnPoseEventListener listener) {
	}

	@Override
	public void initSkeleton(boolean start) {
	}

	@Override
	public void setSkeletonListener(OnSkeletonEventListener listener) {
	}

	@Override
	public void onSkeletonPause() {
	}

	@Override
	public void onSkeletonResume() {
	}

	@Override
	public void onSkeletonDestroy() {
	}

	@Override
	public void setSpecListener(OnSpecEventListener listener) {
	}

}
