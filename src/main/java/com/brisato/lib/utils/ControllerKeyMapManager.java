/*
 * Keeps one shared list of controller device descriptions, loaded from a key map file in the app's
 * files root. loadKeyMap may first ask the server whether a newer map exists, then parses the
 * local file on a KeyMapLoadThread, handing this manager to ControllerKeyMapParser. When no usable
 * file exists, the thread requests a download through NetworkCore. The manager is registered as
 * both download and task listener, so a finished check can start a download, and a finished
 * download is moved into place and parsed again with forceLoad. Completion is reported to the
 * update listener on the Handler; exit drops the context, listeners, list and shared instance.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.brisato.lib.ControllerDeviceInfo;
import com.brisato.lib.controller.ControllerKeyMapParser;
import com.brisato.lib.controller.FileDirs;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ControllerKeyMapManager implements DownloadListener, NetworkTaskListener {
    /**
     * Built by the first getInstance call and cleared by exit, so a later getInstance builds a
     * fresh manager.
     */
    private static ControllerKeyMapManager instance = null;

    /**
     * onControllerKeyMapLoadComplete is posted on the Handler by the load thread, or called
     * directly by loadKeyMap when the list is already filled.
     */
    public interface OnControllerKeyMapUpdateListener {
        public void onControllerKeyMapLoadComplete();

        public void onControllerKeyMapUpdate();
    }

    private Context mContext;

    private Handler mHandler;
    /**
     * Guarded by locking on the list itself in setDeviceList and findDeviceByName; setDeviceList
     * only replaces its contents with a non-empty list.
     */
    private List<ControllerDeviceInfo> deviceList = new ArrayList<ControllerDeviceInfo>();
    /**
     * Set true on download state 101 and false on 103, -2 or -3. Both request paths treat it as
     * stale once lastRequestTime is old enough, so a lost callback cannot block every later
     * download.
     */
    private boolean isDownloading = false;
    private SharedPrefsHelper settings;
    private OnControllerKeyMapUpdateListener updateListener;

    private NetworkCore taskManager;

    private int version;

    /**
     * time and version are stored by their setters and only logged here.
     */
    private long time;
    /**
     * Wall-clock milliseconds of the last downloadControllerKeymap request, used for the staleness
     * checks on isDownloading.
     */
    private long lastRequestTime = 0;


    private KeyMapLoadThread loadThread = null;

    /*
     * loading keymap file in other thread, looking for key mode
     */
    final class KeyMapLoadThread extends Thread {
        /**
         * loadKeyMap clears this on the old thread when it starts a new one, so a superseded
         * thread skips the completion callback and does not null out its successor in loadThread.
         */
        public boolean isRun = false;

        @Override
        public void run() {
            if (mContext == null)
                return;
            isRun = true;
            try {
                FileInputStream keymapStream = null;
                String root = FileDirs.getFilesRoot(mContext);
                if (root != null) {
                    File keyMapFile = new File(root + FileDirs.KEY_MAP_FILE_NAME);
                    if (keyMapFile.exists()) {
                        // A file over 10000 bytes is read; a smaller file or a directory is
                        // deleted so that the download branch below runs.
                        if (!keyMapFile.isDirectory() && keyMapFile.length() > 10000) {
                            DownloadFileTask.chmod777(keyMapFile.getParentFile());
                            DownloadFileTask.chmod777(keyMapFile);
                            keymapStream = new FileInputStream(keyMapFile);
                        } else {
                            keyMapFile.delete();
                        }
                    }
                }
                // With no readable file, the listeners are registered again and a download is
                // requested, and the thread returns without a completion callback; the finished
                // download calls loadKeyMap(true) instead.
                if (keymapStream == null) {
                    if (taskManager != null) {
                        taskManager.addDownloadListener(ControllerKeyMapManager.this);
                        taskManager.addTaskListener(ControllerKeyMapManager.this);
                        // 10 * 60 * 1000 = 600000 ms: a download marked in progress for more than
                        // ten minutes is treated as lost and requested again.
                        if (System.currentTimeMillis() - lastRequestTime > 10 * 60 * 1000) {
                            isDownloading = false;
                        }
                        if (!isDownloading) {
                            lastRequestTime = System.currentTimeMillis();
                            taskManager.downloadControllerKeymap();
                        }
                    }
                    return;
                }
                ControllerKeyMapParser.parseXMLtoControllerKeyMap(keymapStream, ControllerKeyMapManager.this);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (deviceList != null) {
                GlobalLog.d("LOAD CONTROLLER MAP COMPLETE:  devicelist: " + deviceList.size() + " time: " + time + " ver: " + version);
                List<ControllerDeviceInfo> dlist = new ArrayList<ControllerDeviceInfo>();
                dlist.addAll(deviceList);
            } else
                GlobalLog.d("LOAD CONTROLLER MAP FAILED");
            // Only the newest thread reaches this block, because loadKeyMap clears isRun on any
            // thread it replaces.
            if (isRun) {
                isRun = false;
                if (mHandler != null)
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (updateListener != null)
                                updateListener.onControllerKeyMapLoadComplete();
                        }
                    });

                loadThread = null;
            }
        }
    }

    private ControllerKeyMapManager(Context context, Handler handler) {
        init(context, handler);
    }

    /**
     * Every call, not just the first, runs init again, which rebinds the context and Handler and
     * creates a new NetworkCore.
     */
    public static synchronized ControllerKeyMapManager getInstance(Context context, Handler handler) {
        if (instance == null)
            instance = new ControllerKeyMapManager(context, handler);
        instance.init(context, handler);
        return instance;
    }


    /**
     * A null context leaves the previous context, Handler, task manager and settings as they were.
     */
    private void init(Context context, Handler handler) {
        if (context != null) {
            mContext = context;
            mHandler = handler;
            taskManager = NetworkCore.create(mHandler, mContext);
            taskManager.addDownloadListener(this);
            taskManager.addTaskListener(this);
            settings = new SharedPrefsHelper(mContext, "brisato_sdk");
        }
    }

    /*
     * check device has a key map file, If map file is old version, it also
     * called has map file.
     */
    public static boolean isKeyMapFileExist(Context context) {
        String root = FileDirs.getFilesRoot(context);
        File keyMapFile = new File(root + FileDirs.KEY_MAP_FILE_NAME);
        return keyMapFile.exists();
    }

    /*
     * if due, ask the server for a newer key map, then load the local key map
     * file in a background thread unless the device list is already loaded.
     */
    public final void loadKeyMap(boolean forceLoad) {
        // Without forceLoad, a running load is left alone, an update check may be sent, and a
        // filled list is reported as complete with no reload.
        if (!forceLoad) {
            if (loadThread != null && loadThread.isRun && loadThread.isAlive()) {
                GlobalLog.d("LOADING CONTROLLER EXIST");
                return;
            }
            long lastTime = settings.getLong("check_keymap_time");
            // A check is due when no key map file exists, or when the last recorded check is more
            // than 1000 * 60 * 30 = 1800000 ms old, and the network is up.
            if ((!isKeyMapFileExist(mContext)
                    || (settings != null && System.currentTimeMillis() - lastTime > 1000 * 60 * 30))
                    && mContext != null && NetworkCore.checkNet(mContext)) {
                taskManager = NetworkCore.create(mHandler, mContext);
                // skip the net check if the last one was less than 3 minutes ago
                boolean checkedRecently = false;
                if (settings != null) {
                    // Since a check older than 30 minutes is never inside 3 minutes, this window
                    // only holds back a check when the file is missing and the last check was
                    // under 180000 ms ago.
                    long lastTimeDay = settings.getLong("check_keymap_time");
                    checkedRecently = System.currentTimeMillis() - lastTimeDay < 1000 * 60 * 3;
                }
                if (!checkedRecently) {
                    GlobalLog.d("check key map from net");
                    if (taskManager != null) {
                        taskManager.addDownloadListener(this);
                        taskManager.addTaskListener(this);
                        taskManager.checkKeymap();
                    }
                }
            }
            if (deviceList != null && deviceList.size() > 0 && !forceLoad) {
                GlobalLog.d("DEVICE LIST IS NOT EMPTY, NO NEED LOADING AGAIN");
                if (updateListener != null)
                    updateListener.onControllerKeyMapLoadComplete();
                return;
            }
        }
        // On a forced or empty-list load, any earlier thread is marked superseded before a new one
        // starts.
        if (loadThread != null) {
            loadThread.isRun = false;
        }
        loadThread = new KeyMapLoadThread();
        loadThread.start();
    }

    @Override
    public void onDownloadStateChanged(int what, int state, DownloadFileTask task) {
        if (task != null && mContext != null) {
            // key map file download task
            if (what == 10) {
                // 103 is the state DownloadFileTask.run sends once the file sits at filePath. Here
                // it is moved to the key map location, and loadKeyMap(true) skips the filled-list
                // shortcut so the new file is parsed.
                if (state == 103) {
                    isDownloading = false;
                    File file = new File(task.filePath);
                    if (file.exists()) {

                        String root = FileDirs.getFilesRoot(mContext);
                        File keyMapFile = new File(root + FileDirs.KEY_MAP_FILE_NAME);

                        DownloadFileTask.chmod777(keyMapFile.getParentFile());
                        DownloadFileTask.chmod777(keyMapFile);
                        boolean succ = file.renameTo(keyMapFile);
                        if (succ)
                            loadKeyMap(true);
                    }
                } else if (state == -2 || state == -3) {
                    isDownloading = false;
                    GlobalLog.e("DOWNLOAD CONTROLLER KEYMAP FILE FAILED");
                } else if (state == 101) {
                    isDownloading = true;
                }
            }
        }

    }

    public final void setUpdateListener(OnControllerKeyMapUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    /**
     * Listeners are removed before taskManager is dropped, and instance is cleared so the next
     * getInstance builds a new manager.
     */
    public final void exit() {
        mContext = null;
        taskManager.removeDownloadListener(this);
        taskManager.removeTaskListener(this);
        taskManager = null;
        deviceList.clear();
        instance = null;
    }

    public final void setDeviceList(List<ControllerDeviceInfo> deviceList) {
        synchronized (this.deviceList) {
            // A null or empty list is ignored, so an empty parse result keeps the device list from
            // the last load.
            if (deviceList != null && deviceList.size() > 0) {
                this.deviceList.clear();
                this.deviceList.addAll(deviceList);
            }
        }

    }

    @Override
    public void onNetworkTaskStateChanged(int what, String token, int state, NetworkTask result) {
        // key map update check task
        if (what == 11) {
            // Success and failure (-1) both record the check time, and loadKeyMap measures its
            // 30-minute and 3-minute windows from that value.
            if (state == 0) {
                if (result != null && result.getResult() != null && mContext != null) {
                    if (settings != null)
                        settings.putLong("check_keymap_time", System.currentTimeMillis());
                    final String json = result.getResult();
                    if (json != null && mHandler != null)
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                JSONObject jsonobj = new JSONObject();
                                long updateTime = -1;
                                try {
                                    jsonobj = new JSONObject(json);
                                    if (!jsonobj.isNull("controllerKeyMapTime"))
                                        updateTime = jsonobj.getLong("controllerKeyMapTime");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // With no local file the file time stays 0, so any positive server
                                // time starts a download.
                                long keymaptime = 0;
                                try {
                                    // Read old key map file, get update time
                                    String root = FileDirs.getFilesRoot(mContext);
                                    if (root != null) {
                                        File file = new File(root + FileDirs.KEY_MAP_FILE_NAME);

                                        if (file.exists()) {
                                            FileInputStream keymapStream;
                                            keymapStream = new FileInputStream(file);
                                            keymaptime = ControllerKeyMapParser.getControllerKeyMapTime(keymapStream);

                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // For example, a server time of 20 against a file time of 15
                                // starts a download, while 15 against 15 only logs.
                                if (updateTime > keymaptime && taskManager != null) {
                                    GlobalLog.d("DOWNLOAD CONTRONLLER KEYMAP FILE: File time: " + keymaptime + " Server time: " + updateTime);
                                    // Here a pending download counts as stale after 60 * 1000 =
                                    // 60000 ms, shorter than the ten minutes the load thread
                                    // allows.
                                    if (System.currentTimeMillis() - lastRequestTime > 60 * 1000) {
                                        isDownloading = false;
                                    }
                                    if (!isDownloading) {
                                        lastRequestTime = System.currentTimeMillis();
                                        if (!taskManager.downloadControllerKeymap())
                                            isDownloading = false;
                                    }
                                } else {
                                    GlobalLog.d("NO UPDATE CONTROLLER KEYMAP TIME: " + updateTime);
                                }

                            }
                        });
                }
            } else if (state == -1 && settings != null) {
                settings.putLong("check_keymap_time", System.currentTimeMillis());
            }
        }

    }

    /**
     * The list is copied under its lock and scanned without it. Only entries with a name and
     * driver type 4 are matched, both names are trimmed, the first match wins, and null means none
     * matched. deviceName must be non-null.
     */
    public final synchronized ControllerDeviceInfo findDeviceByName(String deviceName) {
        List<ControllerDeviceInfo> deviceList = new ArrayList<ControllerDeviceInfo>();
        synchronized (this.deviceList) {
            deviceList.addAll(this.deviceList);
        }
        ControllerDeviceInfo best = null;
        for (ControllerDeviceInfo cur : deviceList) {
            if (cur.getDeviceName() == null || cur.getDriverType() != 4)
                continue;
            if (TextUtils.equals(cur.getDeviceName().trim(), deviceName.trim())) {
                best = cur;
                break;
            }
        }
        return best;
    }

    public final void setVersion(int version) {
        this.version = version;

    }
}
