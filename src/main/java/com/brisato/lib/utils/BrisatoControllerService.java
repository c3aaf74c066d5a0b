/*
 * Runs inside the host app as a bound service. Clients query it synchronously through
 * requestBundle and requestBundles, and they send one-way commands that arrive in onCommand.
 * onCreate loads the push data and key map and wires this service up as listener of the network
 * core. Check replies (task 0) may trigger requestMessage, and message replies (task 1) are stored
 * in pdm and have their big images queued. Apk download progress is passed back to clients as
 * command 2. answer, answerArray and onCommand are synchronized on the service, so none of them
 * runs at the same time as another.
 */
package com.brisato.lib.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.brisato.lib.ControllerDeviceInfo;
import com.brisato.lib.controller.GlobalLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app service that ControllerServiceClient binds (action com.brisato.controller.service).
 * It owns the push data, the statistics and the key map, answers the client's queries and runs
 * its one-way commands.
 */
public final class BrisatoControllerService extends CmdService implements NetworkTaskListener,
        DownloadListener, ControllerKeyMapManager.OnControllerKeyMapUpdateListener {
    private PushDataInfoManager pdm;
    private NetworkCore core;
    private MsgStatistic stat;
    private ControllerKeyMapManager keyMap;
    private SharedPrefsHelper shown;
    /**
     * Set once the key map has finished loading; it is read by registerListener on the binder's
     * thread.
     */
    private boolean keyMapLoaded;

    private final CmdServiceBinder serviceBinder = new CmdServiceBinder(this) {
        @Override
        public Bundle requestBundle(int target, Bundle args) {
            return answer(target, args);
        }

        @Override
        public Bundle[] requestBundles(int target, Bundle args) {
            return answerArray(target, args);
        }

        @Override
        public void registerListener(CmdServiceListener listener) throws RemoteException {
            super.registerListener(listener);
            // a client that binds after the key map loaded is told now (command 21)
            if (keyMapLoaded)
                listener.onResult(new CmdMessage(21).data);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        pdm = new PushDataInfoManager(this);
        pdm.loadPushData();
        core = NetworkCore.create(mHandler, this);
        core.addTaskListener(this);
        core.addDownloadListener(this);
        stat = MsgStatistic.getInstance(this, mHandler, pdm);
        keyMap = ControllerKeyMapManager.getInstance(this, mHandler);
        keyMap.setUpdateListener(this);
        // Completion is reported through onControllerKeyMapLoadComplete, since this service was
        // set as the update listener just above.
        keyMap.loadKeyMap(false);
        // Stores, per push id, when command 9 marked its big image as shown; answerArray's command
        // 8 filters on this.
        shown = new SharedPrefsHelper(this, "push_shown");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra gives 0, which leaves the icon unchanged.
        int icon = intent == null ? 0 : intent.getIntExtra("iconResId", 0);
        if (icon > 0)
            pdm.setResId(icon, null);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public void onDestroy() {
        core.release();
        stat.exit();
        keyMap.exit();
        super.onDestroy();
    }

    synchronized Bundle answer(int cmd, Bundle args) {
        // Missing args give a null pkg and an id of -1. Command 19 reads args without this guard,
        // so it requires a non-null Bundle.
        String pkg = args == null ? null : args.getString("pkg");
        int id = args == null ? -1 : args.getInt("id", -1);
        PushData d;
        Bundle res = new Bundle();
        // Command 0 returns pkg's update message, 6 one push data, 16 removes that data and
        // answers res 1 or 0, 17 its push status, 18 the device id as gid, 19 controller info by
        // device name, and 20 the install message. Unknown commands and failed lookups return
        // null.
        switch (cmd) {
            case 0:
                d = pdm.getUpdateMsg(pkg);
                return d == null ? null : d.getBundle();
            case 6:
                d = pdm.getPushData(id, pkg);
                return d == null ? null : d.getBundle();
            case 16:
                d = pdm.getPushData(id, pkg);
                // Removal happens only when the lookup with pkg found the data, and the file flag
                // is passed as false; command 7 instead takes that flag from the sender.
                if (d != null)
                    pdm.removePushData(id, false);
                res.putInt("res", d != null ? 1 : 0);
                return res;
            case 17:
                d = pdm.getPushData(id, pkg);
                // A failed lookup answers 0, so 0 can mean either that no data exists or that its
                // status is 0.
                res.putInt("res", d == null ? 0 : pdm.getPushStatus(d, pkg));
                return res;
            case 18:
                res.putString("gid", stat.getDeviceId());
                return res;
            case 19:
                ControllerDeviceInfo info = keyMap.findDeviceByName(args.getString("deviceName"));
                return info == null ? null : info.getBundle();
            case 20:
                d = pdm.getInstallMsg();
                return d == null ? null : d.getBundle();
            default:
                return null;
        }
    }

    synchronized Bundle[] answerArray(int cmd, Bundle args) {
        String pkg = args == null ? null : args.getString("pkg");
        // Command 14 wraps pkg's unit in a one-element array; any command other than 8 and 14
        // returns null.
        if (cmd == 8) {
            // big images not yet shown (command 9 marks them)
            List<Bundle> list = new ArrayList<Bundle>();
            for (PushData d : pdm.getBigImgList(pkg)) {
                // Ids marked by command 9 hold a positive time and are left out.
                if (shown.getLong("shown_" + d.id) <= 0)
                    list.add(d.getBundle());
            }
            return list.toArray(new Bundle[0]);
        } else if (cmd == 14) {
            return new Bundle[]{pdm.getPkgUnit(pkg).getBundle()};
        }
        return null;
    }

    @Override
    protected synchronized void onCommand(CmdMessage msg) {
        // pkg may be null. Command 3 prefers the data's own package and command 12 falls back to
        // the host app; the other commands pass it on unchanged.
        String pkg = msg.getString("pkg");
        switch (msg.getCmd()) {
            case 3: {
                // The data is looked up by its long id alone, without pkg.
                PushData d = pdm.getPushData(msg.getLong("dataid"));
                if (d == null)
                    return;
                // The apk is saved as <id>.apk in the files dir of the data's own package when it
                // has one. Task id 3 is the one onDownloadStateChanged relays.
                PushPkgUnit u = pdm.getPkgUnit(d.belongPkg != null ? d.belongPkg : pkg);
                MultiDownloadFileTask task = new MultiDownloadFileTask(3, d.url, u.filesDir, d.id + ".apk", 0, msg.getString("md5"));
                // The token push_apk:<id> and the attached data tie later progress back to this
                // push data.
                task.token = d.getDownloadFileToken();
                task.attach = d;
                core.addDownloadTask(task);
                break;
            }
            case 4:
                core.cancelTaskByData(pdm.getPushData(msg.getLong("dataid")));
                break;
            case 5: {
                String key = msg.getString("key");
                String value = msg.getString("value");
                // Values for class and icon must parse as integers; a non-number throws
                // NumberFormatException out of onCommand.
                if ("class".equals(key))
                    pdm.setVersionId(Integer.parseInt(value), null);
                else if ("channel".equals(key))
                    pdm.setChannelCode(value, null);
                else if ("icon".equals(key))
                    pdm.setResId(Integer.parseInt(value), null);
                break;
            }
            case 7:
                pdm.removePushData(msg.getInt("dataid"), msg.data.getBoolean("isIncludeFile"));
                break;
            case 9: {
                Bundle b = msg.getDataBundle();
                if (b != null)
                    shown.putLong("shown_" + new PushData(b).id, System.currentTimeMillis());
                break;
            }
            case 10: {
                List<SyncComponentInfo> list = new ArrayList<SyncComponentInfo>();
                // A missing list still syncs, with an empty list.
                ArrayList<Bundle> bundles = msg.data.getParcelableArrayList("list");
                if (bundles != null)
                    for (Bundle b : bundles)
                        list.add(new SyncComponentInfo(b));
                pdm.syncPkgUnits(list);
                break;
            }
            case 11:
                pdm.removePkgUnit(pkg);
                break;
            case 12: {
                // A missing pkg means the host app itself.
                if (pkg == null)
                    pkg = getPackageName();
                // After the unit is added, its state goes to statistics, the statistics are sent,
                // and a message check is started for that package.
                pdm.addPkgUnit(pkg, msg.getString("gid"));
                PushPkgUnit u = pdm.getPkgUnit(pkg);
                stat.onPkgUnitChanged(u);
                stat.sendStatistics();
                core.checkMessage(stat.getDeviceId(), u.isFirstData(), pkg, null, u.getVersionId(),
                        u.getChannelCode(), u.getApkCode(), false, BrisatoConfig.getInstance().BRISATO_CODE);
                break;
            }
            case 13:
                stat.recordOperation(msg.getLong("pid"), msg.getInt("op"));
                break;
            case 15:
                pdm.clearPushDataByPackageName(pkg);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNetworkTaskStateChanged(int taskId, String token, int state, NetworkTask task) {
        // Only state 0 tasks with a package name attached are handled; all others are ignored.
        if (state != 0 || !(task.attach instanceof String))
            return;
        String pkg = (String) task.attach;
        PushPkgUnit u = pdm.getPkgUnit(pkg);
        try {
            JSONObject json = new JSONObject(task.getResult());
            // Task 0 records the check time and saves the first data when the request's
            // dayfirstreq parameter was "1". It then requests messages if hasmsg is above 0.
            if (taskId == 0) {
                u.saveCheckServerTime(System.currentTimeMillis());
                if ("1".equals(task.getPara("dayfirstreq")))
                    u.saveFirstData();
                if (json.optInt("hasmsg") > 0)
                    core.requestMessage(stat.getDeviceId(), u.getServerTime(), null, u.getVersionId(),
                            u.getChannelCode(), pkg, u.getApkCode(), BrisatoConfig.getInstance().BRISATO_CODE);
            } else if (taskId == 1) {
                // Task 1 stores the server timestamp (0 when absent), which the next
                // requestMessage passes on, and then stores each message under pkg.
                u.saveServerTime(json.optLong("timestamp"));
                JSONArray msgs = json.optJSONArray("msgs");
                for (int i = 0; msgs != null && i < msgs.length(); i++) {
                    PushData d = toPushData(msgs.getJSONObject(i));
                    d.belongPkg = pkg;
                    pdm.updatePushData(d, pkg);
                    // A positive bigimgId queues the image as <bigimgId>.png in the unit's
                    // big-image dir, checked against md5ImgBig; this is where PushData.getBigImg
                    // looks for it.
                    if (d.bigimgId > 0)
                        core.addDownloadTask(new DownloadFileTask(4, new ServerUrls().getServiceUrl(4) + "?id=" + d.bigimgId,
                                u.bigImgDir, d.bigimgId + ".png", 0L, d.md5ImgBig));
                }
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON, or a msgs entry that is not an object, stops the
            // rest of the reply; messages stored before that point stay stored.
            GlobalLog.e("BAD PUSH ANSWER: " + task.getResult());
        }
    }

    /**
     * Missing id and type stay -1, missing numbers become 0 and missing strings null; belongPkg
     * and filepath are left for the caller to set.
     */
    private static PushData toPushData(JSONObject j) {
        PushData d = new PushData();
        d.id = j.optLong("id", -1);
        d.type = j.optInt("type", -1);
        d.imgId = j.optInt("imgId");
        d.bigimgId = j.optInt("bigimgId");
        d.version = j.optInt("version");
        d.title = j.optString("title", null);
        d.content = j.optString("content", null);
        d.fullContent = j.optString("fullContent", null);
        d.url = j.optString("url", null);
        d.packageName = j.optString("packageName", null);
        d.md5Img = j.optString("md5Img", null);
        d.md5ImgBig = j.optString("md5ImgBig", null);
        d.md5File = j.optString("md5File", null);
        d.extime = j.optLong("extime");
        return d;
    }

    @Override
    public void onDownloadStateChanged(int taskId, int state, DownloadFileTask task) {
        // Only apk downloads (task id 3) are relayed; big-image downloads (task id 4) are not.
        if (taskId != 3)
            return;
        PushData d = task.attach instanceof PushData ? (PushData) task.attach : null;
        CmdMessage msg = new CmdMessage(2);
        // The package falls back to the host app when the task carries no PushData or the data has
        // no owning package.
        msg.putString("pkg", d != null && d.belongPkg != null ? d.belongPkg : getPackageName());
        msg.setData(task.getBundle());
        // Clients receive command 2 with the task's bundle; OnDownloadProcessListener receives it
        // on the client side.
        dispatchCommand(msg);
    }

    @Override
    public void onControllerKeyMapLoadComplete() {
        // Clients already registered get command 21 now; clients that register later get it in
        // registerListener.
        keyMapLoaded = true;
        dispatchCommand(new CmdMessage(21));
    }

    @Override
    public void onControllerKeyMapUpdate() {
    }
}
