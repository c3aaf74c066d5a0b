/*
 * Downloads one URL into a uniquely named temp file beside its target path, then renames it to
 * filePath. run drives the sequence: create the temp file, open the stream (following redirects),
 * copy with progress, compare the MD5 against verifyCode, then rename. Each stage sets state (101
 * start, 102 progress, 103 done, -2 failure, -3 checksum mismatch) and calls sendMessage, which
 * forwards it to the manager while isRun is set. getBundle and the Bundle constructor write and
 * read the same keys, so a task's fields survive being passed as a Bundle.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadFileTask extends NetworkTask {
	protected String dirName; //dir path
	public String filePath; //full file path
	/**
	 * The current-milliseconds suffix gives each constructed task its own temp name next to
	 * filePath.
	 */
	protected String tempPath; //temp file path
	public File mDownloadFile;
	/**
	 * When 0 or less, getInputStreamFromURL fills it from the response's Content-Length, which
	 * stays -1 when the length is unknown.
	 */
	public long totalSize = 0;
	public int percent = 0;
	public long copySize = 0;
	public int downloadSpeed = 0;
	/**
	 * Only stored and carried through getBundle; nothing in this class reads it.
	 */
	public boolean isSupportBreakPoint = false;

	/**
	 * dirName "a/" with fileName "b" and dirName "a" with fileName "b" both give "a/b". The token
	 * is the target path, and state starts at 100.
	 */
	public DownloadFileTask(int reqType, String url, String dirName, String fileName,
			long totalSize) {
		super(reqType, url);
		this.dirName = dirName;
		if(dirName.endsWith("/"))
		{
			this.filePath = dirName + fileName;
		}
		else
		{
			this.filePath = dirName + "/" + fileName;
		}
		this.tempPath = this.filePath + "." + System.currentTimeMillis() + ".temp";
		this.totalSize = totalSize;
		this.state = 100;
		this.token = filePath;
	}
	public DownloadFileTask(int reqType, String url, String dirName, String fileName,
			long totalSize, String verifyCode) {
		super(reqType, url);
		this.dirName = dirName;
		this.verifyCode = verifyCode;
		if(dirName.endsWith("/"))
		{
			this.filePath = dirName + fileName;
		}
		else
		{
			this.filePath = dirName + "/" + fileName;
		}
		this.tempPath = this.filePath + "." + System.currentTimeMillis() + ".temp";
		this.totalSize = totalSize;
		this.state = 100;
		this.token = filePath;
	}


	/**
	 * getBundle writes "" for a missing download file, so mDownloadFile is only restored from a
	 * non-empty path.
	 */
	public DownloadFileTask(Bundle data) {
		super(data);
		String downloadPath = data.getString("file_download_path");
		if(!TextUtils.isEmpty(downloadPath))
		{
			this.mDownloadFile = new File(downloadPath);
		}
		this.dirName = data.getString("dir_name");
		filePath = data.getString("file_path");
		tempPath = data.getString("temp_path");
		totalSize = data.getLong("total_size");
		percent = data.getInt("percent");
		copySize = data.getLong("copy_size");
		downloadSpeed = data.getInt("download_speed");
		isSupportBreakPoint = data.getBoolean("support_break_point");
		
	}

	public DownloadFileTask(int reqType) {
		super(reqType, null);
	}
	
	/**
	 * Copies paths, size, speed and verify code but not progress. percent and copySize start from
	 * their zero initialisers, mDownloadFile is null, and the state returns to 100, so run creates
	 * the same temp file again.
	 */
	public DownloadFileTask(DownloadFileTask another)
	{
		super(another);
		this.dirName = another.dirName;
		this.verifyCode = another.verifyCode;
		this.tempPath = another.tempPath;
		this.filePath = another.filePath;
		this.totalSize = another.totalSize;
		this.downloadSpeed = another.downloadSpeed;
		this.state = 100;
		this.token = another.token;
	}

	@Override
	public Bundle getBundle() {
		Bundle data = super.getBundle();
		if (data == null)
			data = new Bundle();
		data.putString("file_download_path", (mDownloadFile == null) ? ""
				: mDownloadFile.getAbsolutePath());
		data.putString("dir_name", dirName);
		data.putString("file_path", filePath);
		data.putString("temp_path", tempPath);
		data.putLong("total_size", totalSize);
		data.putInt("percent", percent);
		data.putLong("copy_size", copySize);
		data.putInt("download_speed", downloadSpeed);
		data.putBoolean("support_break_point", isSupportBreakPoint);
		return data;
	}

	/**
	 * Each flag is set for the owner only (ownerOnly true), and the boolean results are ignored.
	 */
	public static void chmod777(File file) 
	{
		 file.setReadable(true, true);
	        file.setExecutable(true, true);
	        file.setWritable(true, true);
	}
	/**
	 * in SD card creating a temp download file and return it
	 */
	protected File createSDFileIncludeDir() {
		File dir = new File(dirName);
		
		if (!dir.exists())// if dir not exist, make it.
		{
			if (!dir.mkdirs()) // create file success?
				return null;
			chmod777(dir.getParentFile());
			chmod777(dir);
		}

		File f = new File(filePath);
		File file = new File(tempPath);
		if (f.exists())
			f.delete();
		if (file.exists())
			file.delete();

		try {
			file.createNewFile();
			chmod777(file);
			GlobalLog.i("crate temp download file: " + file.getName());
			return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Follows 301 and 302 by replacing this.url with the Location header and recursing. Calls 0, 1
	 * and 2 may follow a redirect, but a redirect seen at count 3 is not followed, so at most
	 * three are taken. Any other response code or an exception returns null.
	 */
	public InputStream getInputStreamFromURL(int rediretCount) {
		InputStream ret = null;
		String urlStr = this.url;
		try {
			GlobalLog.d("DOWNLOAD URL:" + urlStr);
			URL url = new URL(urlStr);

			if (urlStr.startsWith("https")) {
				HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();
				// 连接超时10秒，读取超时5秒
				urlConn.setConnectTimeout(10 * 1000);
				urlConn.setReadTimeout(5 * 1000);
				urlConn.setRequestProperty("http.useragent",
						System.getProperty("http.agent"));
				if (totalSize <= 0)
					totalSize = urlConn.getContentLength();
				urlConn.connect();
				int res = urlConn.getResponseCode();
				GlobalLog.d("HTTPS DOWNLOAD URL: " + urlStr + " RES: " + res);

				if (res == HttpURLConnection.HTTP_OK) {
					InputStream is = urlConn.getInputStream();
					ret = is;
				} else if (res == HttpURLConnection.HTTP_MOVED_PERM
						|| res == HttpURLConnection.HTTP_MOVED_TEMP) {
					if (rediretCount < 3) {
						String redirectURL = urlConn.getHeaderField("Location");
						GlobalLog.v("show redirect: " + redirectURL);
						this.url = redirectURL;
						return getInputStreamFromURL( rediretCount + 1);
					}
				}
			}
			
			else {
				HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				// 连接超时10秒，读取超时5秒
				urlConn.setConnectTimeout(10 * 1000);
				urlConn.setReadTimeout(5 * 1000);
				
				urlConn.setRequestProperty("http.useragent",
						System.getProperty("http.agent"));
				
				if (totalSize <= 0)
					totalSize = urlConn.getContentLength();
				urlConn.connect();
				int res = urlConn.getResponseCode();
				GlobalLog.d("HTTP DOWNLOAD URL: " + urlStr + " RES: " + res);

				if (res == HttpURLConnection.HTTP_OK) {
					InputStream is = urlConn.getInputStream();
					ret = is;
				} else if (res == HttpURLConnection.HTTP_MOVED_PERM
						|| res == HttpURLConnection.HTTP_MOVED_TEMP) {
					if (rediretCount < 3) {
						String redirectURL = urlConn.getHeaderField("Location");
						GlobalLog.v("show redirect: " + redirectURL);
						this.url = redirectURL;
						return getInputStreamFromURL( rediretCount + 1);
					}
				}
				
				
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public void run() {
		if(this.isReqStop)
		{
			GlobalLog.e("HAS REQ STOP");
			return;
		}
		// A task restored from a Bundle with a download path reuses that file instead of creating
		// a new temp file.
		if(this.mDownloadFile == null)
		{
			this.mDownloadFile = createSDFileIncludeDir();
			if(mDownloadFile == null)
			{
				this.state = -2;
				sendMessage();
				return;
			}
		}
		// isRun must be true before this 101 message, because sendMessage forwards only while it
		// is set.
		this.isRun = true;
		this.state = 101;
		sendMessage();

		InputStream is =  getInputStreamFromURL(0);
		if (is == null) {
			this.state = -2;
			sendMessage();
			return;
		}

		mDownloadFile = write2SDFromInput(mDownloadFile, is);
		
		if(mDownloadFile == null)
		{
			state = -2;
			sendMessage();
			isRun = false;
			return;
		}
		
		String verifyCode = FileMd5Util.getFileMd5(mDownloadFile);
		// Verification applies only when both checksums are longer than 3 characters; a missing or
		// short code on either side is treated as a pass.
		if (verifyCode != null && this.verifyCode != null && this.verifyCode.length() > 3 &&
				verifyCode.length() > 3 &&
				!TextUtils.equals(this.verifyCode, verifyCode))
		{
			state = -3;
			GlobalLog.e("DOWNLOAD NO PASS VERIFY");
			mDownloadFile.delete();
			sendMessage();
			isRun = false;
			return;
		}
		else
		{
			GlobalLog.i("DOWNLOAD PASS VERIFY: " + mDownloadFile.getAbsolutePath());
		}
		
		
		File rename = new File(filePath);
		// If the rename fails, mDownloadFile still points at the temp file, but 103 is still sent.
		if(mDownloadFile.renameTo(rename))
			mDownloadFile = new File(filePath);
		
		this.state = 103;
		this.percent = 100;
		sendMessage();
		
		this.isRun = false;
		
	}

	@Override
	protected void sendMessage() {
		// A failure deletes any partial file and clears mDownloadFile, so the next run creates a
		// fresh temp file.
		if(this.state == -2)
		{
			if(mDownloadFile != null && mDownloadFile.exists())
				mDownloadFile.delete();
			mDownloadFile = null;
		}
		NetworkCoreBase manager = this.manager;
		if(isRun && manager != null)
		{
			manager.notifyTaskChanged(this.state, this);
		}
	}
	
	@Override
	public void stopTask() {
		GlobalLog.e("Download TASK REQ STOP");
		if(mDownloadFile != null && mDownloadFile.exists())
			mDownloadFile.delete();
		super.stopTask();
	}

	@Override
	public String toString() {
		return "DownloadFileTask [dirName=" + dirName + ", filePath="
				+ filePath + ", tempPath=" + tempPath + ", totalSize="
				+ totalSize + ", percent=" + percent + ", copySize="
				+ copySize + "]";
	}

	/**
	 * Write the data in input stream to file in SD card.
	 * 
	 * @param file
	 * @param input
	 *            make sure this input stream can read when call this method
	 */
	public File write2SDFromInput(File file, InputStream input) {
		FileOutputStream output = null;

		try {
			if (file == null || !file.exists()) {
				return null;
			}

			if (input != null) {
				output = new FileOutputStream(file);
				byte buffer[] = new byte[1024];
				int k = -1;
				while ((k = input.read(buffer)) != -1) {
					output.write(buffer, 0, k);
					long oldCopy = copySize;
					copySize += k;
					// With a known size, a message goes out only when the whole percent rises:
					// 1024 of 2048 bytes gives 50, and the next 1024 gives 100.
					if (this.totalSize > 0) {
						int curPer = (int) ((float) copySize / totalSize * 100);
						if (curPer > percent) {
							percent = curPer;
							GlobalLog.v("P: " + percent);
							this.state = 102;
							sendMessage();
						}
					} else {
						// With an unknown size, a message goes out each time copySize crosses a
						// multiple of 20480; going from 20000 to 21024 bytes gives 1 > 0.
						if(copySize / 20480 > oldCopy / 20480) 
						{
							percent = 0;
							this.state = 102;
							sendMessage();
						}
					}
				}
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null && file.exists()) {
				file.delete();
			}
			file = null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}

			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return file;
	}

	

}
