package com.brisato.lib.controller;

import android.os.Bundle;

/**
 * Common part of the input events: the player, the device and the data Bundle that is sent on.
 * Setters mirror their value into data under the key the Bundle constructor reads back.
 */
public abstract class BaseEvent {
	protected Bundle data;
	public int playerOrder;
	public int deviceId;
	public long eventTime;

	public BaseEvent() {
		data = new Bundle();
	}

	public BaseEvent(int playerOrder) {
		this();
		setPlayerOrder(playerOrder);
	}

	public BaseEvent(int playerOrder, int deviceId) {
		this(playerOrder);
		this.deviceId = deviceId;
		data.putInt("deviceId", deviceId);
	}

	/** A null Bundle gives an empty event. */
	public BaseEvent(Bundle b) {
		data = b == null ? new Bundle() : new Bundle(b);
		playerOrder = data.getInt("playerOrder");
		deviceId = data.getInt("deviceId");
		eventTime = data.getLong("eventTime");
	}

	public void setPlayerOrder(int playerOrder) {
		this.playerOrder = playerOrder;
		data.putInt("playerOrder", playerOrder);
	}

	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
		data.putLong("eventTime", eventTime);
	}

	public void setInt(String key, int value) {
		data.putInt(key, value);
	}

	public void setFloat(String key, float value) {
		data.putFloat(key, value);
	}

	public void setFloatArray(String key, float[] value) {
		data.putFloatArray(key, value);
	}

	public Bundle getSendBundle() {
		return data;
	}

	public abstract String getUnityMessage();
}
