/*
 * Holds one component's package, apk code, version id and channel; the Bundle constructor reads
 * the keys PushManagerImpl.syncCheckComponent writes.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

public final class SyncComponentInfo {

    public String packageName;
    public int apkCode = 1;
    public int versionId = 1;
    public String channel = "N0000";

    public SyncComponentInfo() {
    }

    /**
     * Missing keys give 0 and null from Bundle, not the field defaults of 1 and "N0000".
     */
    public SyncComponentInfo(Bundle bundle) {
        packageName = bundle.getString("pkg");
        apkCode = bundle.getInt("apkcode");
        versionId = bundle.getInt("vid");
        channel = bundle.getString("channel");
    }

}
