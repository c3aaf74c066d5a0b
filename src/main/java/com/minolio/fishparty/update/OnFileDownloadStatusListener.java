/*
 * Listener for one file download's start, progress, completion and failure, which
 * NdkUpdateActivity uses to drive its loading screen.
 */
package com.minolio.fishparty.update;

public interface OnFileDownloadStatusListener {
	void onFileDownloadStatusCompleted(DownloadFileInfo info);
	void onFileDownloadStatusDownloading(DownloadFileInfo info);
	void onFileDownloadStatusFailed(String url, DownloadFileInfo info,
			int errcode);
	void onFileDownloadStart(DownloadFileInfo info);
}
