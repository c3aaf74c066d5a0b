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
  OnDownloadProcessListener downloadListener;
  ControllerKeyMapManager.OnControllerKeyMapUpdateListener keyMapUpdateListener;

  public ControllerServiceClient(Context paramContext, Handler paramHandler)
  {
    super(paramContext, paramHandler);
    this.serviceAction = "com.brisato.controller.service";
  }

  public final PushData getInstallMsg()
  {
    PushData localPushData = null;
    // This uses isServiceEnable, while most other queries only check that service is non-null.
    if (isServiceEnable())
    {
      Bundle localBundle1 = new Bundle();
      localBundle1.putString("pkg", this.mContext.getPackageName());
      Bundle localBundle2 = invokeCommand(20, localBundle1);
      if (localBundle2 != null)
        localPushData = new PushData(localBundle2);
    }
    return localPushData;
  }

  public final PushData getLatestPushData(String paramString)
  {
    PushData localPushData = null;
    if (this.service == null)
      return localPushData;
    Bundle localBundle1 = new Bundle();
    localBundle1.putString("pkg", paramString);
    Bundle localBundle2 = invokeCommand(0, localBundle1);
    if (localBundle2 != null)
      localPushData = new PushData(localBundle2);
    return localPushData;
  }

  public final List getPushDataList(String paramString)
  {
    ArrayList localArrayList = new ArrayList();
    if (this.service == null)
      return localArrayList;
    // A null package falls back to the own package only when mContext is set.
    if ((paramString == null) && (this.mContext != null))
      paramString = this.mContext.getPackageName();
    Bundle localBundle1 = new Bundle();
    localBundle1.putString("pkg", paramString);
    Bundle[] arrayOfBundle = invokeCommandArray(8, localBundle1);
    if (arrayOfBundle != null)
    {
      int i = arrayOfBundle.length;
      for (int j = 0; j < i; j++)
      {
        Bundle localBundle2 = arrayOfBundle[j];
        localArrayList.add(new PushData(localBundle2));
      }
    }
    return localArrayList;
  }

  public final PushData getPushDataById(int paramInt, String paramString)
  {
    PushData localPushData = null;
    if (this.service == null)
      return localPushData;
    Bundle localBundle1 = new Bundle();
    localBundle1.putString("pkg", paramString);
    localBundle1.putInt("id", paramInt);
    Bundle localBundle2 = invokeCommand(6, localBundle1);
    if (localBundle2 != null)
      localPushData = new PushData(localBundle2);
    return localPushData;
  }

  public final int getPushState(PushData paramPushData, String paramString)
  {
    int i = 0;
    if ((paramPushData == null) || (this.mContext == null))
      return i;
    if (paramString == null)
      paramString = this.mContext.getPackageName();
    // The id is sent as an int, and the cast keeps only the low 32 bits of the long.
    // removePushData does the same.
    int j = (int)paramPushData.id;
    Bundle localBundle1 = new Bundle();
    localBundle1.putInt("id", j);
    localBundle1.putString("pkg", paramString);
    Bundle localBundle2 = invokeCommand(17, localBundle1);
    if (localBundle2 != null)
      i = localBundle2.getInt("res");
    return i;
  }

  /**
   * No service check is made here. Only the first returned bundle is used.
   */
  public final PushPkgUnit getPkgUnit(String paramString)
  {
    PushPkgUnit localPushPkgUnit = null;
    Bundle localBundle1 = new Bundle();
    localBundle1.putString("pkg", paramString);
    Bundle[] arrayOfBundle = invokeCommandArray(14, localBundle1);
    if ((arrayOfBundle != null) && (arrayOfBundle.length > 0))
      localPushPkgUnit = new PushPkgUnit(this.mContext, arrayOfBundle[0]);
    return localPushPkgUnit;
  }

  @Override
  protected final void onCommandReceived(CmdMessage paramCmdMessage)
  {
    super.onCommandReceived(paramCmdMessage);
    // Command 2 carries download progress for a package. Command 21 reports that the key map
    // finished loading.
    if (paramCmdMessage.getCmd() == 2)
    {
      Bundle localBundle = paramCmdMessage.getDataBundle();
      if (localBundle != null)
      {
        // The package comes from the message, and the task state comes from its data bundle.
        // Nothing is reported without a package.
        String str = paramCmdMessage.getString("pkg");
        if (str != null)
        {
          DownloadFileTask localDownloadFileTask = new DownloadFileTask(localBundle);
          if (this.downloadListener != null)
            this.downloadListener.onDownloadProcessChanged(localDownloadFileTask.taskId, localDownloadFileTask.state, str, localDownloadFileTask);
        }
      }
    }
    else if ((paramCmdMessage.getCmd() == 21) && (this.keyMapUpdateListener != null))
    {
      this.keyMapUpdateListener.onControllerKeyMapLoadComplete();
    }
  }

  public final int removePushData(PushData paramPushData, String paramString)
  {
    int i = 0;
    if ((paramPushData == null) || (this.mContext == null))
      return i;
    if (paramString == null)
      paramString = this.mContext.getPackageName();
    int j = (int)paramPushData.id;
    Bundle localBundle1 = new Bundle();
    localBundle1.putInt("id", j);
    localBundle1.putString("pkg", paramString);
    Bundle localBundle2 = invokeCommand(16, localBundle1);
    if (localBundle2 != null)
      i = localBundle2.getInt("res");
    return i;
  }

  /**
   * The commands from here on are one-way: they use sendCommand and return no result.
   */
  public final void saveKeyValue(String paramString1, String paramString2)
  {
    CmdMessage localCmdMessage = new CmdMessage(5);
    localCmdMessage.putString("key", paramString1);
    localCmdMessage.putString("value", paramString2);
    sendCommand(localCmdMessage);
  }

  public final void stopPushData(PushData paramPushData, String paramString)
  {
    if (paramPushData == null)
    {
      Log.e(this.TAG, "Why push data is null when stop?");
      return;
    }
    CmdMessage localCmdMessage = new CmdMessage(4);
    localCmdMessage.putLong("dataid", paramPushData.id);
    localCmdMessage.putString("pkg", paramString);
    sendCommand(localCmdMessage);
  }

  public final void deletePushFiles(int paramInt, boolean paramBoolean, String paramString)
  {
    CmdMessage localCmdMessage = new CmdMessage(7);
    localCmdMessage.putInt("dataid", paramInt);
    // The flag is added only when the message has a data bundle.
    if (localCmdMessage.data != null)
      localCmdMessage.data.putBoolean("isIncludeFile", paramBoolean);
    localCmdMessage.putString("pkg", paramString);
    sendCommand(localCmdMessage);
  }

  /**
   * Returns null for a null device name or when the service is not enabled.
   */
  public final ControllerDeviceInfo getControllerInfo(String paramString)
  {
    ControllerDeviceInfo localControllerDeviceInfo = null;
    if ((paramString == null) || (!isServiceEnable()))
      return localControllerDeviceInfo;
    Bundle localBundle1 = new Bundle();
    localBundle1.putString("deviceName", paramString);
    localBundle1.putString("pkg", this.mContext.getPackageName());
    Bundle localBundle2 = invokeCommand(19, localBundle1);
    if (localBundle2 != null)
      localControllerDeviceInfo = new ControllerDeviceInfo(localBundle2);
    return localControllerDeviceInfo;
  }
}
