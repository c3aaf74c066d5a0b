/*
 * Groups game and device details with a table of SpecKey entries looked up by integer code;
 * entries go in with addSpecKey and come back out with getSpecKey.
 */
package com.brisato.lib.controller;

import android.util.SparseArray;

public class SpecKeyMapInfo {
	private String gameName;
	private String gamePackage;
	private String deviceName;
	private int deviceType;
	private SparseArray<SpecKey> specKeyList;

	{
		// Set in an instance initializer so every instance starts with an empty table, whatever
		// constructor runs.
		specKeyList = new SparseArray<SpecKey>();
	}

	public void addSpecKey(int key, SpecKey specKey) {
		// SparseArray.append is meant for keys in rising order; out of order it falls back to a
		// normal insert, and a repeated key replaces the earlier entry.
		specKeyList.append(key, specKey);
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public String getGameName() {
		return gameName;
	}

	public String getGamePackage() {
		return gamePackage;
	}

	/**
	 * Returns null when no entry was added under code.
	 */
	public SpecKey getSpecKey(int code) {
		return specKeyList.get(code);
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public void setGamePackage(String gamePackage) {
		this.gamePackage = gamePackage;
	}

	@Override
	public String toString() {
		return "SpecKeyMapInfo [game_name=" + gameName + ", game_package=" + gamePackage + ", device_name="
				+ deviceName + ", device_type=" + deviceType + ", speckey_list=" + specKeyList + "]";
	}
}
