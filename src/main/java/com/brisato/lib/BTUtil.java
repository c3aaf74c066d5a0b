package com.brisato.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public final class BTUtil {
	private BTUtil() {
	}

	public static int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** Own versionCode, 0 on failure. */
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Installed versionCode of pkg, -1 when it is not installed. */
	public static int getAPKVersion(Context context, String pkg) {
		try {
			return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean isExistApp(Context context, String pkg) {
		if (context == null || pkg == null) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 1 for a Chinese locale, 3 otherwise (the rule NetworkCore writes inline). The flag is true at
	 * every call site and not used.
	 */
	public static int getCurrentLangType(Context context, boolean useConfig) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale == null ? null : locale.getLanguage();
		return language != null && language.startsWith("zh") ? 1 : 3;
	}
}
