/*
 * Checks a server for a compressed native game library, downloads it when the saved archive is
 * missing or differs, unpacks it into app storage and then hands off to the game through
 * startGameActivity. initNativeGameConfig fills the key/value map that the request parameters and
 * the two list URLs are read from, so it has to run before checkDynamicLibsUpdate for those values
 * to take effect. initCheckUpdateUI creates the views that the download and extraction progress
 * callbacks write to. The file list is requested from both URLs, the first reply is the one used,
 * and the game is started whether the update is applied, skipped or fails.
 */
package com.minolio.fishparty.update;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minolio.fishparty.Game;
import com.minolio.fishparty.LogUtil;
import com.minolio.fishparty.Utils;
import com.wellemex.ledou.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tukaani.xz.XZInputStream;

public abstract class NdkUpdateActivity extends Activity {
	static {
		// Loaded when the class loads, so the native methods nativeInit and getGameConfig can be
		// bound.
		System.loadLibrary("tankconf");
	}
	
	/**
	 * These are static defaults that initNativeGameConfig replaces when the native config supplies
	 * a value.
	 */
	public static String download_url_1 = "http://download.update-host.example/filelist.php";
	public static String download_url_2 = "http://download.update-mirror.example/filelist.php";
	
	LinearLayout vLoadingScreen;
	LinearLayout vLoadingScreenbar;
	public static native void nativeInit();
	public final static String LOGTAG = LogUtil.makeLogTag(NdkUpdateActivity.class);
	
	protected abstract void startGameActivity();
	
