// Stand-in for the publisher plug-in library's logger: writes to android.util.Log.
package com.ixlavik.lingdo.lib.utils;

import android.util.Log;

public class LogUtil {
    public static void log(String tag, String msg) {
        Log.i(tag, "" + msg);
    }

    public static void logDetail(String tag, String msg) {
        Log.d(tag, "" + msg);
    }
}
