/*
 * Callback for download task state; BrisatoControllerService implements it to relay apk progress.
 */
package com.brisato.lib.utils;

interface DownloadListener {
    void onDownloadStateChanged(int taskId, int state, DownloadFileTask task);
}
