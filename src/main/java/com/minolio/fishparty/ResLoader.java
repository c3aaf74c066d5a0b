/*
 * Maps resource file names to file descriptors for native code. init() registers seven raw
 * resources directly. It also checks one XZ-compressed resource, fnt.bin, which is unpacked into
 * Game.LIBRARY_CACHES when the cached file is missing or its length differs from the size stored
 * in the first 4 decompressed bytes. Unpacking runs on the calling thread and reports progress
 * through Game's loading bar. Native code calls loadResourceInfo and then reads the descriptor,
 * offset and length through the getters. Those three static fields are shared, so a lookup and its
 * reads must not overlap with another lookup. The size check opens the XZ stream and reads its
 * 4-byte header, and extraction keeps reading from that same stream.
 */
package com.minolio.fishparty;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.ParcelFileDescriptor;

import com.wellemex.ledou.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.tukaani.xz.XZInputStream;

public class ResLoader {

	/**
	 * Keys are lower-case, to match the lower-cased lookup in loadResourceInfo.
	 */
	public static HashMap<String, AssetFileDescriptor> resourceMap = new HashMap<String, AssetFileDescriptor>();

	/**
	 * This field and the two below hold the result of the last loadResourceInfo call, reset on
	 * every non-null call.
	 */
	private static FileDescriptor fileDescriptor;
	private static int fileOffset;
	private static int fileLength;

	/**
	 * Opened by countXZipDataSize and then either closed on a size match or read to the end by
	 * extractXZipData.
	 */
	private static XZInputStream inStreamFnt;
	private static InputStream isFnt;
	/**
	 * Sum of the header sizes of the queued files; it is the denominator for progress.
	 */
	private static float totalZipDataSize = 0.0f;
	private static int curZipDataSize = 0;
	private static float curProgress = 0.0f;
	private static int curProgressShow = 0;
	/**
	 * Progress is counted in tenths of a percent, so curProgressShow = curProgress / 10 gives
	 * whole percent.
	 */
	private static final int TotalProgress = 1000;

	static Object lock = new Object();
	/**
	 * Files waiting for extraction, keyed by raw resource id.
	 */
	static HashMap<Integer, String> asynIdToResNameMap = new HashMap<Integer, String>();

