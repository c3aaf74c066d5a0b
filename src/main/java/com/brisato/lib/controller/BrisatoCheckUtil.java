package com.brisato.lib.controller;

import android.content.Context;
import android.os.Build;

public final class BrisatoCheckUtil {
	private BrisatoCheckUtil() {
	}

	public static String getAndroidVersionName() {
		return Build.VERSION.RELEASE;
	}

	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/** The configuration locale, e.g. "zh_CN". */
	public static String getCurrentLang(Context context) {
		return context.getResources().getConfiguration().locale.toString();
	}

	/**
	 * Stand-in for the firmware check (the Brisato firmware is outside): true on a device whose
	 * brand is "brisato".
	 */
	public static boolean isBrisatoOS() {
		return "brisato".equalsIgnoreCase(Build.BRAND);
	}
}
