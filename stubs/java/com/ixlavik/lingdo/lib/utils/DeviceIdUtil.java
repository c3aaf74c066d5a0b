// Stand-in for the publisher plug-in library's stable device id (only embedded in the sign-in URL).
package com.ixlavik.lingdo.lib.utils;

import android.content.Context;

public class DeviceIdUtil {
    public static String getNudid(Context context) {
        return DeviceUtil.getUdid(context);
    }
}
