/*
 * Tracks one download in progress: its target file, its output stream, the expected size and the
 * bytes written so far. The constructor opens the stream, addDownloadSize writes each chunk, and
 * close flushes and closes it.
 */
package com.minolio.fishparty.update;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadFileInfo {
	public DownloadFileInfo(String url, String dir, String fileName, int fileSize) throws FileNotFoundException {
		super();
		this.url = url;
		this.fileSize = fileSize;
		// Any existing file is deleted and a new stream opened at construction. If the directory
		// is missing, FileOutputStream throws FileNotFoundException.
		file = new File(dir + File.separator + fileName);
		if(file.exists())
			file.delete();
		fileOutputStream = new FileOutputStream(file);
	}
	long currentDownloadSize = 0;
	/**
	 * Taken from the content length, which URLConnection gives as -1 when the server does not
	 * report one.
	 */
	long fileSize = 0;
	String fileName;
	String url;
	File file;
	String dir;
	FileOutputStream fileOutputStream;
	
	public void addDownloadSize(byte [] data, int dataLength)throws IOException {
		// The counter and the file grow by the same dataLength on each call, so the downloaded
		// size always equals the bytes written.
		currentDownloadSize += dataLength;
		fileOutputStream.write(data, 0, dataLength);
	}
	
	public void close() throws IOException {
		fileOutputStream.flush();
		fileOutputStream.close();
	}
	
	public long getDownloadedSizeLong(){
		return currentDownloadSize;
	}
	
	public long getFileSizeLong(){
		return fileSize;
	}

}
