/*
 * Holds one tracked hand as two wrist points and five fingers, built from an incoming Bundle or
 * from parts, and turned back into a Bundle for sending or into JSON. The Bundle form uses keys
 * "wrist_thumb", "wrist_pinky" and "finger0" to "finger4", while the JSON form uses "thumb",
 * "pinky" and a "fingers" array.
 */
package com.brisato.lib.controller;

import android.os.Bundle;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 骨骼手
public class SkeletonHand extends BaseEvent {
	/**
	 * Five slots, indexed the same way as the "finger" plus index keys of the Bundle form.
	 */
	private Finger[] fingers = new Finger[5];
	private Vector3 wristThumb;
	private Vector3 wristPinky;

	public SkeletonHand(Bundle bundle) {
		// A null bundle leaves both wrist points null and every finger slot null.
		if (bundle != null) {
			this.wristThumb = new Vector3(bundle.getBundle("wrist_thumb"));
			this.wristPinky = new Vector3(bundle.getBundle("wrist_pinky"));

			for (int i = 0; i < 5; i++) {
				fingers[i] = new Finger(bundle.getBundle("finger" + i));
			}
		}
	}

	public SkeletonHand(SkeletonHand src) {
		// Passes the source's own array and vectors on, so the new hand shares them with src.
		this(src.fingers, src.wristThumb, src.wristPinky);
	}

	public SkeletonHand(Finger[] fingers, Vector3 wrist_thumb,
			Vector3 wrist_pinky) {
		super();
		this.setFingers(fingers);
		this.setWristThumb(wrist_thumb);
		this.setWristPinky(wrist_pinky);
	}

	public Finger[] getFingers() {
		return fingers;
	}

	public JSONObject getJSONObject() {
		JSONObject jo = new JSONObject();
		try {
			if (wristThumb != null)
				jo.put("thumb", wristThumb.getJSONArray());
			if (wristPinky != null)
				jo.put("pinky", wristPinky.getJSONArray());

			JSONArray array = new JSONArray();
			for (int i = 0; i < fingers.length; i++) {
				// Null fingers are skipped, but each finger present is put at its own index i, so
				// its position in the JSON array still matches its slot.
				if (fingers[i] != null) {
					array.put(i, fingers[i].getJSONObject());
				}
			}
			jo.put("fingers", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jo;
	}

	@Override
	public Bundle getSendBundle() {
		Bundle bundle = new Bundle();
		bundle.putBundle("wrist_thumb", wristThumb.getBundle());
		bundle.putBundle("wrist_pinky", wristPinky.getBundle());

		// Writes exactly five entries, matching the loop in the Bundle constructor.
		for (int i = 0; i < 5; i++) {
			bundle.putBundle("finger" + i, fingers[i].getBundle());
		}

		return bundle;
	}

	@Override
	public String getUnityMessage() {
		return null;
	}

	public Vector3 getWristPinky() {
		return wristPinky;
	}

	public Vector3 getWristThumb() {
		return wristThumb;
	}

	public void setFingers(Finger[] fingers) {
		this.fingers = fingers;
	}

	public void setWristPinky(Vector3 wrist_pinky) {
		this.wristPinky = wrist_pinky;
	}

	public void setWristThumb(Vector3 wrist_thumb) {
		this.wristThumb = wrist_thumb;
	}

	@Override
	public String toString() {
		return "SkeletonHand{" + "fingers=" + Arrays.toString(fingers)
				+ ", wrist_thumb=" + wristThumb + ", wrist_pinky=" + wristPinky
				+ '}';
	}
}
