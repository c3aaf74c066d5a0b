package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;

import com.brisato.lib.controller.FileDirs;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the ad service (tasks 500-503, urls from AdServerUrls), used by ShowManager.
 */
final class ShowNetwork extends NetworkCoreBase {

    private ShowNetwork(Context context, Handler handler) {
        super(context, handler, new AdServerUrls());
    }

    static ShowNetwork create(Handler handler, Context context) {
        return new ShowNetwork(context.getApplicationContext(), handler);
    }

    /** Queues the ad request (500); false if it cannot be built or one is already active. */
    final boolean requestShowInfo() {
        NetworkTask task = new ShowRequestInfo().new ParamsBuilder(mContext).buildRequest();
        if (task == null || hasActiveToken(task.token))
            return false;
        addTask(task, false);
        return true;
    }

    /** Downloads the ad image (501) as show_img_<location>_<type><ext>. */
    final boolean downloadImage(ShowInfo info) {
        int dot = info.imageUrl.lastIndexOf('.');
        String ext = dot >= 0 ? info.imageUrl.substring(dot) : "";
        DownloadFileTask task = new DownloadFileTask(501, info.imageUrl, FileDirs.getDirPath(mContext, "show"),
                "show_img_" + info.location + "_" + info.type + ext, 0L);
        task.attach = info;
        return addDownloadTask(task);
    }

    /** Downloads the ad's beacons (502) as beacon_<type>_<i>.gif. */
    final void downloadBeacons(ShowInfo info) {
        List names = new ArrayList();
        for (int i = 0; i < info.beaconsList.size(); i++)
            names.add("beacon_" + info.type + "_" + i + ".gif");
        info.pendingBeacons = names;
        FileDownloadTask task = new FileDownloadTask(502, info.beaconsList, FileDirs.getDirPath(mContext, "beacons"), names, null);
        task.attach = info;
        task.token = "beacons:" + info.imageUrl;
        addDownloadTask(task);
    }

    /** Tells the ad service (503) that the first image is ready. */
    final void onFirstImageReady() {
        NetworkTask task = new NetworkTask(503);
        task.addPara("pkg", mContext.getPackageName());
        task.addPara("userId", DeviceId.getDeviceId(mContext));
        task.token = "adcallback";
        addTask(task, false);
    }

    final boolean hasRunningTask() {
        return taskQueue.size() > 0 || downloadList.size() > 0;
    }
}
