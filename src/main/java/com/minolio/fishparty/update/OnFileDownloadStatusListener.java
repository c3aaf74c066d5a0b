package com.minolio.fishparty.update;

public interface OnFileDownloadStatusListener {
	void onFileDownloadStatusCompleted(DownloadFileInfo mDownloadingFile);
	void onFileDownloadStatusDownloading(DownloadFileInfo mDownloadingFile);
	void onFileDownloadStatusFailed(String url, DownloadFileInfo mDownloadingFile,
			int errcode);
	void onFileDownloadStart(DownloadFileInfo mDownloadingFile);
}
