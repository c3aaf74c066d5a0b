/*
 * Talks to the controller service through the CmdServiceManager base. Query methods build an
 * argument Bundle, call invokeCommand or invokeCommandArray, and wrap any reply in PushData,
 * PushPkgUnit or ControllerDeviceInfo. saveKeyValue, stopPushData and deletePushFiles instead send
 * a CmdMessage through sendCommand and read nothing back. Incoming messages arrive in
 * onCommandReceived, which routes download progress to downloadListener and key map completion to
 * keyMapUpdateListener. The check made before calling differs per method: isServiceEnable(), a
 * null check on service, or none.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.ControllerDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the "com.brisato.controller.service" service. Queries send a Bundle with "pkg" under a
 * numeric command code and return null, 0 or an empty list when no reply comes.
 */
public final class ControllerServiceClient extends CmdServiceManager
{
  /**
   * Stays null unless assigned; while it is null, download progress messages are still parsed but
   * then ignored.
   */
  OnDownloadProcessListener downloadListener;
  ControllerKeyMapManager.OnControllerKeyMapUpdateListener keyMapUpdateListener;

  public ControllerServiceClient(Context context, Handler handler)
  {
    super(context, handler);
    // Assigned after super(...) returns, so anything the base constructor does runs with the
    // inherited action value.
    this.serviceAction = "com.brisato.controller.service";
  }

  public final PushData getInstallMsg()
  {
    PushData data = null;
    if (isServiceEnable())
    {
      Bundle args = new Bundle();
      // Always asks about the calling app's own package, under command 20.
      args.putString("pkg", this.mContext.getPackageName());
      Bundle reply = invokeCommand(20, args);
      if (reply != null)
        data = new PushData(reply);
    }
    return data;
  }

  public final PushData getLatestPushData(String pkgName)
  {
    PushData data = null;
    if (this.service == null)
      return data;
    Bundle args = new Bundle();
    args.putString("pkg", pkgName);
    Bundle reply = invokeCommand(0, args);
    if (reply != null)
      data = new PushData(reply);
    return data;
  }

  public final List<PushData> getPushDataList(String pkgName)
  {
    ArrayList<PushData> list = new ArrayList<PushData>();
    if (this.service == null)
      return list;
    // A null name falls back to the own package only when a context exists; otherwise "pkg" is
    // sent as null.
    if ((pkgName == null) && (this.mContext != null))
      pkgName = this.mContext.getPackageName();
    Bundle args = new Bundle();
    args.putString("pkg", pkgName);
    // Each returned Bundle becomes one PushData, in the same order; a null array leaves the list
    // empty.
    Bundle[] bundles = invokeCommandArray(8, args);
    if (bundles != null)
    {
      int count = bundles.length;
      for (int n = 0; n < count; n++)
      {
        Bundle bundle = bundles[n];
        list.add(new PushData(bundle));
      }
    }
    return list;
  }

  public final PushData getPushDataById(int id, String pkgName)
  {
    PushData data = null;
    if (this.service == null)
      return data;
    Bundle args = new Bundle();
    args.putString("pkg", pkgName);
    args.putInt("id", id);
    Bundle reply = invokeCommand(6, args);
    if (reply != null)
      data = new PushData(reply);
    return data;
  }

  public final int getPushState(PushData data, String pkgName)
  {
    int state = 0;
    if ((data == null) || (this.mContext == null))
      return state;
    if (pkgName == null)
      pkgName = this.mContext.getPackageName();
    // The long id is narrowed to int, which keeps only its low 32 bits: an id of 4294967297 is
    // sent as 1.
    int id = (int)data.id;
    Bundle args = new Bundle();
    args.putInt("id", id);
    args.putString("pkg", pkgName);
    Bundle reply = invokeCommand(17, args);
    // getInt yields 0 when the reply has no "res" key, which matches the result when no reply
    // comes at all.
    if (reply != null)
      state = reply.getInt("res");
    return state;
  }

  public final PushPkgUnit getPkgUnit(String pkgName)
  {
    PushPkgUnit unit = null;
    Bundle args = new Bundle();
    args.putString("pkg", pkgName);
    // Unlike the other queries, this calls the service without any availability check, and only
    // the first Bundle of the reply is used.
    Bundle[] bundles = invokeCommandArray(14, args);
    if ((bundles != null) && (bundles.length > 0))
      unit = new PushPkgUnit(this.mContext, bundles[0]);
    return unit;
  }

  @Override
  protected final void onCommandReceived(CmdMessage msg)
  {
    // Base handling runs first; only commands 2 and 21 get extra handling here.
    super.onCommandReceived(msg);
    if (msg.getCmd() == 2)
    {
      Bundle bundle = msg.getDataBundle();
      if (bundle != null)
      {
        String pkgName = msg.getString("pkg");
        if (pkgName != null)
        {
          // Command 2 needs both a data Bundle and a "pkg" string. The DownloadFileTask parsed
          // from the Bundle supplies the task id and state that are passed on.
          DownloadFileTask task = new DownloadFileTask(bundle);
          if (this.downloadListener != null)
            this.downloadListener.onDownloadProcessChanged(task.taskId, task.state, pkgName, task);
        }
      }
    }
    else if ((msg.getCmd() == 21) && (this.keyMapUpdateListener != null))
    {
      this.keyMapUpdateListener.onControllerKeyMapLoadComplete();
    }
  }

  public final int removePushData(PushData data, String pkgName)
  {
    int result = 0;
    if ((data == null) || (this.mContext == null))
      return result;
    if (pkgName == null)
      pkgName = this.mContext.getPackageName();
    int id = (int)data.id;
    Bundle args = new Bundle();
    args.putInt("id", id);
    args.putString("pkg", pkgName);
    Bundle reply = invokeCommand(16, args);
    if (reply != null)
      result = reply.getInt("res");
    return result;
  }

  public final void saveKeyValue(String key, String value)
  {
    CmdMessage msg = new CmdMessage(5);
    msg.putString("key", key);
    msg.putString("value", value);
    sendCommand(msg);
  }

  public final void stopPushData(PushData data, String pkgName)
  {
    if (data == null)
    {
      Log.e(this.TAG, "Why push data is null when stop?");
      return;
    }
    // No reply is read. The id goes as a long under "dataid", whereas deletePushFiles sends it as
    // an int under the same key.
    CmdMessage msg = new CmdMessage(4);
    msg.putLong("dataid", data.id);
    msg.putString("pkg", pkgName);
    sendCommand(msg);
  }

  public final void deletePushFiles(int dataId, boolean includeFile, String pkgName)
  {
    CmdMessage msg = new CmdMessage(7);
    msg.putInt("dataid", dataId);
    // Written straight into msg.data, so when that Bundle is null the service gets no
    // "isIncludeFile" key.
    if (msg.data != null)
      msg.data.putBoolean("isIncludeFile", includeFile);
    msg.putString("pkg", pkgName);
    sendCommand(msg);
  }

  public final ControllerDeviceInfo getControllerInfo(String deviceName)
  {
    ControllerDeviceInfo info = null;
    // A null device name returns null without contacting the service.
    if ((deviceName == null) || (!isServiceEnable()))
      return info;
    Bundle args = new Bundle();
    args.putString("deviceName", deviceName);
    args.putString("pkg", this.mContext.getPackageName());
    Bundle reply = invokeCommand(19, args);
    if (reply != null)
      info = new ControllerDeviceInfo(reply);
    return info;
  }
}
