/*
 * Builds the SDK's server requests and file downloads and hands them to the queueing and execution
 * logic of NetworkCoreBase. Each request method first checks for a context, fills a NetworkTask
 * with parameters such as package name, version code, channel, Android version and device model,
 * and sets a token that the base class uses to reject duplicates and to look tasks up later.
 * Request tasks go into the serial queue, while download methods build a DownloadFileTask with a
 * target directory and file name and submit it straight to the download pool. Every instance
 * shares one static ServerUrls, which the base class uses as its URL provider and which the
 * download methods also read directly.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.BTUtil;
import com.brisato.lib.controller.FileDirs;
import com.brisato.lib.controller.GlobalLog;

import java.util.ArrayList;
import java.util.List;

public final class NetworkCore extends NetworkCoreBase {
	/**
	 * Static, so every NetworkCore shares this one instance; startNextTask in the base class uses
	 * it to fill in the URL of any queued task whose url is still null, looked up by task id.
	 */
	private static ServerUrls serverUrls = new ServerUrls();
	
	public NetworkCore(Handler handler, Context context) {
		// Both the base class and mContext are given the application context, so this object keeps
		// no reference to the context that was passed in.
		super(context.getApplicationContext(), handler, serverUrls);
		mContext = context.getApplicationContext();
	}

	/**
	 * Queues a message fetch with task id 1 at the back of the serial queue. The token
	 * "getmsg:"+packagename makes addTask drop a second fetch for the same package while an
	 * earlier one is still active.
	 */
	public final void requestMessage(String uid, long timestamp, String lang, int classVersion,
									 String channel, String packagename, int versionCode, int
											 oldBrisatoVersionCode) {
		if (mContext == null) {
			return;
		}

		NetworkTask task = new NetworkTask(1);

		task.addPara("uid", uid);
		task.addPara("packagename", packagename);
		task.addPara("version", versionCode+"");
		task.addPara("msgtimestamp", timestamp+"");
		// 1 for Chinese locales, 3 otherwise
		int langCode = 1;
		Context context = mContext;
		if (context != null) {
			// getLanguage() returns a code such as "en", which fails startsWith("zh") and leaves
			// langCode at 3.
			String language = context.getResources().getConfiguration().locale.getLanguage();
			if (language == null || !language.startsWith("zh")) {
				langCode = 3;
			}
		}
		task.addPara("lang", langCode + "");
		task.addPara("tag", null);
		task.addPara("classversion", classVersion+"");
		task.addPara("channel", (channel == null ? "" : channel));
		task.addPara("brisato",oldBrisatoVersionCode+"");
		task.addPara("android", BTUtil.getAndroidVersion() + "");
		task.addPara("model", Build.MODEL+"");
		// cancelTaskByData compares its argument against attach using equals().
		task.attach = packagename;
		task.token = "getmsg:"+packagename;

		super.addTask(task, false);
	}

	/**
	 * Queues a message check with task id 0. The token includes the start flag, so for a package
	 * "com.a" a start check ("checkmsg:1com.a") and a plain check ("checkmsg:0com.a") are
	 * deduplicated separately. When requestNotice is true, start checks for each package are
	 * throttled through shared preferences.
	 */
	public final void checkMessage(String uid, boolean firstRequestTodayMSG,String packagename,
								   String tagList, int classVersion, String channel, int versionCode, boolean requestNotice, int oldBrisatoVersionCode) {
		if (mContext == null) {
			return;
		}

		NetworkTask task = new NetworkTask(0);

		task.addPara("uid", uid);
		task.addPara("packagename", packagename);
		task.addPara("version", versionCode+"");
		task.addPara("tag", null);
		task.addPara("classversion", classVersion+"");
		task.addPara("channel", (channel == null ? "" : channel));
		task.addPara("start", requestNotice ? "1":"0");
		task.addPara("brisato",oldBrisatoVersionCode+"");
		task.addPara("android", BTUtil.getAndroidVersion() + "");
		task.addPara("model", Build.MODEL+"");
		task.attach = packagename;

		// When firstRequestTodayMSG is false, dayfirstreq is left out entirely rather than sent as
		// "0".
		if (firstRequestTodayMSG) {
			task.addPara("dayfirstreq","1");
		}

		task.token = "checkmsg:"+(requestNotice ? "1":"0")+packagename;

		if (requestNotice) {

			SharedPrefsHelper helper = new SharedPrefsHelper(mContext,
					"brisato_sdk_for_" + packagename);
			long lastStartToCheck = helper.getLong("last_start_time");

			// The window is 3 * 60 * 1000 = 180000 ms. If the last start check was stored 120000
			// ms ago, the method returns without queueing anything.
			if (System.currentTimeMillis() - lastStartToCheck < 3 * 60 * 1000) {
				return;
			}

			// The new time is written before addTask runs, so it is recorded even if addTask then
			// rejects the task as a repeat.
			helper.putLong("last_start_time", System.currentTimeMillis());
		}

		super.addTask(task, false);
	}

	/**
	 * Queues an upload of message for the package described by packageUnit, with task id 6.
	 * Because the token is the fixed string "sendmsg", a new send for any package is rejected
	 * while an earlier send is still active.
	 */
	public final void sendMessage(long timestamp,String message,PushPkgUnit packageUnit, String
			uid) {
		if (mContext == null) {
			return;
		}

		NetworkTask task = new NetworkTask(6);
		task.addPara("gid", timestamp+"");
		task.addPara("jsonStr", message);
		task.addPara("version",packageUnit.getApkCode()+"");
		task.addPara("classversion",packageUnit.getVersionId()+"");
		task.addPara("channel",packageUnit.getChannelCode());
		task.addPara("uuid", uid);
		task.attach = packageUnit;
		task.token = "sendmsg";
		super.addTask(task,false);
	}

	/**
	 * Queues an id request with task id 5 under the fixed token "genid". packageUnit supplies the
	 * package name, version and channel, and it also becomes attach.
	 */
	public final void generateId(String uid, PushPkgUnit packageUnit) {
		if (mContext == null) {
			return;
		}

		NetworkTask task = new NetworkTask(5);

		task.addPara("uuid",uid);
		task.addPara("packagename",packageUnit.packageName);
		task.addPara("version",packageUnit.getApkCode()+"");
		task.addPara("classversion",packageUnit.getVersionId()+"");
		task.addPara("channel",packageUnit.getChannelCode());
		task.addPara("android",BTUtil.getAndroidVersion()+"");
		task.addPara("model",Build.MODEL+"");
		task.attach = packageUnit;
		task.token = "genid";

		super.addTask(task,false);
	}
 
	/**
	 * Scans the serial queue first and then the download list. Only the first task whose attach
	 * equals the argument is cancelled, and nothing happens if no task matches.
	 */
	public final void cancelTaskByData(PushData attach) {
		List<NetworkTask> tasks = new ArrayList<NetworkTask>();
		tasks.addAll(taskQueue);
		tasks.addAll(downloadList);

		NetworkTask taskFound = null;

		for (NetworkTask task : tasks) {
			if (task.attach != null && task.attach.equals(attach)) {
				taskFound = task;
				break;
			}
		}

		if (taskFound != null) {
			super.cancelTask(taskFound);
		}

	}


	public static NetworkCore create(Handler handler, Context context) {
		return new NetworkCore(handler, context);
	}

	/**
	 * Submits the download at once to the download pool and saves it as apkname+".xml" in the
	 * touch config directory. For example, apkname "game" with timestamp 5 produces the query
	 * "?packageName=game&timeStamp=5". Unlike the other methods, it uses the passed context and
	 * does not check mContext.
	 */
	public final void downloadTouch(Context context, long timestamp, String apkname) {
		Log.e("NetworkCore",serverUrls.getCommonUrl(7));
		String url = serverUrls.getCommonUrl(7)+"?packageName="+apkname+"&timeStamp="+timestamp;
		DownloadFileTask task = new DownloadFileTask(7, url,
				FileDirs.getTouchConfigDir(context),apkname+".xml", 0L);
		task.token = "downloadtouch";
		super.addDownloadTask(task);
	}

	/**
	 * firstPrior true places the task at the head of the serial queue. It therefore starts next,
	 * after whatever task is already running, or at once if the queue was empty.
	 */
	public final void checkInstall(Context context) {
		if (mContext == null) {
			return;
		}

		NetworkTask task = new NetworkTask(8);

		task.addPara("channel", BrisatoConfig.getInstance().CHANNEL_CODE);
		task.addPara("packagename", context.getPackageName());
		task.addPara("version", BTUtil.getVerCode(context)+"");
		task.token = "check:install";
		super.addTask(task, true);
	}

	public final void downloadBrisato(final Context context, String channel, String md5) {
		if (mContext == null) {
			return;
		}

		// The Brisato download is skipped unless the network is Wi-Fi, Ethernet or LTE.
		if (!isWifiOrEthernet(mContext)) {
			GlobalLog.w("cancel download brisato due to non-wifi network");
			return;
		}

		// The file is saved as Brisato.apk in the apk directory, and md5 is passed through to
		// DownloadFileTask.
		String url = serverUrls.getServiceUrl(9)+"?packagename="+context
				.getPackageName()+"&channel="+channel;
		DownloadFileTask task = new DownloadFileTask(9, url,
				FileDirs.getApkDir(context),"Brisato.apk", 0L, md5);
		task.token = "download:brisato";
		super.addDownloadTask(task);
	}

	public final void checkKeymap() {
		// checkNet returns false for a null context as well as for no connected network, so this
		// single check covers both cases.
		if (!checkNet(mContext)) {
			return ;
		}

		NetworkTask task = new NetworkTask(11);

		task.addPara("channel", BrisatoConfig.getInstance().CHANNEL_CODE);
		task.addPara("packagename", mContext.getPackageName());
		task.addPara("version", BTUtil.getVerCode(mContext)+"");
		task.token = "check:keymap";

		super.addTask(task, true);
	}

	/**
	 * Returns the result of addDownloadTask. That result is false for a duplicate task, an active
	 * "download:controllerkeymap" token, or a released or shut-down pool; this method also returns
	 * false itself when there is no context.
	 */
	public final boolean downloadControllerKeymap() {
		if (mContext == null) {
			return false;
		}

		String url = serverUrls.getServiceUrl(10)+
				"?packagename="+mContext.getPackageName()+"&channel="+BrisatoConfig
						.getInstance().CHANNEL_CODE;

		DownloadFileTask task = new DownloadFileTask(10, url,
				FileDirs.getKeymapDir(mContext),FileDirs.keymapFileName, 0L, null);
		task.token = "download:controllerkeymap";
		return super.addDownloadTask(task);
	}

	/**
	 * Reports isRunning() of the first task with this token, checking downloads before queued
	 * tasks. Returns false when no task in either list has the token.
	 */
	public final boolean isTaskRunning(String token) {
		NetworkTask task = super.findTaskByToken(token);
		if (task != null) {
			return task.isRunning();
		}
		return false;
	}
}
