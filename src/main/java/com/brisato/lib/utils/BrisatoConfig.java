package com.brisato.lib.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * SDK-wide settings. TEST_SERVER stays false: it switches ServerUrls to fixed test addresses.
 */
public final class BrisatoConfig {
    private static BrisatoConfig instance;

    public boolean DEBUG = false;
    public boolean TEST_SERVER = false;
    public boolean OVERSEA = false;
    public boolean IS_DRIVER = false;
    public String CHANNEL_CODE = "N0000";
    public int BRISATO_CODE = 1;
    public long UPDATE_TIP_TIME = 86400000L;

    public static synchronized BrisatoConfig getInstance() {
        if (instance == null)
            instance = new BrisatoConfig();
        return instance;
    }

    /** True when c is the activity the launcher starts for its package. */
    public static boolean isLauncherActivity(Context c) {
        if (!(c instanceof Activity))
            return false;
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        ComponentName cn = launch == null ? null : launch.getComponent();
        return cn != null && cn.getClassName().equals(c.getClass().getName());
    }
}
