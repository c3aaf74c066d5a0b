package com.brisato.lib.utils;

/**
 * Download progress relayed from the service (command 2): what is the task id, pkg the package.
 */
public interface OnDownloadProcessListener {
    void onDownloadProcessChanged(int what, int state, String pkg, DownloadFileTask task);
}
