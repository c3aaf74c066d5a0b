/*
 * Acts as a facade that turns push, update, recommendation and controller calls into commands and
 * queries on a ControllerServiceClient, which initialize() creates, starts the service for and
 * binds. Until initialize runs, and again after exit(), that client is null, so most methods
 * quietly do nothing or return null, 0 or false. Download progress from the client arrives in
 * onDownloadProcessChanged and goes to the UpdateManager first, then to an optional outside
 * listener. When the client reports ready, the ready callback checks for an update and may show
 * the recommendation image, then tells the caller's ready listener. pause() and resume() detach
 * and reattach the download listener, and exit() tears both managers down.
 */
package com.brisato.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brisato.lib.ControllerDeviceInfo;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.InfoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The object registers itself with the client as its download and key-map listener, so events from
 * the service come back through the interface methods below.
 */
final class PushManagerImpl implements
        ControllerKeyMapManager.OnControllerKeyMapUpdateListener,
        BrisatoRecomdService, OnDownloadProcessListener, PushManager,
        DownloadController {
    /**
     * Null before initialize() and after exit(); every public method checks it before use.
     */
    private ControllerServiceClient serviceManager;
    private Context mContext;
    /**
     * Made in the constructor and remade by initialize() only if exit() cleared it.
     */
    UpdateManager updateManager;
    private ControllerKeyMapManager.OnControllerKeyMapUpdateListener controllerInfoListener;
    OnServiceReadyListener serviceReadyListener;
    private OnDownloadProcessListener downloadProcessListener;

    /**
     * Stays at -1 unless set; initialize() passes it to the service as an extra only when it is
     * above zero.
     */
    private int iconResId = -1;
    /**
     * The constructor replaces this default with BrisatoConfig.isLauncherActivity(context), and
     * checkAndNotifyUpdate reads it.
     */
    private boolean autoCheckUpdate = true;
    /**
     * Read by the ready callback in initialize(), so it must be set before the service reports
     * ready to take effect.
     */
    boolean autoRecomdImg = true;

    PushManagerImpl(Context mContext) {
        this.mContext = mContext;
        // Built here so update handling exists even before initialize() runs.
        updateManager = new UpdateManager(mContext, this, this, false);
        autoCheckUpdate = BrisatoConfig.isLauncherActivity(mContext);
    }

    /**
     * Update methods pass a null package; the result is null while the client is not bound.
     */
    private PushData queryPushData(String pkg) {
        PushData data = null;
        if (serviceManager != null) {
            data = serviceManager.getLatestPushData(pkg);
        }
        return data;
    }

    @Override
    public final void startCheckPushData(String pkg, String gid) {
        if (serviceManager != null) {
            CmdMessage msg = new CmdMessage(12);
            msg.putString("pkg", pkg);
            msg.putString("gid", gid);
            serviceManager.sendCommand(msg);
        }
    }

    @Override
    public final void syncCheckComponent(List syncList) {
        if (serviceManager != null && mContext != null) {
            String selfPkg = mContext.getPackageName();
            // Component sync is sent only when the host package name starts with "com.brisato"; for
            // other apps this call sends nothing.
            if (selfPkg.startsWith("com.brisato")) {
                CmdMessage msg = new CmdMessage(10);
                ArrayList<Bundle> bundles = new ArrayList<>();
                for (SyncComponentInfo info : (List<SyncComponentInfo>) syncList) {
                    Bundle bundle = new Bundle();
                    bundle.putString("pkg", info.packageName);
                    bundle.putInt("apkcode", info.apkCode);
                    bundle.putInt("vid", info.versionId);
                    bundle.putString("channel", info.channel);
                    bundles.add(bundle);
                }
                msg.data.putParcelableArrayList("list", bundles);
                serviceManager.sendCommand(msg);
            }
        }
    }

    @Override
    public final void startDownload(PushData data) {
        // Requires a bound and enabled service; sends the data id, this app's package and the file
        // md5, and otherwise only logs.
        if (serviceManager != null && serviceManager.isServiceEnable()) {
            String packageName = mContext.getPackageName();
            CmdMessage msg = new CmdMessage(3);
            msg.putLong("dataid", data.id);
            msg.putString("pkg", packageName);
            msg.putString("md5", data.md5File);
            serviceManager.sendCommand(msg);
        } else
            Log.e("MSG", "Push service manager is invalid");
    }

    @Override
    public final void removePushData(long id, boolean isDeleteFile) {
        // The long id is narrowed to int before it is passed on.
        if (serviceManager != null && mContext != null)
            serviceManager.deletePushFiles((int) id, isDeleteFile, mContext.getPackageName());
    }

    @Override
    public final void handlePushData(int sid, boolean openFile) {
        handlePushData(sid, openFile, null);
    }

    @Override
    public final void handlePushData(int sid, boolean openFile, String pkg) {
        if (serviceManager != null) {
            PushData data = serviceManager.getPushDataById(sid, pkg);
            if (data != null && openFile) {
                Intent i = new Intent("com.brisato.push.notification");
                i.putExtra("data", data.getBundle());
                i.putExtra("package", mContext.getPackageName());
                mContext.sendBroadcast(i);
                addStatItem(data.id, 1);
            } else if (data != null) {
                if (serviceManager != null) {
                    serviceManager.deletePushFiles(sid, true, pkg);
                }
                addStatItem(data.id, 2);
            }
        }
    }

    @Override
    public final void addStatItem(long id, int type) {
        if (serviceManager != null) {
            CmdMessage msg = new CmdMessage(13);
            msg.putLong("pid", id);
            msg.putInt("op", type);
            serviceManager.sendCommand(msg);
        }
    }

    @Override
    public final int removePushData(PushData data, String pkg) {
        return serviceManager != null ? serviceManager.removePushData(data, pkg) : 0;
    }

    @Override
    public final PushData getPushData(long id, String pkg) {
        // The id is narrowed to int, as in removePushData(long, boolean).
        return serviceManager != null ? serviceManager.getPushDataById((int) id, pkg) : null;
    }

    @Override
    public final PushData getGameInstallMsg() {
        return serviceManager != null && isServiceEnable() ? serviceManager.getInstallMsg() : null;
    }

    @Override
    public final boolean isExistUpdate() {
        if (serviceManager != null) {
            PushData data = queryPushData(null);
            return (data != null && getPushState(data, null) > 0);
        }
        return false;
    }

    @Override
    public final boolean isExistUpdateForce() {
        PushData data = queryPushData(null);
        return (data != null && getPushState(data, null) > 0 && data.type == 5);
    }

    @Override
    public final PushData getUpdateInfo(String pkg) {
        PushData data = queryPushData(pkg);
        if (data != null && getPushState(data, pkg) > 0)
            return data;
        return null;
    }

    @Override
    public final void installUpdate() {
        PushData update = getUpdateInfo(null);
        if (update == null) {
            Log.e("BrisatoPush", "WHY PUSH DATA IS NULL? PLEASE CHECK UPDATE AGAIN!");
        } else {
            if (updateManager == null)
                Log.e("BrisatoPush", "BRISATO PUSH INTERNAL EXCEPTION: UPDATE MANAGER IS NULL!");
            else
                updateManager.installApk(update);
        }
    }

    @Override
    public final void onDownloadProcessChanged(int what, int arg1, String errorMsg, DownloadFileTask task) {
        if (what == 3 && updateManager != null) {
            GlobalLog.e("imple rev download processed: \n" + task);
            updateManager.onDownloadTaskUpdate(task);
        }
        if (what == 3 && downloadProcessListener != null)
            downloadProcessListener.onDownloadProcessChanged(what, arg1, errorMsg, task);
    }

    @Override
    public final void setDownalodProcessListener(OnDownloadProcessListener downloadProcessListener) {
        this.downloadProcessListener = downloadProcessListener;
    }

    @Override
    public final void onControllerKeyMapUpdate() {
    }

    @Override
    public final void onControllerKeyMapLoadComplete() {
        if (controllerInfoListener != null)
            controllerInfoListener.onControllerKeyMapLoadComplete();
    }

    @Override
    public final void setControllerInfoListener(ControllerKeyMapManager.OnControllerKeyMapUpdateListener listener) {
        this.controllerInfoListener = listener;
    }

    @Override
    public final void setServiceReadyListener(OnServiceReadyListener serviceReadyListener) {
        this.serviceReadyListener = serviceReadyListener;
    }

    @Override
    public final boolean isServiceEnable() {
        return serviceManager != null && serviceManager.isServiceEnable();
    }

    @Override
    public final void initialize(boolean autoRecomdImg) {
        // Set before initialize() so the ready callback reads the new value.
        this.autoRecomdImg = autoRecomdImg;
        initialize();
    }

    @Override
    public final void initialize() {
        // exit() dropped the update manager; a new one is made as the constructor does.
        if (updateManager == null)
            updateManager = new UpdateManager(mContext, this, this, false);
        // The service is started explicitly before binding, with the icon extra added when one is
        // set.
        Intent i = new Intent(mContext, BrisatoControllerService.class);
        if (iconResId > 0) {
            i.putExtra("iconResId", iconResId);
        }
        mContext.startService(i);
        // The client is given a Handler on the main looper, whatever thread initialize() runs on.
        serviceManager = new ControllerServiceClient(mContext, new Handler(Looper.getMainLooper()));
        serviceManager.downloadListener = this;
        serviceManager.keyMapUpdateListener = this;

        // On ready, updates are checked first; the recommendation image follows only if
        // autoRecomdImg is on and no prompt or progress dialog is showing. The caller's ready
        // listener is told in every case, ready or not.
        serviceManager.setReadyListener(new OnServiceReadyListener() {
            @Override
            public final void onServiceReady(Object result, boolean ready) {
                if (ready) {
                    checkAndNotifyUpdate();
                    if (autoRecomdImg && updateManager != null) {
                        UpdateManager manager = updateManager;
                        // only show the recommendation image while no update dialog is visible
                        boolean dialogShowing = manager.promptDialog != null && manager.promptDialog.isShowing()
                                || manager.progressDialog != null && manager.progressDialog.isShowing();
                        if (!dialogShowing) {
                            showRecomdImg();
                        }
                    }
                }
                if (serviceReadyListener != null)
                    serviceReadyListener.onServiceReady(result, ready);
            }
        });
        // Bind runs last, after the listeners and ready callback are in place, so a ready event
        // cannot miss them.
        serviceManager.bind();
    }

    @Override
    public final void setAutoCheckUpdate(boolean val) {
        this.autoCheckUpdate = val;
    }

    /**
     * Skipped inside InfoActivity. The confirm dialog shows when autoCheckUpdate is on, or for
     * type 5 data regardless: with autoCheckUpdate false, type 5 data is shown and any other type
     * is not. updateManager must not be null whenever an update is found.
     */
    final void checkAndNotifyUpdate() {
        if (mContext instanceof InfoActivity)
            return;
        PushData data = getUpdateInfo(null);
        if (autoCheckUpdate && data != null) {
            updateManager.showUpdateConfirm(data, false);
        } else if (data != null && data.type == 5) {
            updateManager.showUpdateConfirm(data, false);
        }
    }

    @Override
    public final void exit() {
        if (updateManager != null) {
            updateManager.exit();
            updateManager = null;
        }
        if (serviceManager != null) {
            serviceManager.unbind();
            serviceManager = null;
        }
    }

    @Override
    public final void pause() {
        if (serviceManager != null)
            serviceManager.downloadListener = null;
    }

    @Override
    public final void resume() {
        if (serviceManager != null)
            serviceManager.downloadListener = this;
        // On resume, a file left at the path of the update manager's installing data is deleted if
        // it exists.
        if (updateManager != null && updateManager.installingData != null && new File(updateManager.installingData.filepath).exists()) {
            new File(updateManager.installingData.filepath).delete();
        }
    }

    @Override
    public final boolean isExistRecomdImg() {
        return (mContext != null && getAvailablePushData(mContext.getPackageName()) != null);
    }

    @Override
    public final void showRecomdImg() {
        if (mContext != null) {
            PushData data = getAvailablePushData(mContext.getPackageName());
            if (data != null) {
                PushPkgUnit unit = getPkgUnit(data.belongPkg);
                if (unit == null) {
                    Log.e("MSG", "pkg unit is null");
                    return;
                }
                long id = data.id;
                String imgPath = data.getBigImg(unit);
                if (id >= 0 && imgPath != null && BrisatoConfig.isLauncherActivity(mContext) && !data.nH) {
                    if (mContext != null && mContext instanceof Activity) {
                        GlobalLog.v("START DISPLAY RECOMD IMG");
                        // nH is set before the launch, so later calls on the same data object skip
                        // it.
                        data.nH = true;
                        CmdMessage msg = new CmdMessage(9);
                        msg.setData(data.getBundle());
                        msg.putString("pkg", null);
                        // Command 9 and nH are both sent or set even when the image file below is
                        // missing and no activity starts.
                        serviceManager.sendCommand(msg);
                        Intent i = new Intent(mContext, InfoActivity.class);
                        i.putExtra("view", 3);
                        // The path comes from the unit's directory and image id, for example
                        // "/dir/" and 7 give "/dir/7.png", not from imgPath.
                        File imgFile = new File(unit.bigImgDir + data.bigimgId + ".png");
                        if (imgFile.exists()) {
                            i.putExtra("push_path", imgFile.getAbsolutePath());
                            i.putExtra("push_id", (int) data.id);
                            i.putExtra("source", 1);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(i);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final PushData getAvailablePushData(String pkg) {
        if (serviceManager != null) {
            List<PushData> dataList = serviceManager.getPushDataList(pkg);
            if (dataList != null && dataList.size() > 0) {
                return dataList.get(0);
            }
        }
        return null;
    }

    @Override
    public final int getPushState(PushData data, String pkg) {
        return serviceManager != null ? serviceManager.getPushState(data, pkg) : 0;
    }

    @Override
    public final void clearPushDataByPackageName(String pname) {
        if (serviceManager != null) {
            // Command 15 asks the service to clear data for the given package name.
            CmdMessage msg = new CmdMessage(15);
            msg.putString("pkg", pname);
            serviceManager.sendCommand(msg);
        }
    }

    @Override
    public final void stopDownload(PushData data) {
        // Like startDownload, this needs an enabled service, but it fails silently instead of
        // logging.
        if (serviceManager != null && serviceManager.isServiceEnable())
            serviceManager.stopPushData(data, mContext.getPackageName());
    }

    @Override
    public final void setAutoRecomdImg(boolean recomd) {
        this.autoRecomdImg = recomd;
    }

    @Override
    public final PushPkgUnit getPkgUnit(String pkg) {
        return serviceManager != null ? serviceManager.getPkgUnit(pkg) : null;
    }

    @Override
    public final void setVersionId(int classId) {
        if (serviceManager != null)
            serviceManager.saveKeyValue("class", classId + "");
    }

    @Override
    public final void setChannelCode(String code) {
        if (serviceManager != null)
            serviceManager.saveKeyValue("channel", code);
    }

    @Override
    public final void setIconResource(int resId) {
        // The id must be above 0 and must resolve to a drawable; Resources.getDrawable throws for
        // an unknown id, the exception is printed and nothing is saved.
        if (resId > 0) {
            try {
                Drawable d = mContext.getResources().getDrawable(resId);
                if (d != null)
                    if (mContext != null && serviceManager != null) {
                        serviceManager.saveKeyValue("icon", resId + "");
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Brisato Push", "res id < 0 ?");
        }
    }

    @Override
    public final void startService() {
        // The intent is looked up by the service name for this app's package; nothing starts if
        // the lookup returns null.
        Intent i = BrisatoRecomd.getIntentServiceByName(mContext, "com.brisato.controller.service", mContext.getPackageName());
        if (i != null && mContext != null)
            mContext.startService(i);
    }

    @Override
    public final ControllerDeviceInfo getControllerInfo(String address) {
        return serviceManager != null && isServiceEnable() ? serviceManager.getControllerInfo(address) : null;
    }

    @Override
    public final void removeCheckUnit(String pkg) {
        if (serviceManager != null) {
            CmdMessage msg = new CmdMessage(11);
            msg.putString("pkg", pkg);
            serviceManager.sendCommand(msg);
        }
    }

    @Override
    public final void showRecomdUI() {
        if (mContext != null) {
            Intent i = new Intent(mContext, InfoActivity.class);
            i.putExtra("view", 0);
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, and view 0
            // selects a different screen from the view 3 used by showRecomdImg.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        }
    }

    @Override
    public final String getGid() {
        String gid = null;
        if (serviceManager == null) {
            return "";
        } else {
            Bundle result = null;
            result = serviceManager.invokeCommand(18, null);
            if (result != null) {
                gid = result.getString("gid");
            }
        }
        return gid;
    }

}
