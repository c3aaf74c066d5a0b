/*
 * Holds three mutable float coordinates and converts them to and from a Bundle keyed "x", "y" and
 * "z", and out to a three-element JSON array.
 */
package com.brisato.lib.controller;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A point in space, as carried by Finger and SkeletonHand.
 */
public class Vector3 {
	public float x;
	public float y;
	public float z;

	/** A null Bundle gives (0,0,0). */
	public Vector3(Bundle b) {
		// In a non-null Bundle, a missing key reads as 0 through getFloat's default.
		if (b != null) {
			x = b.getFloat("x");
			y = b.getFloat("y");
			z = b.getFloat("z");
		}
	}

	public Bundle getBundle() {
		Bundle b = new Bundle();
		b.putFloat("x", x);
		b.putFloat("y", y);
		b.putFloat("z", z);
		return b;
	}

	/**
	 * The order is x, y, z; put of a NaN or infinite value throws JSONException.
	 */
	public JSONArray getJSONArray() throws JSONException {
		JSONArray a = new JSONArray();
		a.put(x);
		a.put(y);
		a.put(z);
		return a;
	}

	@Override
	public String toString() {
		return "Vector3(" + x + ", " + y + ", " + z + ")";
	}
}