	/**
	 * 检查解压文件是否存在
	 */
	private static boolean checkIfNeedExtractFileByName(String resName, int resId) {
		// The header size is read even when the cached file exists, which leaves the stream open.
		boolean needDoRes = true;

		File targetFile = new File(Game.LIBRARY_CACHES + File.separator
				+ resName);
		float zipDataSize = countXZipDataSize(resId, resName);
		// A missing file is queued and its size added to the progress total.
		if (!targetFile.exists()) {
			totalZipDataSize += zipDataSize;
			asynIdToResNameMap.put(resId, resName);
		} else {
			needDoRes = false;

			try {
				if (targetFile.isFile()) {
					// A header size of 0, such as after a read failure, is treated as a match.
					// Example: a header of 5,000,000 with a 4,999,000-byte cached file deletes the
					// file and queues it again.
					if (zipDataSize > 0 && targetFile.length() != zipDataSize) {
						targetFile.delete();
						totalZipDataSize += zipDataSize;
						asynIdToResNameMap.put(resId, resName);

						needDoRes = true;
					} else {
						if (resName.equals("fnt.bin")) {
							isFnt.close();
							inStreamFnt.close();
						}
					}

				}

				// A cached file is registered in resourceMap straight away, with no extraction.
				ParcelFileDescriptor pfd = ParcelFileDescriptor.open(targetFile, ParcelFileDescriptor.MODE_READ_ONLY);
				AssetFileDescriptor newAfd = new AssetFileDescriptor(pfd, 0,	pfd.getStatSize());
				resourceMap.put(resName, newAfd);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return needDoRes;
	}

	//需要释放的文件
	static boolean checkIfNeedExtractFiles() {
		// fnt.bin is the only file checked for extraction.
		boolean needDoRes = true;

		needDoRes = checkIfNeedExtractFileByName("fnt.bin", R.raw.fnt);

		return needDoRes;
	}

	//计算解压文件大小
	private static float countXZipDataSize(int resId, String resName) {
		// Needs GameRenderer.mContext to be set.
		Resources r = GameRenderer.mContext.getResources();
		float size = 0;
		try {
			byte[] sizeBytes = new byte[4];
			if (resName.equals("fnt.bin")) {
				isFnt = r.openRawResource(resId);
				inStreamFnt = new XZInputStream(isFnt);
				// Reads until all 4 header bytes are in, since one read may return fewer.
				for (int pos = 0; pos < sizeBytes.length;) {
					int bytesRead = inStreamFnt.read(sizeBytes, pos, sizeBytes.length
							- pos);
					pos += bytesRead;
				}

			}

			// For any other name the buffer stays all zero, and any exception leaves size at 0.
			ByteBuffer lenBuf = ByteBuffer.wrap(sizeBytes);
			// Little-endian: for example, the bytes 10 27 00 00 in hex give 10000.
			lenBuf.order(ByteOrder.LITTLE_ENDIAN);
			size = lenBuf.getInt();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	public static void destroy() {
	}

	// 解压资源到缓存目录
	private static void extractXZipData(int resId, String resName) {

		Resources r = GameRenderer.mContext.getResources();
		long start = System.currentTimeMillis();
		try {

			File fileTarget = new File(Game.LIBRARY_CACHES + File.separator
					+ resName);
			// Writes only when the target is absent and always registers the file afterwards.
			if (!fileTarget.exists()) {
				OutputStream outStream = new BufferedOutputStream(
						new FileOutputStream(fileTarget));
				int bufferSize = 0;
				// The buffer is sized so that each full read is about one progress step. Example:
				// a 5,000,000-byte total gives a 5000-byte buffer. A total under 1000 bytes gives
				// 0, which falls back to 20 MiB.
				if (totalZipDataSize > 0)
					bufferSize = (int) (totalZipDataSize / TotalProgress);
				byte[] buffer;

				if (bufferSize > 0) {
					buffer = new byte[bufferSize];
				} else {
					buffer = new byte[20 * 1024 * 1024];
				}
				if (resName.equals("fnt.bin")) {
					int bytesRead = 0;
					// Reads may return less than a full buffer, so only bytesRead bytes are
					// written and counted.
					while (((bytesRead = inStreamFnt.read(buffer)) != -1)) {
						outStream.write(buffer, 0, bytesRead);
						setProgress(bytesRead);
					}
				}

				if (resName.equals("fnt.bin")) {
					isFnt.close();
					inStreamFnt.close();
				}
				outStream.flush();
				outStream.close();
			}
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(fileTarget, ParcelFileDescriptor.MODE_READ_ONLY);
			AssetFileDescriptor newAfd = new AssetFileDescriptor(pfd, 0, pfd.getStatSize());
			resourceMap.put(resName, newAfd);

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static FileDescriptor getFileDescriptor() {
		return fileDescriptor;
	}

	public static int getFileLength() {
		return fileLength;
	}

	public static int getFileOffset() {
		return fileOffset;
	}

	static void init() {
		// The native init runs before any descriptor is registered.
		nativeInit();

		Resources r = GameRenderer.mContext.getResources();

		resourceMap.put("conf.bin", r.openRawResourceFd(R.raw.conf));
		resourceMap.put("init.bin", r.openRawResourceFd(R.raw.init));
		resourceMap.put("misc.bin", r.openRawResourceFd(R.raw.misc));
		resourceMap.put("res.bin", r.openRawResourceFd(R.raw.res));
		resourceMap.put("map.bin", r.openRawResourceFd(R.raw.map));
		resourceMap.put("tex.bin", r.openRawResourceFd(R.raw.tex));
		resourceMap.put("snd.bin", r.openRawResourceFd(R.raw.snd));

		// Extraction runs synchronously, so init returns only after queued files are written.
		if (checkIfNeedExtractFiles()) {
			Game.showloadingbar();
			startExtractFiles();
		}
	}


	/**
	 * 获取 数据资源的文件句柄，偏移位置和大小
	 */
	public static int loadResourceInfo(String fileName) {
		// A null name returns 0 and leaves the previous result in place.
		if (fileName == null) {
			return 0;
		}

		fileDescriptor = null;
		fileOffset = 0;
		fileLength = 0;
		int found = 0;
		AssetFileDescriptor afd = null;
		try {
			// The name is lower-cased first, so "TEX.BIN" finds "tex.bin".
			afd = resourceMap.get(fileName.toLowerCase());
		} catch (Exception e) {

		}
		if (afd != null) {
			fileDescriptor = afd.getFileDescriptor();
			// The long offset and length are narrowed to int.
			fileOffset = (int) afd.getStartOffset();
			fileLength = (int) afd.getLength();
			found = 1;
		}
		return found;
	}

	public static native void nativeInit();

	public static native void NativeOnLoadResource(FileDescriptor fileD,
			int offset, int Length);

	/**
	 * Example: with a 5,000,000-byte total, each 5000-byte chunk adds a step of 1 and 1.0 to
	 * curProgress, so 500 chunks show 50 %. curProgress is capped at 1000. The loading bar hides
	 * once the bytes reach the total, or at once when the total is 0.
	 */
	static void setProgress(int value) {
		curZipDataSize =  curZipDataSize + value;
		int progressStep = (int) Math.rint(value / totalZipDataSize	* TotalProgress);
		curProgress = curProgress + (value / totalZipDataSize * TotalProgress);

		if (curProgress >= TotalProgress) {
			curProgress = TotalProgress;
		}
		curProgressShow = (int) curProgress / 10;
		setProgressShow(progressStep);

		if ((totalZipDataSize > 0 && curZipDataSize >= totalZipDataSize)
				|| totalZipDataSize == 0) {
			Game.hideloadingbar();

		}

	}

	/**
	 * Game.mThis is used without a null check, so it must exist while extraction runs. Any error
	 * while updating the views is printed and not thrown.
	 */
	static void setProgressShow(final int progressStep) {
		// Views are updated through Game's handler. curProgressShow is read when the runnable
		// runs, so it may be ahead of progressStep.
		Game.mThis.handler.post(new Runnable() {

			@Override
			public void run() {
				try {

					Game.unzipTitle.setText(Game.mThis
							.getString(R.string.tanke_unzip) + " "
							+ curProgressShow + " %");
					Game.mThis.progressHorizontal
							.incrementProgressBy(progressStep);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Files are extracted one after another in HashMap order on the calling thread.
	 */
	static void startExtractFiles() {

		for (Map.Entry<Integer, String> entry : asynIdToResNameMap.entrySet())
			extractXZipData(entry.getKey(), entry.getValue());

	}

}
