package com.brisato.lib.utils;

/**
 * What UpdateManager needs from the push facade.
 */
public interface PushManager {
    void addStatItem(long id, int op);

    PushPkgUnit getPkgUnit(String pkg);

    void removePushData(long id, boolean isDeleteFile);

    void clearPushDataByPackageName(String pkg);

    PushData getPushData(long id, String pkg);

    int getPushState(PushData data, String pkg);

    /** 1 if the service still holds the data, else -1. */
    default int checkPushSource(PushData data, String pkg) {
        return data != null && getPushData(data.id, pkg) != null ? 1 : -1;
    }

    /** -1 expired or installed, 0 not an update, 1 a valid update. */
    default int checkPushVersion(PushData data, String pkg) {
        return getPushState(data, pkg);
    }
}
