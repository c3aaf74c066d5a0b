package com.brisato.lib;

import android.os.Bundle;

/**
 * One controller of the key map: its name and the driver type that serves it.
 */
public class ControllerDeviceInfo {
	private String deviceName;
	private int driverType = -1;

	public ControllerDeviceInfo(String deviceName, int driverType) {
		this.deviceName = deviceName;
		this.driverType = driverType;
	}

	public ControllerDeviceInfo(Bundle b) {
		if (b != null) {
			deviceName = b.getString("deviceName");
			driverType = b.getInt("driverType", -1);
		}
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getDriverType() {
		return driverType;
	}

	public Bundle getBundle() {
		Bundle b = new Bundle();
		b.putString("deviceName", deviceName);
		b.putInt("driverType", driverType);
		return b;
	}
}
