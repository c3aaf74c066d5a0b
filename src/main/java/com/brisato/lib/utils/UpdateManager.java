/*
 * Runs the user-facing part of a push update: a confirm dialog, a download shown in a progress
 * dialog, and handing the finished APK to the system installer. Push data comes in through
 * showUpdateConfirm or through the notification broadcast caught by StartMsgReceiver. Both go to
 * installApk when the package unit accepts the APK file on disk, and to showDownloadProgress when
 * it does not. pendingData and pendingDismissable are shared by every dialog and by the download
 * callback, which matches progress updates against pendingData's token. exit() must be called to
 * unregister the receivers set up in the constructor and close any open dialog.
 */
package com.brisato.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.brisato.lib.BTUtil;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.ResourceUtils;

import java.io.File;

/**
 * 负责推送消息的提示、下载和安装过程
 */
final class UpdateManager {

    /**
     * May be an Activity; several paths finish it when it is one.
     */
    Context mContext;
    DownloadController downloader;
    PushManager pushManager;
    ProgressDialog progressDialog;

    Dialog promptDialog;

    Dialog exitDialog;

    PushData pendingData = null;// 正在下载安装的数据
    /**
     * False marks a prompt that cannot just be dismissed. For type 5 data, refusing or stopping it
     * kills the process.
     */
    boolean pendingDismissable = true;

    boolean overlayMode = false;// 是否以系统悬浮窗方式显示对话框

    // 当前启动安装界面的pushdata
    PushData installingData = null;

    private StartMsgReceiver startReceiver;
    private PackageInstallReceiver installReceiver;

    public UpdateManager(Context mContext, DownloadController downloader,
                         PushManager pushManager, boolean isOverlayMode) {
        this.mContext = mContext;
        this.downloader = downloader;
        this.pushManager = pushManager;
        this.overlayMode = isOverlayMode;

        // The notification receiver exists only in overlay mode, so exit() checks it for null
        // before unregistering.
        if (overlayMode && startReceiver == null) {
            startReceiver = new StartMsgReceiver();
            mContext.registerReceiver(startReceiver, new IntentFilter("com.brisato.push.notification"));
        }

        // packageManager 安装卸载监听
        if (installReceiver == null) {
            installReceiver = new PackageInstallReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            // Package added and removed broadcasts carry a "package:" data URI. Without this
            // scheme the filter would match none of them.
            filter.addDataScheme("package");
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            mContext.registerReceiver(installReceiver, filter);
        }
    }

    /**
     * 开始下载并显示下载界面
     *
     * @param data
     */
    public final void showDownloadProgress(final PushData data,
                                           boolean isDismissable) {
        // Dismissing an open progress dialog also drops its pending data, so the data passed in
        // below becomes pending.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            pendingData = null;
        }

        if (promptDialog != null && promptDialog.isShowing())
            promptDialog.dismiss();

        if (exitDialog != null && exitDialog.isShowing())
            exitDialog.dismiss();

        // 创建进度窗口
        ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(ResourceUtils.getString(mContext, 2));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        // Back on key down asks whether to stop the download. The listener returns true for every
        // key, so the progress dialog never cancels itself even though setCancelable is true.
        dialog.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // 返回键：询问是否停止下载
                    if (promptDialog != null && promptDialog.isShowing())
                        promptDialog.dismiss();

