/*
 * Starts or stops downloading the file a push data points to.
 */
package com.brisato.lib.utils;

public interface DownloadController {
    void startDownload(PushData data);

    void stopDownload(PushData data);
}
