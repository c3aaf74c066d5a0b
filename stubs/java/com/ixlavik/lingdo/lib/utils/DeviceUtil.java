// Stand-in for the publisher plug-in library's device ids (only embedded in the sign-in URL).
package com.ixlavik.lingdo.lib.utils;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {
    public static String getUdid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** Not readable without a privileged permission. */
    public static String getImei(Context context) {
        return "";
    }
}
