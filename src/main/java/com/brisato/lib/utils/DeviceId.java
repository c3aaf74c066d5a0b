/*
 * Produces a device identifier string by trying the hardware serial, then ANDROID_ID, then a UUID
 * built from build properties, returning the first candidate that passes its checks.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceId {
	public static String getDeviceId(Context context) {
		return readDeviceId(context);
	}

	private static String readDeviceId(Context context) {
		String id = null;
		try {
			// Locking on the class makes concurrent callers go through the lookup one at a time.
			synchronized (DeviceId.class) {
				// Use the serial number unless it is missing or a placeholder
				id = Build.SERIAL;
				if (id != null && !TextUtils.isEmpty(id)
						&& !TextUtils.equals("unknown", id)
						&& !TextUtils.equals("null", id)
						&& id.length() > 7
						&& !id.startsWith("12345678")) {
					return id;
				}

				// Next try ANDROID_ID, skipping a known non-unique value
				id = android.provider.Settings.Secure.getString(context.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
				if (id != null && !"9774d56d682e549c".equals(id)
						&& id.length() >= 5
						&& !id.startsWith("12345678")) {
					return id;
				}

				id = buildFallbackId();
				return id;
			}
		} catch (Exception e) {
			// On an exception the stack trace is printed and whatever value id last held is
			// returned, which may be null.
			e.printStackTrace();
		}
		return id;
	}

	// UUID derived from build properties and the serial number
	private static String buildFallbackId() {
		String id = ""
				+ 35
				+ Build.BOARD.length() % 10
				+ Build.BRAND.length() % 10
				+ Build.CPU_ABI.length() % 10
				+ Build.DEVICE.length() % 10
				+ Build.MANUFACTURER.length() % 10
				+ Build.MODEL.length() % 10
				+ Build.PRODUCT.length() % 10;

		try {
			String jsonoid = Build.class.getField("SERIAL").get(null)
					.toString();
			// The UUID's high half comes from the hash of the length-digit string and its low half
			// from the serial's hash, so devices alike in these properties and serial produce the
			// same value; each length adds one digit, e.g. a 12-character model name adds 2.
			return new UUID(id.hashCode(), jsonoid.hashCode()).toString();
		} catch (Exception e) {
		}
		String jsonoid = "serial";
		return new UUID(id.hashCode(), jsonoid.hashCode()).toString();
	}
}
