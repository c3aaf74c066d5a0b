/*
 * Coordinates one app-wide show cycle: fetching a list of show entries from the network,
 * downloading each entry's image and beacon files, and launching InfoActivity to display one
 * image, with a string copy in shared preferences for an entry that could not be shown yet.
 * register creates or rebinds the single instance, and unregister schedules exit on the show
 * handler thread five seconds later. requestShow either replays the stored pending entry or asks
 * the network for new entries, subject to a time throttle. Network and download results come back
 * through the two listener callbacks, which add entries to pendingInfos, retry failures and hand
 * finished images to tryShow. onShowActivityClosed must be called when the display ends, to clear
 * isShowing, open the entry's target and discard its files.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.FileDirs;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.InfoActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShowManager implements DownloadListener, NetworkTaskListener {
	/** 获取推送的最小时间间隔 */
	private static long minMsgIntervalMs = 10 * 60 * 1000;
	/** 获取推送的最小时间间隔(debug用) */
	private static long debugIntervalMs = 30 * 1000;
	/** 最小显示时间间隔(ms) */
	private static final long minShowIntervalMs = 30 * 1000;

	/**
	 * Acts only when the given context's toString matches the tag saved by the latest register, so
	 * an older context cannot tear down a newer registration. The tag is cleared right after
	 * posting, and the delayed task exits only if it is still null five seconds later, so a
	 * register within that window keeps the instance alive.
	 */
	public static synchronized void unregister(Context context) {
		if (instance != null && context != null) {
			String tag = instance.registeredContextTag;
			String value = context.toString();
			if (value != null && value.equals(tag)) {
				GlobalLog.v("UNREGISTER SHOW: " + value);
				if (instance.showHandler != null) {
					// exit only if no context registered again during the delay
					instance.showHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (instance != null
									&& instance.registeredContextTag == null) {
								instance.exit();
							}
						}
					}, 5 * 1000);
					if (instance != null) {
						instance.registeredContextTag = null;
					}
				}
			}
		}
	}

	/**
	 * Creates the singleton on the first call; later calls only rebind it, replacing the
	 * application context, the tag compared by unregister and the controller service each time. A
	 * null service, or a service without a context, returns the current instance unchanged, which
	 * may be null.
	 */
	public static synchronized ShowManager register(
			ControllerService controllerService) {
		if (controllerService == null) {return instance;}
		Context context = controllerService.getContext();
		if (context == null) {return instance;}
		if (instance == null || context == null) {
			instance = new ShowManager(context);
		}
		instance.mContext = context.getApplicationContext();
		instance.registeredContextTag = context.toString();
		instance.controllerService = controllerService;
		GlobalLog.v("REGISTER SHOW: " + context.toString());
		return instance;
	}


	/**
	 * Network work runs on the handler of a dedicated thread, and the two listener registrations
	 * route request, image and beacon results back into this object. Leftover temp files from
	 * earlier runs are removed from the show and beacons directories, along with gif files in the
	 * beacons directory.
	 */
	private ShowManager(Context context) {
		mContext = context.getApplicationContext();
		showThread = new HandlerThread("brisato-show-thread");
		showThread.start();
		showHandler = new Handler(showThread.getLooper());
		network = ShowNetwork.create(showHandler, mContext);
		((NetworkCoreBase) network).addTaskListener(this);
		((NetworkCoreBase) network).addDownloadListener(this);
		prefs = new SharedPrefsHelper(context, "brisato_sdk_show");

		// minMsgIntervalMs is static, so once a debug instance lowers it to 30 seconds the lower
		// value stays for any later instance in the same process.
		if (BrisatoConfig.getInstance().DEBUG) {
			minMsgIntervalMs = debugIntervalMs;
		}

		FileDirs.deleteFilesWithSuffix(FileDirs.getDirPath(mContext, "show"), "temp");

		FileDirs.deleteFilesWithSuffix(FileDirs.getDirPath(mContext, "beacons"), "temp");
		FileDirs.deleteFilesWithSuffix(FileDirs.getDirPath(mContext, "beacons"), "gif");
	}

	private Context mContext;
	private HandlerThread showThread = null;
	private Handler showHandler = null;
	private ShowNetwork network;
	private ControllerService controllerService;
	/**
	 * Holds the toString of the most recently registered context, or null after unregister; the
	 * delayed exit checks it.
	 */
	String registeredContextTag;
	/**
	 * ShowInfo entries whose image or beacons are being fetched or which wait to be shown;
	 * removeInfo takes them out and deletes their files.
	 */
	private List pendingInfos = new ArrayList();
	private boolean isShowing = false;
	private boolean guideShown = false;
	private boolean enabled = true;
	/**
	 * Set when InfoActivity is launched and reset only by exit, so at most one show is launched
	 * per instance; later entries are stored as pending and requestShow returns early.
	 */
	private boolean showStarted = false;
	private SharedPrefsHelper prefs;
	private int msgRetryCount = 0;
	private long lastShowTime = 0;
	/**
	 * Time of the last requestShow; tryShow only displays an image that is ready within 30 seconds
	 * of it.
	 */
	private long lastMsgTime = 0;
	private boolean beaconsDownloaded = false;
	private boolean networkInitialized = false;
	static ShowManager instance;

	public static synchronized ShowManager getInstance() {
		return instance;
	}

	public final void setEnable(boolean b) {
		enabled = b;
	}

	public final void setGuideState(boolean state) {
		GlobalLog.v("update brisato guide state: " + state);
		guideShown = state;
	}

	/**
	 * Task 501 carries the image for a ShowInfo and 502 its beacons, with the entry in
	 * task.attach. Result 103 is handled as success and -2 as failure; any other code is ignored.
	 * The first successful image also calls onFirstImageReady, once until exit resets
	 * networkInitialized.
	 */
	@Override
	public final void onDownloadStateChanged(int taskId, int resultCode,
			DownloadFileTask task) {
		if (taskId == 501) {
			ShowInfo info = (ShowInfo) task.attach;
			if (info == null || mContext == null) {return;}
			if (resultCode == 103) {
				File file = task.mDownloadFile;
				// A success report without an existing file is counted as a failed image download,
				// so it goes through the same retry limit.
				if (file != null && file.exists()) {
					GlobalLog.v("DOWNLOAD SHOW FILE SUCC: "
							+ file.getAbsolutePath());
					info.imageFile = file;
					if (!networkInitialized) {
						networkInitialized = true;
						network.onFirstImageReady();
					}
					tryShow(info);
				} else {
					GlobalLog.v("DOWNLOAD SHOW FILE NOT EXIST");
					handleTaskFailure(info, task);
				}
			} else if (resultCode == -2) {
				GlobalLog.v("DOWNLOAD SHOW FILE FAILED");
				handleTaskFailure(info, task);
			}
		} else if (taskId == 502) {
			ShowInfo info = (ShowInfo) task.attach;
			if (info == null || mContext == null) {return;}
			if (resultCode == 103) {
				GlobalLog.v("DOWNLOAD SHOW BEACONS SUCC");
				beaconsDownloaded = true;
			} else if (resultCode == -2) {
				GlobalLog.v("DOWNLOAD SHOW BEACONS FAILED");
				beaconsDownloaded = false;
				handleTaskFailure(info, task);
			}
		}
	}

	/**
	 * Checks run in a fixed order: a disabled manager, a location other than START_APP, an already
	 * started show or a shown guide each store the entry as pending for the next requestShow.
	 * While an entry is on screen, this call returns without storing anything. An entry without an
	 * image, or with isShown false, is removed along with its files.
	 */
	private void tryShow(ShowInfo info) {
		File file;
		GlobalLog.v("request show start info");
		if (info == null || mContext == null) {return;}
		if (!enabled) {
			Log.v("ShowManager", "show IS UN-ENABLE");
			savePending(info);
			return;
		}
		if (info.location != ShowInfo.AppStartType.START_APP.ordinal()) {
			Log.v("ShowManager", "show POS IS WRONG");
			savePending(info);
			return;
		}
		if (showStarted) {
			Log.v("ShowManager", "show HAS STARTED, PENDING TO NEXT");
			savePending(info);
			return;
		}
		if (isShowing) {
			Log.v("ShowManager", "show IS DISPLAY!");
			return;
		}
		if (guideShown) {
			Log.v("ShowManager", "show Brisato Guide is Shown!");
			savePending(info);
			return;
		}
		file = info.imageFile;
		if (file == null) {
			Log.v("ShowManager", "show no img file");
			removeInfo(info);
			return;
		}
		if (!info.isShown) {
			Log.v("ShowManager", "show save pending");
			savePending(null);
			removeInfo(info);
			return;
		}

		// An image must be ready within 30 seconds of the last requestShow to be shown now; for
		// example, one finishing 45 seconds after the request is stored as pending and can be
		// shown on the next requestShow.
		long curTime = System.currentTimeMillis();
		if (curTime - lastMsgTime >= 30 * 1000) {
			Log.v("ShowManager", "too long to show, add to pending");
			savePending(info);
		} else {
			if (isInfoActivityAvailable()) {
				// Two shows less than 30 seconds apart are not allowed; the later entry is kept as
				// pending.
				if (System.currentTimeMillis() - lastShowTime <= minShowIntervalMs) {
					Log.v("ShowManager", "show too frequent to show");
					savePending(info);
				} else {
					// isShowing and showStarted are set before launching so that any later tryShow
					// call skips or stores its entry; the stored pending entry is cleared because
					// this one is now displayed.
					lastShowTime = System.currentTimeMillis();
					isShowing = true;
					Intent intent = new Intent(mContext, InfoActivity.class);
					intent.putExtra("view", 3);
					intent.putExtra("push_path", info.imageFile.getAbsolutePath());
					intent.putExtra("push_id", 1024);
					intent.putExtra("source", 2);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					showStarted = true;
					mContext.startActivity(intent);
					savePending(null);
				}
			} else {
				// When the InfoActivity class cannot be loaded, the entry is discarded instead of
				// being kept.
				Log.e("ShowManager", "info activity has not been added in manifest!");
				savePending(null);
				removeInfo(info);
			}
		}
	}

	/**
	 * Looks up the pending entry whose image path equals imgPath. When openTarget is set and that
	 * entry's target has at least three characters, the target is opened as a URI with
	 * ACTION_VIEW, and any exception there is only printed. The stored pending entry is then
	 * cleared and the matched entry removed; with no match, removeInfo gets null and does nothing.
	 */
	public final void onShowActivityClosed(boolean openTarget, String imgPath) {
		isShowing = false;
		ShowInfo info = null;
		for (Object pendingInfoObj : pendingInfos) {
			ShowInfo pendingInfo = (ShowInfo) pendingInfoObj;
			File imageFile = pendingInfo.imageFile;
			if (imageFile != null && TextUtils.equals(pendingInfo.imageFile.getAbsolutePath(), imgPath)) {
				info = pendingInfo;
				break;
			}
		}
		if (openTarget && info != null) {
			try {
				if (info.target != null && info.target.length() >= 3) {
					Uri uri = Uri.parse(info.target);
					Intent intent = new Intent(
							Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("package",
							mContext.getPackageName());
					mContext.startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		savePending(null);
		removeInfo(info);
	}

	/**
	 * Iterates over a copy of pendingInfos and reports whether any entry already has this image
	 * URL; the response handler uses it to skip duplicates.
	 */
	private boolean containsImageUrl(String imgUrl) {
		List list = new ArrayList();
		list.addAll(pendingInfos);
		boolean sameUrlExist = false;
		for (Object element : list) {
			ShowInfo showInfo = (ShowInfo) element;
			if (TextUtils.equals(showInfo.imageUrl, imgUrl)) {
				sameUrlExist = true;
				break;
			}
		}
		return sameUrlExist;
	}

	/**
	 * Task 500 is the show-info request; for task 503 the result is only logged.
	 */
	@Override
	public final void onNetworkTaskStateChanged(int taskId, String taskToken,
			int resultCode, NetworkTask task) {
		if (taskId == 500) {
			if (resultCode == 0) {
				GlobalLog.v("SHOW MSG GET: " + task.getResult());
				Log.v("ShowManager", "show get msg succ");
				try {
					JSONObject jsonObj = new JSONObject(task.getResult());
					int resCode = jsonObj.optInt("resCode");
					Log.v("ShowManager", "show get msg succ recode: " + resCode + " task: " + task);
					GlobalLog.v("SHOW RES CODE: " + resCode);
					// Entries are read only when resCode is non-zero. Any missing key or wrong
					// type throws JSONException, which is caught outside the loop, so the
					// remaining entries in extraAd are abandoned as well.
					if (resCode != 0) {
						JSONArray extraArr = jsonObj.getJSONArray("extraAd");
						if (extraArr != null) {
							for (int i = 0; i < extraArr.length(); i++) {
								JSONObject extraObj = extraArr.getJSONObject(i);
								if (extraObj != null) {
									String adimage = extraObj.getString("adimage");
									if (adimage != null) {
										if (containsImageUrl(adimage)) {
											Log.v("ShowManager", "repeat show info cancel");
											continue;
										}
									}
									JSONArray beacons = extraObj.getJSONArray("beacons");
									List arrayList = new ArrayList();
									for (int j = 0; j < beacons.length(); j++) {
										String str = beacons.getString(j);
										if (str != null) {
											arrayList.add(str);
										}
									}
									String clicktarget = extraObj.getString("clicktarget");
									boolean isShow = extraObj.getInt("isShow") != 0;
									int location = extraObj.getInt("location");
									String name = extraObj.getString("name");
									int type = extraObj.getInt("type");

									// A ShowInfo is built only when the request carried its
									// ShowRequestInfo. Only entries whose image URL is neither
									// null nor the text null are added to pendingInfos, and their
									// beacon downloads start alongside the image download.
									if (task.attach != null && task.attach instanceof ShowRequestInfo) {
										ShowInfo info = new ShowInfo((ShowRequestInfo) task.attach);
										info.imageUrl = adimage;
										info.beaconsList = arrayList;
										info.target = clicktarget;
										info.isShown = isShow;
										info.location = location;
										info.source = name;
										info.type = type;

										if (info.imageUrl != null && !TextUtils.equals(info.imageUrl, "null")) {
											if (info.beaconsList != null && info.beaconsList.size() > 0) {
												if (network != null) {
													network.downloadBeacons(info);
												}
											}
											GlobalLog.v("GET AD INFO: " + info);
											Log.v("ShowManager", "show start get img");
											pendingInfos.add(info);
											startDownload(info);
										}
									}
								}
							}
						} else {
							Log.v("ShowManager", "show get msg extra is null");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.v("ShowManager", "show get msg info failed");
				}
			} else if (resultCode == -1) {
				GlobalLog.e("SHOW MSG GET FAILED: " + task.getResCode() + ":" + task.getResult());
				// requestShow resets this counter, so one retry happens per request: the first
				// failure raises it to 1 and retries, and the second raises it to 2 and stops.
				msgRetryCount++;
				if (msgRetryCount < 2 && network != null && mContext != null && NetworkCore.checkNet(mContext)) {
					GlobalLog.v("RETRY CHECK SHOW");
					network.requestShowInfo();
				}
			}
		} else if (taskId == 503) {
			if (resultCode == 0) {
				Log.v("ShowManager", "show notify succ");
			} else if (resultCode == -1) {
				Log.v("ShowManager", "show notify failed");
			}
		}
	}

	/**
	 * Image and beacon failures have separate counters on the entry, and each allows one retry. At
	 * the second failure (count 2) the entry is removed and last_show_time is reset to 0, which
	 * lets the next requestShow pass the interval check at once.
	 */
	private void handleTaskFailure(ShowInfo info, NetworkTask task) {
		if (info != null && mContext != null && task != null) {
			if (task.taskId == 501) {
				info.loadCount++;
				Log.v("ShowManager", "show on img failed");
				GlobalLog.v("show on img failed: " + task.getResCode() + " : " + task.webContent);
				if (info.loadCount < 2) {
					Log.v("ShowManager", "show retry img");
					startDownload(info);
				} else {
					removeInfo(info);
					saveLastShowTime(0);
				}
			} else if (task.taskId == 502) {
				info.retryCount++;
				Log.v("ShowManager", "show on beacons failed");
				GlobalLog.v("show on beacons failed: " + task.getResCode() + " : " + task.webContent);
				if (info.retryCount < 2) {
					Log.v("ShowManager", "show retry beacons");
					network.downloadBeacons(info);
				} else {
					removeInfo(info);
					saveLastShowTime(0);
				}
			}
		}
	}

	/**
	 * Old temp files for this entry are removed before the new download starts. Returns the
	 * network's result, or false when there is no entry or context.
	 */
	private boolean startDownload(ShowInfo info) {
		if (info == null || mContext == null) {return false;}
		deleteTempFiles(info);
		return network.downloadImage(info);
	}

	/**
	 * Matches temp files by a prefix built from the entry's location, type and the URL's
	 * extension. For location 0, type 1 and a URL ending in .png, files starting with
	 * show_img_0_1.png and ending in .temp are deleted. A URL without a dot deletes nothing.
	 */
	private void deleteTempFiles(final ShowInfo info) {
		if (info != null && mContext != null && info.imageUrl != null) {
			File showDir = new File(FileDirs.getDirPath(mContext, "show"));
			int index = info.imageUrl.lastIndexOf(".");
			if (index >= 0) {
				final String extension = info.imageUrl.substring(index);
				if (showDir.exists()) {
					File[] files = showDir.listFiles(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String filename) {
							String sfx = (new StringBuilder("show_img_")).append(info.location).append("_").append(info.type).append(extension).toString();
							return filename.endsWith(".temp") && filename.startsWith(sfx);
						}
					});
					if (files != null && files.length > 0) {
						for (File cacheFile : files) {
							cacheFile.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * Resets the show state and drops the singleton, so the next register builds a fresh instance.
	 * The network is released only when it has no running task; otherwise this discarded instance
	 * keeps its reference. Quitting the handler thread stops any further posted work.
	 */
	public final void exit() {
		mContext = null;
		isShowing = false;
		showStarted = false;

		networkInitialized = false;

		if (network != null) {
			if (!network.hasRunningTask()) {
				network.release();
				network = null;
				Log.v("ShowManager", "show network exit");
			} else {
				Log.v("ShowManager", "show network wait task");
			}
		}

		if (showThread != null) {
			showThread.quit();
			showThread = null;
		}
		if (showHandler != null) {
			showHandler = null;
		}
		if (controllerService != null) {
			controllerService = null;
		}
		if (prefs != null) {
			prefs.putBoolean("is_lanucher", false);
		}
		GlobalLog.v("SHOW EXIT");
		instance = null;

		pendingInfos.clear();
	}

	private void saveLastShowTime(long time) {
		if (prefs != null) {
			prefs.putLong("last_show_time", time);
		}
	}

	/**
	 * Stores the entry as one string of imageUrl, image path, target, location, source and type,
	 * each followed by #, but only when its image file still exists. A null entry or a missing
	 * file clears the stored value instead.
	 */
	private void savePending(ShowInfo info) {
		File imageFile;
		if (info != null) {
			imageFile = info.imageFile;
		} else {
			imageFile = null;
		}
		if (info != null && imageFile != null && imageFile.exists() && prefs != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(info.imageUrl != null ? info.imageUrl : "").append("#")
					.append(info.imageFile != null ? info.imageFile.getAbsolutePath() : "").append("#")
					.append(info.target).append("#")
					.append(info.location).append("#")
					.append(info.source).append("#")
					.append(info.type).
					append("#");
			prefs.putString("pending_info", sb.toString());
			return;
		}
		if (prefs != null) {
			prefs.putString("pending_info", null);
		}
	}

	/**
	 * Deletes the entry's temp files, its image and each pending beacon file, whose path is the
	 * beacons directory path joined directly with the stored name. Then it drops the entry from
	 * pendingInfos.
	 */
	private void removeInfo(ShowInfo info) {
		if (info != null) {
			deleteTempFiles(info);
			File imageFile = info.imageFile;
			if (imageFile != null && imageFile.exists()) {
				imageFile.delete();
			}
			List beaconsList = info.pendingBeacons;
			if (beaconsList != null && beaconsList.size() > 0) {
				List beaconsLst = beaconsList;
				Iterator iterator = beaconsLst.iterator();
				while (iterator.hasNext()) {
					String imagePath = (String) iterator.next();

					File file = new File((new StringBuilder())
							.append(FileDirs.getDirPath(mContext, "beacons"))
							.append(imagePath).toString());
					if (file.exists()) {
						file.delete();
					}
				}
			}
			pendingInfos.remove(info);
		}
	}

	/**
	 * Reports whether the InfoActivity class can be loaded by name; a ClassNotFoundException means
	 * it cannot.
	 */
	private static boolean isInfoActivityAvailable() {
		boolean available = false;
		try {
			Class.forName("com.brisato.lib.controller.InfoActivity");
			available = true;
		} catch (ClassNotFoundException e) {
			available = false;
		}
		return available;
	}

	/**
	 * Starts a show round. A stored pending entry whose image file still exists is replayed
	 * through tryShow; otherwise new entries are requested from the network, at most once per
	 * minMsgIntervalMs measured from last_show_time. With the 10-minute default, a call 4 minutes
	 * after the last fetch only logs and returns.
	 */
	public final void requestShow() {
		msgRetryCount = 0;
		if (!isInfoActivityAvailable()) {
			return;
		}
		if (showStarted) {
			Log.v("ShowManager", "show already started, pending to next");
			return;
		}
		// Marks the start of the 30-second window in which tryShow will display a downloaded
		// image.
		lastMsgTime = System.currentTimeMillis();
		String fillPendingInfo;
		if (prefs != null) {
			fillPendingInfo = prefs.getString("pending_info");
		} else {
			fillPendingInfo = null;
		}

		boolean hasPendingShow = false;
		if (fillPendingInfo != null) {
			ShowInfo showInfo = new ShowInfo(fillPendingInfo);
			if (showInfo.imageFile.exists() && showInfo.imageUrl != null) {
				tryShow(showInfo);
				hasPendingShow = true;
			} else {
				savePending(null);
			}
		}
		if (hasPendingShow) {
			Log.v("ShowManager", "show use pending data");
		} else {
			long lastShowTime = prefs.getLong("last_show_time");
			long currentTime = System.currentTimeMillis();
			boolean minIntervalReached = currentTime - lastShowTime >= minMsgIntervalMs;
			if (!minIntervalReached) {
				Log.v("ShowManager", (new StringBuilder("show too frequent in brisato: ")).append(minMsgIntervalMs).toString());
			} else if (network != null && mContext != null && NetworkCore.checkNet(mContext)) {
				Log.v("ShowManager", "show get msg");
				// last_show_time is saved only when the request was queued, so a refused request
				// does not delay the next attempt.
				if (network.requestShowInfo()) {
					saveLastShowTime(System.currentTimeMillis());
				} else {
					Log.v("ShowManager", "show get msg failed2");
				}
			} else {
				Log.v("ShowManager", "show get msg failed due to network");
			}
		}
	}
}
