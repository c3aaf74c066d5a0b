/*
 * Combines PushManager and DownloadController with the calls a host makes about push, update,
 * install and recommended-image data and about controller key-map info. Service readiness arrives
 * through OnServiceReadyListener and download progress through OnDownloadProcessListener.
 * getControllerInfo and getGid expose the controller lookup and the device id that the bound
 * service answers.
 */
package com.brisato.lib.utils;

import com.brisato.lib.ControllerDeviceInfo;

import java.util.List;

/**
 * The push, update and recommendation facade handed to hosts by BrisatoRecomd.
 */
public interface BrisatoRecomdService extends PushManager, DownloadController {
    void startCheckPushData(String pkg, String gid);

    void syncCheckComponent(List syncList);

    /**
     * GuideGamesMenuView calls this once, with its push_id and whether the user opened the image
     * shown from source 1.
     */
    void handlePushData(int sid, boolean openFile);

    void handlePushData(int sid, boolean openFile, String pkg);

    int removePushData(PushData data, String pkg);

    PushData getGameInstallMsg();

    boolean isExistUpdate();

    boolean isExistUpdateForce();

    PushData getUpdateInfo(String pkg);

    void installUpdate();

    void setDownalodProcessListener(OnDownloadProcessListener listener);

    void setControllerInfoListener(ControllerKeyMapManager.OnControllerKeyMapUpdateListener listener);

    void setServiceReadyListener(OnServiceReadyListener listener);

    boolean isServiceEnable();

    void initialize(boolean autoRecomdImg);

    void initialize();

    void setAutoCheckUpdate(boolean val);

    void exit();

    void pause();

    void resume();

    boolean isExistRecomdImg();

    void showRecomdImg();

    PushData getAvailablePushData(String pkg);

    void setAutoRecomdImg(boolean recomd);

    void setVersionId(int classId);

    void setChannelCode(String code);

    void setIconResource(int resId);

    void startService();

    ControllerDeviceInfo getControllerInfo(String address);

    void removeCheckUnit(String pkg);

    void showRecomdUI();

    String getGid();
}