                    if (exitDialog != null && exitDialog.isShowing())
                        exitDialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            mContext);
                    builder.setMessage(ResourceUtils.getString(mContext, 0));
                    builder.setTitle(ResourceUtils.getString(mContext, 11));
                    builder.setCancelable(false);
                    OnClickListener confirmBtn = new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Confirming stops the download, records stat item 8 for the pending
                            // id, and finishes the host Activity if there is one.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            if (UpdateManager.this.pendingData != null) {
                                downloader.stopDownload(pendingData);

                                if (pushManager != null) {
                                    pushManager.addStatItem(
                                            UpdateManager.this.pendingData.id,
                                            8);
                                }
                            }
                            if (mContext != null
                                    && mContext instanceof Activity)
                                ((Activity) mContext).finish();

                            // This reads pendingData before it is cleared below. Only type 5 data
                            // that is not dismissable kills the process.
                            if (pendingData != null
                                    && pendingData.type == 5
                                    && !pendingDismissable)
                                Process.killProcess(Process.myPid());

                            pendingData = null;
                            pendingDismissable = true;
                        }
                    };
                    OnClickListener cancelBtn = new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };

                    builder.setPositiveButton(android.R.string.yes,
                            confirmBtn);
                    builder.setNegativeButton(android.R.string.cancel,
                            cancelBtn);

                    exitDialog = builder.create();
                    // The system alert window type lets the dialog show without an Activity
                    // window; it needs the overlay permission.
                    if (overlayMode)
                        exitDialog.getWindow().setType(
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

                    exitDialog.show();
                }
                return true;
            }
        });
        if (overlayMode)
            dialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        progressDialog = dialog;
        // The dismissable flag is kept when the same push id is shown again. If id 7 is pending
        // with false and this runs again for id 7 with true, the flag stays false.
        if (this.pendingData == null || this.pendingData.id != data.id) {
            this.pendingData = data;
            this.pendingDismissable = isDismissable;
        }

        // The download below uses this.pendingData, which may be an earlier object with the same
        // id rather than data itself.
        dialog.show();

        // 开始下载文件
        if (downloader != null)
            downloader.startDownload(this.pendingData);
    }

    /**
     * 显示升级确认窗口
     *
     * @param data
     */
    final void showUpdateConfirm(PushData data, boolean dismissable) {
        // 关闭已经显示，但是还未消失的弹出窗口
        if (promptDialog != null && promptDialog.isShowing())
            promptDialog.dismiss();
        // Only one of the three dialogs is meant to be visible at a time, so all open ones close
        // first.
        if (exitDialog != null && exitDialog.isShowing())
            exitDialog.dismiss();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // 提示APK更新数据
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String content = data.fullContent;
        // 格式化content
        if (content != null && content.length() > 5) {
            content = content.replace("\n", "");
            content = content.replace(";", "\n");
            content = content.replace(":", "\n");
            content = BTUtil.getCurrentLangType(mContext, true) != 3 ? content.replace(" ", "")
                    : content;
        } else
            content = data.content;

        builder.setMessage(content);
        String title = data.title;

        builder.setTitle(title);
        builder.setCancelable(false);

        // The prompt is marked not dismissable, so Cancel on type 5 data ends the process.
        pendingData = data;
        pendingDismissable = false;

        OnClickListener confirmBtn = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (pendingData != null && pushManager != null) {
                    // 已有APK文件则直接安装，否则开始下载
                    PushPkgUnit pkgUnit = pushManager
                            .getPkgUnit(pendingData.belongPkg);
                    // When no package unit exists, the prompt is already gone and only an error is
                    // logged, so the user sees nothing further.
                    if (pkgUnit != null) {
                        if (pkgUnit.checkAPKFile(pendingData)) {
                            installApk(pendingData);
                        } else
                            showDownloadProgress(pendingData,
                                    pendingDismissable);
                    } else
                        Log.e("MSG", "pkg unit is null");
                }
            }
        };
        OnClickListener cancelBtn = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Cancel stops any download of the pending item before it is cleared.
                downloader.stopDownload(pendingData);
                if (pendingData != null
                        && pendingData.type == 5
                        && !pendingDismissable) {
                    if (mContext != null && mContext instanceof Activity)
                        ((Activity) mContext).finish();

                    Process.killProcess(Process.myPid());
                }
                pendingData = null;
                pendingDismissable = true;
            }
        };

        builder.setPositiveButton(
                ResourceUtils.getString(mContext, 8), confirmBtn);
        builder.setNegativeButton(android.R.string.cancel, cancelBtn);

        Dialog dialog = builder.create();
        promptDialog = dialog;
        if (overlayMode)
            dialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    /**
     * 更新下载进度
     *
     * @param info
     */
    public final boolean onDownloadTaskUpdate(DownloadFileTask info) {
        boolean updateReturn = false;

        // Only updates for the item in the visible progress dialog are handled: the token must
        // match pendingData's download token and taskId must be 3. Anything else returns false
        // without touching the dialog.
        if (progressDialog != null && progressDialog.isShowing()
                && pendingData != null
                && TextUtils.equals(pendingData.getDownloadFileToken(),
                info.token) && info.taskId == 3) {
            // 下载进度更新
            if (info.state == 101) {
                // 下载开始，文本变化
                if (pendingData.type == 5
                        || pendingData.type == 4)
                    progressDialog.setMessage(ResourceUtils.getString(mContext, 4));
                else
                    progressDialog.setMessage(ResourceUtils.getString(mContext, 3));
            } else if (info.state == 102) {
                if (pendingData.type == 5
                        || pendingData.type == 4)
                    progressDialog.setMessage(ResourceUtils.getString(mContext, 4));
                else
                    progressDialog.setMessage(ResourceUtils.getString(mContext, 3));
                // The progress bar takes the downloader's percent as is.
                progressDialog.setProgress(info.percent);
            } else if (info.state == 103) {
                progressDialog.dismiss();
                // 下载完成
                pendingData.filepath = info.filePath;
                installApk(pendingData);
            } else if (info.state == -2
                    || info.state == -3) {// 下载失败
                progressDialog.dismiss();
                // A failed download clears the pending item, so a later update with the same token
                // no longer matches.
                pendingData = null;
                Toast.makeText(
                        mContext,
                        ResourceUtils.getString(mContext, 1),
                        Toast.LENGTH_LONG).show();// 下载失败
            }
            // Any matching update returns true, even one whose state none of the branches above
            // handles.
            updateReturn = true;
        }
        return updateReturn;
    }

    /**
     * 安装下载好的APK文件
     *
     * @param data
     */
    public final void installApk(PushData data) {
        if (data != null && pushManager != null) {
            if (mContext == null) {
                Log.e("UpdateManager", "WHY CONTEXT IS NULL?");
                return;
            }
            GlobalLog.v("PREPARE TO INSTALL APK: " + data.filepath);
            // 打开APK安装界面
            PushPkgUnit pkgUnit = pushManager.getPkgUnit(data.belongPkg);
            if (pkgUnit == null) {
                Log.e("MSG", "pkg unit is null");
                return;
            }

            // A missing path, or one shorter than 3 characters, falls back to the unit's files
            // directory plus "<id>.apk". filesDir is joined with no separator, so "/x/files/" and
            // id 12 give "/x/files/12.apk".
            if (data.filepath == null || data.filepath.length() < 3)
                data.filepath = new File(pkgUnit.filesDir + data.id + ".apk")
                        .getAbsolutePath();
            File apkFile = new File(data.filepath);

            // A missing or unverified file is deleted and downloaded again through
            // showDownloadProgress with false.
            if (!apkFile.exists() || !PushPkgUnit.isPassVerifyCode(data, apkFile)) {
                // 文件不存在或者校验失败需要重新下载
                GlobalLog.e("APK FILE PATH INVALID: " + data.filepath);
                apkFile.delete();
                this.showDownloadProgress(data, false);
            } else {
                GlobalLog.e("PREPARE INTSLL APK: " + apkFile.getAbsolutePath());
                // 将文件夹和文件设为安装程序可读（其他应用不可写）
                PushPkgUnit.chmodReadable(apkFile.getParentFile());
                PushPkgUnit.chmodReadable(apkFile);
                installingData = data;// 记录当前安装的data
                Uri fileUri = Uri.fromFile(apkFile);
                try {
                    // 启动安装
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(fileUri,
                            "application/vnd.android.package-archive");
                    // NEW_TASK is needed because mContext may not be an Activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    // When the installer cannot be started, stat item 9 is not recorded.
                    return;
                }

                if (pushManager != null)
                    pushManager.addStatItem(data.id,
                            9);
            }

        } else
            Log.e("UpdateManager",
                    "WHY PUSH DATA IS NULL BEFORE INSTALLATION");
    }

    /**
     * pendingData and installingData are kept. Dialogs are only dismissed and cleared if they are
     * showing.
     */
    public final void exit() {
        if (startReceiver != null) {
            mContext.unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        if (installReceiver != null) {
            mContext.unregisterReceiver(installReceiver);
            installReceiver = null;
        }

        if (promptDialog != null && promptDialog.isShowing()) {
            promptDialog.dismiss();
            promptDialog = null;
        }

        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
            exitDialog = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    class StartMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is handled, although the receiver is registered for nothing else.
            if (intent.getAction().equals("com.brisato.push.notification")) {
                Bundle data = intent.getBundleExtra("data");
                String pkgName = intent.getStringExtra("package");
                String fromPkg = intent.getStringExtra("game_package");

                GlobalLog.i("REQ START MSG: " + pkgName + " REV PKG: "
                        + mContext.getPackageName());

                // 如果没有数据或者是服务于其他app的
                if (pkgName != null) {
                    // A message without a "package" extra is ignored. One that names another
                    // package is logged and dropped.
                    if (!TextUtils.equals(pkgName, mContext.getPackageName())) {
                        Log.w("UpdateManager",
                                "NOT SELF SERVICE MSG: " + pkgName);
                        return;
                    }

                    if (data != null) {
                        // fromPkg, the sending package, is passed to both checks below and to the
                        // opened page.
                        PushData rData = new PushData(data);

                        Log.e("UpdateManager", "start push data: " + rData);
                        PushPkgUnit pkgUnit = pushManager
                                .getPkgUnit(rData.belongPkg);
                        if (pkgUnit == null) {
                            Log.e("MSG", "pkg unit is null");
                            return;
                        }

                        // 两项检查均通过才继续处理
                        if (pushManager.checkPushSource(rData, fromPkg) < 0)
                            return;

                        if (pushManager.checkPushVersion(rData, fromPkg) < 0)
                            return;

                        // Type 1 opens a web page; types 2 to 5 go through the APK path.
                        if (rData.type == 1) {
                            // 如果是打开网页的，那么直接调用网页
                            try {
                                // URLs of 5 characters or fewer are skipped. The push data is
                                // still removed below, even when starting the page fails.
                                if (rData.url != null && rData.url.length() > 5) {
                                    Uri uri = Uri.parse(rData.url);
                                    Intent i = new Intent(Intent.ACTION_VIEW,
                                            uri);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // 将当前唤起页面的包名传过去
                                    i.putExtra("package", fromPkg);
                                    mContext.startActivity(i);
                                    // Stat item 3 is recorded only after the page activity starts.
                                    if (pushManager != null)
                                        pushManager.addStatItem(rData.id,
                                                3);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (pushManager != null)
                                pushManager.removePushData(rData.id, false);
                        } else if (rData.type == 5
                                || rData.type == 4
                                || rData.type == 3
                                || rData.type == 2) {

                            // The download path passes true, so data that arrives by broadcast
                            // stays dismissable unless the same id is already pending.
                            if (pkgUnit.checkAPKFile(rData)) {
                                // 直接安装
                                GlobalLog.e("prepare install apk");
                                installApk(rData);
                            } else {
                                // 下载文件
                                GlobalLog.e("prepare download apk");
                                showDownloadProgress(rData, true);
                            }

                            // 类型5和4以外的push数据直接移除
                            if (rData.type != 5
                                    && rData.type != 4)
                                pushManager.removePushData(rData.id, false);
                        }
                    }
                }
            }
        }

    }

    class PackageInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is cleared before the context and push manager exist.
            if (mContext == null || pushManager == null)
                return;

            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                    || intent.getAction()
                    .equals(Intent.ACTION_PACKAGE_REMOVED)) {
                String data = intent.getDataString();
                // 取最后一个冒号后的包名
                String[] dLines = data.split("\\:");
                if (dLines.length > 0)
                    data = dLines[dLines.length - 1];

                // Names shorter than 3 characters are ignored. Cached push data for the package is
                // cleared on both install and removal.
                if (data != null && data.length() >= 3) {
                    // 清除缓存数据
                    if (pushManager != null)
                        pushManager.clearPushDataByPackageName(data);
                }
            }
        }

    }
}
