package com.brisato.lib.utils;

import android.os.Bundle;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

//ranges
public final class RangeDownloadTask extends DownloadFileTask {

	protected boolean completed = false;// 是否下载完了
	
	protected long downloadedSize = 0; // 已下载的大小

	private InputStream inputStream = null;

	private RandomAccessFile fileAccess = null;

	private HttpURLConnection connection = null;
	
	private long targetSize = 0; //目标大小

	protected int id; // 任务标示 

	private URL url;

	boolean failed = false;

	int retryCount = 3;

	private File file;
	private long startPosition;
	private long endPosition;

	/**
	 * Constructor of RangeDownloadTask
	 * 
	 * @param url
	 *            - 下载的文件
	 * @param file
	 *            - 保存下载内容的文件
	 * @param startPosition
	 *            - 开始位置
	 * @param endPosition
	 *            - 结束位置
	 */
	public RangeDownloadTask(int id, long fileSize, String url, File file, long startPosition, long endPosition) {
		
		super(id, url, file.getParent(), file.getName(), fileSize);
		
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		this.file = file;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		
		this.id = id;
		
		completed=false;
		// When start equals end at the end of the file nothing is left to fetch, so the task is
		// marked complete here and run() opens no connection.
		if(this.startPosition == this.endPosition && this.endPosition == totalSize){
			completed = true;
		}
		
		// The Range end is inclusive, so the count is normally end - start + 1; range 0-99 gives
		// 100 bytes. An end equal to totalSize is taken as one past the last byte: totalSize 1000
		// with start 900 gives 100.
		if(this.endPosition == totalSize){
			targetSize = totalSize - this.startPosition;
		}else{
			targetSize = this.endPosition - this.startPosition + 1;
		}
		
		
	}

	/**
	 * Clears isRun and calls only the superclass stop; the connection and file stay open until the
	 * read loop sees isRun and run() closes them.
	 */
	public final void cancelTask() {

		isRun = false;

		super.stopTask();

	}
	
	@Override
	public final Bundle getBundle() {

		Bundle bundle = super.getBundle();

		// A null bundle from the superclass is replaced; the keys below overwrite any of the same
		// name.
		if (bundle == null) {
			bundle = new Bundle();
		}
		
		bundle.putInt("id", id);
		
		bundle.putString("down_url", url.toString());
		bundle.putString("file_path", file.getAbsolutePath());

		bundle.putLong("start_position", startPosition);
		bundle.putLong("end_position", endPosition);
		bundle.putLong("download_size", downloadedSize);
		bundle.putBoolean("compelte", completed);
		bundle.putBoolean("is_run", isRun);

		return bundle;
	}

	/**
	 * Downloading the file
	 */
	@Override
	public final void run() {

		try {

			if (isReqStop) {

				GlobalLog.w("HAS REQ STOP");
				return;

			} else {
				

				isRun = true;
				failed = false;
				// Each run restarts the count, so the whole range is fetched again from
				// startPosition.
				downloadedSize = 0;

				if (!completed) {
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.setRequestMethod("GET");

					// set the position of the download
					String prop = "bytes=" + startPosition + "-" + endPosition;

					connection.setRequestProperty("Range", prop);

					inputStream = connection.getInputStream();
					// A server that ignores Range answers 200 with the whole file, which must not be
					// written from startPosition.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						throw new IOException("range not served: " + connection.getResponseCode());
					}
					// Seeking to startPosition lets several range tasks write into one file; "rwd"
					// writes content through to storage on every write.
					fileAccess = new RandomAccessFile(file, "rwd");
					fileAccess.seek(startPosition);

					int i;
					byte buffer[] = new byte[10240];
					// Ends at end of stream or as soon as isRun is cleared by a stop.
					while ((i = inputStream.read(buffer)) >= 0 && isRun) {
						
						fileAccess.write(buffer, 0, i);
						downloadedSize += i;
					}
					
					GlobalLog.i("S"+id+" DOWNLOAD SIZE: "+downloadedSize+" target: "+targetSize);
					
					//判断是否下载完了
					if(downloadedSize == targetSize){
						// Only an exact byte count marks the range complete; a short or stopped
						// read leaves completed false.
						completed=true;
					}
					
					// release the connection and the file after reading ends
					try {
						if (connection != null) {
							connection.disconnect();
							connection = null;
						}
						
						if(inputStream!= null){
							inputStream.close();
							inputStream = null;
						}
						
						if(fileAccess != null){
							fileAccess.close();
							fileAccess = null;
						}
						
					} catch (Exception e2) {
					}
					
				}

			}
			
		} catch (Exception e) {

			e.printStackTrace();
			// Any failure while opening, reading or writing lands here; what was opened is
			// released before the failure is seen and the task retried.
			try {
				if (fileAccess != null) {
					fileAccess.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e2) {
			}
			if (connection != null) {
				connection.disconnect();
			}
			failed = true;

		}
		
	}

	/**
	 * Stop downloading
	 */
	@Override
	public final void stopTask() {

		GlobalLog.e("Single Download TASK REQ STOP: "+id);
		// isRun is cleared first so the read loop in run() stops at its next check.
		isRun = false;
		try {

			if (connection != null) {
				connection.disconnect();
				connection = null;
			}

			// stop reading
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				inputStream = null;
			}

			// stop writing
			if (fileAccess != null) {

				try {
					fileAccess.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fileAccess = null;
			}

		} catch (Exception e) {
		}
		
		super.stopTask();
	}

}