	static boolean alreadyGotFileList = false; //已经拿到了列表,就不拿第二次或第三次了.
	protected void checkDynamicLibsUpdate()
	{
		Game.createSDCardDir();
		// Reset for each new check, so the first reply of this round is the one accepted in
		// dataReady.
		alreadyGotFileList = false;
		getDynamicLibInfo(new LibInfoOnReady());
	}
	/**
	 * An empty name means there is nothing to fetch, so the game starts at once. Otherwise the
	 * archive path is stored in the static xzFilePath, which the download-completed callback reads
	 * later.
	 */
	class LibInfoOnReady implements OnLibsInfoReadyCallback
	{
		@Override
		public void OnInfoReady(String name, String link, int length, String md5) {
			if(name!=null && name.length()>0)
			{
				xzFilePath = String.valueOf(Game.USER_LOGIN_INFO).concat(File.separator)
						.concat(name);
				// For example, if the server reports 1000 bytes and a matching MD5, and the saved
				// file is 1000 bytes with the same hash, the download is skipped and the archive
				// goes straight to extraction.
				if(needDownloadXzFile(length,md5,xzFilePath))
				{
					startDownloadThread(link,name);
				}
				else
				{
					checkDynamicLibsExtract(xzFilePath);
				}
			}
			else
			{
				startGameActivity();
			}
		}
	}
	/**
	 * Returns false only when the file exists, its size equals length and its hex MD5 equals md5.
	 * getFileMd5 returns null on a read error, which never equals md5, so the file is downloaded
	 * again.
	 */
	private boolean needDownloadXzFile(int length, String md5, String localPath) {
		File file = new File(localPath);
		if (file.exists() && file.length() == length ) {
			String fileMd5= getFileMd5(file);
			if (md5.equals(fileMd5)) {
				return false;
			}
		}
		return true;
	}
	private void getDynamicLibInfo(final OnLibsInfoReadyCallback cb)
	{
		String packageName = getPackageName();
		String versionName = "";
		int versionCode = 0;
		// If the package lookup throws, versionName "" and versionCode 0 are sent instead.
		try {
	        PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
	        versionName = pi.versionName;
	        versionCode = pi.versionCode;
	    } catch (Exception e) {
	    }
		String _app_sale_channel = getNativeConfig("_app_sale_channel");
		String _iap_pay_channel = getNativeConfig("_iap_pay_channel");
		String _release_region = getNativeConfig("release_region");
		String ver = getNativeConfig("Ver");
		List<NameValuePair> para = new ArrayList<NameValuePair>();
		para.add(new BasicNameValuePair("action","getAndroidDynamicLib"));
		para.add(new BasicNameValuePair("Ver",ver));
		para.add(new BasicNameValuePair("GGI","2013"));
		para.add(new BasicNameValuePair("_iap_pay_channel",_iap_pay_channel));
		para.add(new BasicNameValuePair("_app_sale_channel",_app_sale_channel));
		para.add(new BasicNameValuePair("release_region",_release_region));
		para.add(new BasicNameValuePair("VerCode",versionCode+""));
		para.add(new BasicNameValuePair("versionName",versionName));
		para.add(new BasicNameValuePair("packageName",packageName));
		Utils.NetWorkCallBack callback = new Utils.NetWorkCallBack() {
			@Override
			public void dataReady(String result) {
				// The same callback serves both requests. The class lock and the flag let only the
				// first reply to arrive be parsed. Even an empty or unparsable first reply claims
				// the flag, so the later reply is then ignored.
				synchronized (NdkUpdateActivity.class) {
					if(alreadyGotFileList)return;
					alreadyGotFileList = true;
					if(result!=null&&!result.equals(""))
					{
						try {
							JSONObject json = new JSONObject(result);
							JSONArray fileList = json.getJSONArray("fileList");
							// Only the first entry is used, and it must carry name, url,
							// contentLength and md5 or parsing falls to the catch below.
							if(fileList.length()>0)
							{
								JSONObject item = (JSONObject) fileList.opt(0);
								String name = item.getString("name");
								String link = item.getString("url");
								int length = item.getInt("contentLength");
								String md5 = item.getString("md5");
								if(cb!=null)
									cb.OnInfoReady(name, link, length,md5);
							}
							else
							{
								// The empty arguments make LibInfoOnReady start the game without
								// an update.
								if(cb!=null)
									cb.OnInfoReady("", "", 0, "");
								alreadyGotFileList = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if(cb!=null)
								cb.OnInfoReady("", "", 0, "");
						}
					}
					else
					{
						if(cb!=null)
							cb.OnInfoReady("", "", 0, "");
					}
				}
			}
		};
		// Both mirrors get identical parameters, and the reply that arrives first decides the
		// outcome.
		Utils.getDataFormHttpGet(Game.LOGTAG, download_url_1, para, callback);
		Utils.getDataFormHttpGet(Game.LOGTAG, download_url_2, para, callback);
		
	}
	
	//下载完成的文件路径
	static String xzFilePath;
	/**
	 * Decompresses the archive to libtanktank.so in the app's files directory and points
	 * Game.libPath at it. It calls startGameActivity after extracting, after skipping extraction,
	 * and after an IOException, when libPath is set to null.
	 */
	protected void checkDynamicLibsExtract(String xzFilePath)
	{
		if(xzFilePath!=null&&xzFilePath.length()>0)
		{
			Game.libPath = getFilesDir().getAbsolutePath().concat(
					File.separator).concat("libtanktank.so");
			try {
				
				File xzFile = new File(xzFilePath);
				File libFile = new File(Game.libPath);
				XZInputStream xzInput = new XZInputStream(new FileInputStream(xzFile));
				boolean needExtract = true;
				// Reading the size consumes the first four decompressed bytes, so the copy loop
				// below writes only what follows that header.
				long originalSize = getXzFileOriginalSize(xzInput);
				// The match is by length only: an existing library of the expected size is kept,
				// and any other size is deleted and rewritten.
				if (libFile.exists()) {
					if (originalSize == libFile.length()) {
						needExtract = false;
					}else {
						libFile.delete();
					}
				}
				if (needExtract) {
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(libFile));
					int bytesRead = 0;
					long totalRead = 0;
					byte[] buffer;
					// The buffer is about a thousandth of the output, so progress updates about a
					// thousand times. For example, 5,000,000 bytes gives a 5000-byte buffer, and
					// outputs of 1000 bytes or less use 1024.
					if (originalSize > 1000L) {
						buffer = new byte[(int) (originalSize / 1000L)];
					} else {
						buffer = new byte[1024];
					}
					while (true) {
						bytesRead = xzInput.read(buffer);
						if (bytesRead == -1) {
							bos.flush();
							bos.close();
							break;
						}
						bos.write(buffer, 0, bytesRead);
						totalRead += bytesRead;
						// percent is a fraction from 0 to 1. For 0.12345 the label reads "12.34%"
						// (12, then 1234.5 % 100 taken as 34), and the bar gets 123 of its 1000
						// maximum.
						final double percent = totalRead * 1F / originalSize;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								unzipTitle.setText(getString(R.string.tanke_lib_extract)+(int)(percent*100)+"."+(int)(percent*10000%100)+"%");
								progressHorizontal.setVisibility(View.VISIBLE);
								progressHorizontal.setProgress((int)(percent*1000));
								System.out.println("======extract=percent==============" + percent);

							}
						});
					}
				}
				xzInput.close();
			} catch (IOException e) {
				e.printStackTrace();
				Game.libPath = null;
			}
		}
		startGameActivity();
	}
	// The first four bytes of the decompressed stream hold the original size (little-endian).
	private long getXzFileOriginalSize(XZInputStream xzInput) {
		// A failed read is only logged. Bytes that were not read stay zero, and the value is read
		// as a signed little-endian int.
		byte[] sizeBytes = new byte[4];
		try {
			xzInput.read(sizeBytes, 0, 4);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ByteBuffer sizeBuf = ByteBuffer.wrap(sizeBytes);
		sizeBuf.order(ByteOrder.LITTLE_ENDIAN);
		return sizeBuf.getInt();
	}
	private native String getGameConfig();
	/**
	 * Filled by initNativeGameConfig and read through getNativeConfig. It stays empty until that
	 * method runs.
	 */
	private HashMap<String,String> nativeConfigurationMap = new HashMap<String, String>();
	
	ProgressBar progressHorizontal;
	ImageView tankOnlineIcon;
	TextView unzipTitle = null;
	
	/**
	 * Returns "" rather than null for absent keys, so results can go straight into request
	 * parameters.
	 */
	String getNativeConfig(String key)
	{
		if(nativeConfigurationMap.containsKey(key))
		{
			return nativeConfigurationMap.get(key);
		}
		return "";
	}
	/**
	 * Adds the loading overlay over the current content and sizes its views by screen fractions.
	 * On a 1080x1920 screen the bar is 648 wide with a 96-pixel bottom margin, and the text is
	 * 540x192.
	 */
	protected void initCheckUpdateUI()
	{
		
		vLoadingScreenbar = (LinearLayout)getLayoutInflater()
				.inflate(R.layout.tanke_loadingly_bar, null);
		
		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		if (vLoadingScreenbar != null)
			addContentView(vLoadingScreenbar, layoutParams);

		android.util.DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;

		progressHorizontal = vLoadingScreenbar.findViewById(R.id.progressBar1);
		LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) progressHorizontal.getLayoutParams();
		progressParams.width = (int)(widthPixels*0.6);
		progressParams.bottomMargin = (int)(heightPixels*0.05);
		progressHorizontal.setPadding(20, 20, 20, 20);
		progressParams.height = 60;
		progressHorizontal.setLayoutParams(progressParams); 
		setProgressBarVisibility(true);		
		progressHorizontal.setVisibility(View.GONE);
		// A maximum of 1000 matches the percent*1000 passed to setProgress, giving steps of 0.1%.
		progressHorizontal.setMax(1000);
		
		tankOnlineIcon = vLoadingScreenbar.findViewById(R.id.imageView1);
		LinearLayout.LayoutParams tankOnlineIconParams = (LinearLayout.LayoutParams) tankOnlineIcon.getLayoutParams();
		tankOnlineIconParams.bottomMargin = (int)(heightPixels*0.5);
		tankOnlineIcon.setLayoutParams(tankOnlineIconParams);
		
		unzipTitle = vLoadingScreenbar.findViewById(R.id.editText1);
		LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) unzipTitle.getLayoutParams();
		textParams.width = (int)(widthPixels*0.5);
		textParams.height = (int)(heightPixels*0.1);
		unzipTitle.setLayoutParams(textParams); 
		unzipTitle.setText(getString(R.string.tanke_download_checking));
	}
	/**
	 * Runs the native init and registers the raw config resource before reading the config string,
	 * then rebuilds the map from scratch.
	 */
	protected void initNativeGameConfig()
	{
		nativeInit();
        ResLoaderGameConf.initMini(this);

        nativeConfigurationMap.clear();
    	
		// Native config comes as "key=value;key=value;..."
		String rawStr = getGameConfig();
		try {
			if(rawStr.length()>0)
			{
				String[] allItems = rawStr.split(";");
				
				for(String item : allItems)
				{
					// Items without "=" are skipped. For "a=b=c" only a→b is stored, and a
					// repeated key keeps its last value.
					String[] keyValue = item.split("=");
					if(keyValue.length>=2)
					{
						nativeConfigurationMap.put(keyValue[0],keyValue[1]);
					}
				}
			}
			
			// A configured value replaces the default endpoint used by getDynamicLibInfo.
			String url1 = getNativeConfig("download_url_1");
			if(url1!="")
			{
				download_url_1 = url1;
			}
			String url2 = getNativeConfig("download_url_2");
			if(url2!="")
			{
				download_url_2 = url2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Hashes the file in 8 KB chunks and returns 32 lowercase hex digits. %032x keeps leading
	 * zeros, so a digest starting with 0x0a still yields 32 characters. It returns null if the
	 * file cannot be read.
	 */
	public static String getFileMd5(File file) {
		FileInputStream inputStream = null;
		String md5 = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			inputStream = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len = 0;
			while ((len = inputStream.read(buf)) != -1) {
				messageDigest.update(buf, 0, len);
			}
			md5 = String.format("%032x", new BigInteger(1, messageDigest.digest()));
		} catch (IOException e) {
		} catch (NoSuchAlgorithmException e) {
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}
		return md5;
	}
	/**
	 * Saves into the Game.USER_LOGIN_INFO directory under fileName, the same path LibInfoOnReady
	 * stored in xzFilePath, so completion extracts that archive.
	 */
	public void startDownloadThread(final String url,final String fileName) {
		HttpFileDownloader.start(url, Game.USER_LOGIN_INFO, fileName,
				new OnFileDownloadStatusListener() {
					@Override
					public void onFileDownloadStatusCompleted(
							DownloadFileInfo info) {
						checkDynamicLibsExtract(xzFilePath);
					}

					@Override
					public void onFileDownloadStatusDownloading(
							final DownloadFileInfo info) {
						// An unknown or zero total size would make the fraction meaningless, so
						// the update is skipped.
						if (info.getFileSizeLong() <= 0)
							return;
						final double percent = info.getDownloadedSizeLong() * 1F
								/ info.getFileSizeLong();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								unzipTitle.setText(getString(R.string.tanke_downloading_code)+(int)(percent*100)+"."+(int)(percent*10000%100)+"%");
								progressHorizontal.setVisibility(View.VISIBLE);
								progressHorizontal.setProgress((int)(percent*1000));

							}
						});
					}

					@Override
					public void onFileDownloadStatusFailed(String failedUrl,
							DownloadFileInfo info, int errorCode) {
						// On failure the error text is shown and the game still starts without the
						// update.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								unzipTitle.setText(getString(R.string.tanke_download_code_failed));
								progressHorizontal.setVisibility(View.GONE);
							}
						});
						startGameActivity();
					}

					@Override
					public void onFileDownloadStart(DownloadFileInfo info) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								unzipTitle.setText(getString(R.string.tanke_download_start));
								progressHorizontal.setVisibility(View.VISIBLE);
							}
						});
					}

				});
	}

}
