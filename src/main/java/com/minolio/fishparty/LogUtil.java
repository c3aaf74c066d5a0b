/*
 * Thin wrappers over android.util.Log that log only while DEBUG is true. The "" + msg turns a null
 * message into the text "null". makeLogTag adds a fixed prefix to a class's simple name.
 */
package com.minolio.fishparty;

import android.util.Log;

public class LogUtil {
	public static boolean DEBUG = true;
	public static void d(String tag, String msg) {
		if (DEBUG) Log.d(tag, "" + msg);
	}
	public static void e(String tag, String msg) {
		if (DEBUG) Log.e(tag, "" + msg);
	}
	public static void e(String tag, String msg, Throwable e) {
		if (DEBUG) Log.e(tag, "" + msg, e);
	}
	public static void i(String tag, String msg) {
		if (DEBUG) Log.i(tag, "" + msg);
	}
	public static String makeLogTag(Class<?> cls) {
        return "FishParty_" + cls.getSimpleName();
    }
	
	public static void w(String tag, String msg) {
		if (DEBUG) Log.w(tag, "" + msg);
	}

}
