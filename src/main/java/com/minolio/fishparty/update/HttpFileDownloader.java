/*
 * Downloads a URL into a file on a new background thread and reports progress to an optional
 * listener. Each chunk read from the connection goes into a DownloadFileInfo, and the listener
 * hears about it once per chunk. After the start and progress reports come either a completed
 * report or a failed one with a code.
 */
package com.minolio.fishparty.update;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpFileDownloader {

	public static void start(final String urlString, final String dir, final String fileName,
			final OnFileDownloadStatusListener listener) {
		new Thread(new Runnable() {
			DownloadFileInfo fileInfo = null;
			@Override
			public void run() {
				try {
					URL url = new URL(urlString);
					URLConnection urlConnection = url.openConnection();
					// The target file is created before the input stream is opened, so a failure
					// here reports a null fileInfo.
					fileInfo = new DownloadFileInfo(urlString,dir,fileName,urlConnection.getContentLength());
					if(listener != null)
						listener.onFileDownloadStart(fileInfo);
					InputStream inputStream = urlConnection.getInputStream();
					// Reads in chunks of up to 4096 bytes, and the listener is called after each
					// one.
					byte[] data = new byte[4096];
					int len = 0;
					while ((len = inputStream.read(data)) != -1) {
						fileInfo.addDownloadSize(data, len);
						if(listener != null)
							listener.onFileDownloadStatusDownloading(fileInfo);
					}
					inputStream.close();
					fileInfo.close();
					if(listener != null)
						listener.onFileDownloadStatusCompleted(fileInfo);
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// FileNotFoundException is a subclass of IOException, so it must be caught
					// first to report code 1. HttpURLConnection also throws it for an HTTP 404.
					if(listener != null)
						listener.onFileDownloadStatusFailed(urlString, fileInfo,1);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					if(listener != null)
						listener.onFileDownloadStatusFailed(urlString, fileInfo,1);
				} catch (IOException e) {
					e.printStackTrace();
					// Any other I/O error reports code 2. fileInfo may be null, or its stream may
					// still be open, depending on where the error happened.
					if(listener != null)
						listener.onFileDownloadStatusFailed(urlString, fileInfo,2);
				}
			}
		}).start();
	}
}
