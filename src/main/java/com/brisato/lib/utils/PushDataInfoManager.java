package com.brisato.lib.utils;

import android.content.Context;
import android.util.Log;

import com.brisato.lib.BTUtil;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps one PushPkgUnit per package name. The set of names is saved as a "|"-separated string
 * under "unit_list" in the "push_service" preferences.
 */
public final class PushDataInfoManager
{
  private Context mContext;
  Map<String, PushPkgUnit> pkgUnits;
  private SharedPrefsHelper prefs;

  public PushDataInfoManager(Context paramContext)
  {
    // Holds the application context, so a passed Activity is not kept alive by this manager.
    this.mContext = paramContext.getApplicationContext();
    // Hashtable rejects null keys and values, so every put here needs a non-null package name and
    // unit.
    this.pkgUnits = new Hashtable<String, PushPkgUnit>();
    this.prefs = new SharedPrefsHelper(paramContext, "push_service");
  }

  /**
   * A new package gets a unit and the saved list is rewritten. For a known package only the gid
   * changes, and the list is not saved again.
   */
  public final void addPkgUnit(String paramString1, String paramString2)
  {
    if (!this.pkgUnits.containsKey(paramString1))
    {
      PushPkgUnit localPushPkgUnit = new PushPkgUnit(this.mContext, paramString1);
      localPushPkgUnit.setApkCode(BTUtil.getAPKVersion(this.mContext, paramString1));
      localPushPkgUnit.setChannelCode(BrisatoConfig.getInstance().CHANNEL_CODE);
      localPushPkgUnit.setVersionId(BrisatoConfig.getInstance().BRISATO_CODE);
      localPushPkgUnit.setGid(paramString2);
      this.pkgUnits.put(paramString1, localPushPkgUnit);
      Log.v("PushDataInfoManager", "ADD UNIT: " + localPushPkgUnit);
      saveUnitList();
    }
    else
    {
      PushPkgUnit localPushPkgUnit = this.pkgUnits.get(paramString1);
      if (localPushPkgUnit != null)
      {
        GlobalLog.v("UPDATE GID: " + paramString2);
        localPushPkgUnit.setGid(paramString2);
      }
    }
  }

  public final void loadPushData()
  {
    // The stored form is each name followed by "|", e.g. "a.b|c.d|". split drops trailing empty
    // strings, and an empty entry from "" is skipped below.
    String str = this.prefs.getString("unit_list");
    if (str == null)
      return;
    String[] arrayOfString = str.split("\\|");
    // The map is cleared only once a stored list exists. With no key, the in-memory units stay as
    // they are.
    this.pkgUnits.clear();
    if ((arrayOfString != null) && (arrayOfString.length > 0))
    {
      int i = arrayOfString.length;
      for (int j = 0; j < i; j++)
      {
        String str2 = arrayOfString[j];
        if ((str2 == null) || (str2.length() <= 0))
          continue;
        // Reloaded units are built from the name alone. The apk, channel and version setters used
        // in addPkgUnit are not applied here.
        PushPkgUnit localPushPkgUnit2 = new PushPkgUnit(this.mContext, str2);
        this.pkgUnits.put(str2, localPushPkgUnit2);
      }
    }
    // always keep a unit for the own package
    if (this.pkgUnits.size() == 0)
    {
      PushPkgUnit localPushPkgUnit1 = new PushPkgUnit(this.mContext, this.mContext.getPackageName());
      this.pkgUnits.put(localPushPkgUnit1.packageName, localPushPkgUnit1);
    }
  }

  public final void saveUnitList()
  {
    List<PushPkgUnit> localList = getUnitList();
    // An empty map saves "". On the next load that yields no units, so only the own package is
    // added.
    String str = "";
    if (localList != null)
    {
      Iterator<PushPkgUnit> localIterator = localList.iterator();
      while (true)
      {
        if (!localIterator.hasNext())
          break;
        PushPkgUnit localPushPkgUnit = localIterator.next();
        if (localPushPkgUnit == null)
          continue;
        str = str + localPushPkgUnit.packageName + "|";
      }
    }
    this.prefs.putString("unit_list", str);
  }

  final int checkPushAllowed(PushData paramPushData, String paramString)
  {
    // Returns 1 in debug builds, otherwise the unit's checkGenUpdate result. Returns 0 when there
    // is no unit.
    int i;
    // debug builds always allow
    if (BrisatoConfig.getInstance().DEBUG)
    {
      i = 1;
    }
    else
    {
      PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
      i = localPushPkgUnit != null ? localPushPkgUnit.checkGenUpdate(paramPushData) : 0;
    }
    return i;
  }

  public final void cleanOldFiles(String paramString)
  {
    // 7200000 ms is 2 hours. The 86400000 ms below is 24 hours.
    long l1 = this.prefs.getLong("is_check_files");
    // runs at most once every two hours
    if (System.currentTimeMillis() - l1 < 7200000L)
      return;
    // The timestamp is written before the scan, so a scan that stops early still waits two hours
    // before the next run.
    this.prefs.putLong("is_check_files", System.currentTimeMillis());
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
    if (localPushPkgUnit == null)
      return;
    File localFile1 = new File(localPushPkgUnit.filesDir);
    if (!localFile1.exists())
      return;
    // apk files without push data, older than one day
    File[] arrayOfFile2 = localFile1.listFiles();
    if ((arrayOfFile2 != null) && (arrayOfFile2.length > 0))
    {
      int i7 = arrayOfFile2.length;
      for (int j = 0; j < i7; j++)
      {
        File localFile3 = arrayOfFile2[j];
        String str2 = localFile3.getName();
        if ((!str2.endsWith(".apk")) && (!str2.endsWith(".temp")))
          continue;
        // Names take the form "<id>.apk" or "<id>.temp". The id is cut at the first dot, so
        // "12.3.apk" gives 12, and a leading dot skips the file.
        int i9 = str2.indexOf(".");
        if (i9 <= 0)
          continue;
        String str3 = str2.substring(0, str2.indexOf("."));
        try
        {
          // A non-numeric prefix throws NumberFormatException. It is caught and the file is kept.
          long l5 = Long.parseLong(str3);
          if ((l5 <= 0L) || (localPushPkgUnit.getPushData(l5) != null) || (System.currentTimeMillis() - localFile3.lastModified() < 86400000L))
            continue;
          localFile3.delete();
        }
        catch (Exception localException2)
        {
          localException2.printStackTrace();
        }
      }
    }
    // image files without push data
    File[] arrayOfFile3 = new File(localPushPkgUnit.imgDir).listFiles();
    if ((arrayOfFile3 != null) && (arrayOfFile3.length > 0))
    {
      int i2 = arrayOfFile3.length;
      for (int i3 = 0; i3 < i2; i3++)
      {
        File localFile4 = arrayOfFile3[i3];
        String str1 = localFile4.getName();
        if ((!str1.endsWith(".png")) && (!str1.endsWith(".temp")))
          continue;
        int i4 = str1.indexOf(".");
        if (i4 <= 0)
          continue;
        String str4 = str1.substring(0, str1.indexOf("."));
        try
        {
          long l2 = Long.parseLong(str4);
          if ((l2 <= 0L) || (localPushPkgUnit.getPushData(l2) != null))
            continue;
          localFile4.delete();
        }
        catch (Exception localException1)
        {
          localException1.printStackTrace();
        }
      }
    }
  }

  public final void clearPushDataByPackageName(String paramString)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
    if (localPushPkgUnit != null)
      localPushPkgUnit.clearPushDataByPackageName(paramString);
  }

  public final List<PushData> getAllPushData(String paramString)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
    return localPushPkgUnit != null ? localPushPkgUnit.getAllPushData() : new ArrayList<PushData>();
  }

  public final List<PushData> getBigImgList(String paramString)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
    return localPushPkgUnit != null ? localPushPkgUnit.getBigImgList() : new ArrayList<PushData>();
  }

  /**
   * The argument is ignored and the own package's unit is always used. "N0000" is returned only
   * when mContext is null.
   */
  public final String getChannelCode(String paramString)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(null);
    return localPushPkgUnit != null ? localPushPkgUnit.getChannelCode() : "N0000";
  }

  public final PushData getInstallMsg()
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(this.mContext.getPackageName());
    return localPushPkgUnit != null ? localPushPkgUnit.getInstallMsg() : null;
  }

  final int getPushStatus(PushData paramPushData, String paramString)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
    return localPushPkgUnit != null ? localPushPkgUnit.checkPushData(paramPushData) : 0;
  }

  /**
   * A null name means the own package. While mContext is set this never returns null: an unknown
   * name gets a new unit in the map, but it is not added to the saved list.
   */
  public final PushPkgUnit getPkgUnit(String paramString)
  {
    PushPkgUnit localPushPkgUnit1;
    if (this.mContext == null)
    {
      localPushPkgUnit1 = null;
    }
    else
    {
      if (paramString == null)
        paramString = this.mContext.getPackageName();
      localPushPkgUnit1 = this.pkgUnits.get(paramString);
      if (localPushPkgUnit1 == null)
      {
        localPushPkgUnit1 = new PushPkgUnit(this.mContext, paramString);
        this.pkgUnits.put(paramString, localPushPkgUnit1);
      }
    }
    return localPushPkgUnit1;
  }

  /**
   * Copies the values first, then returns the first unit's match in map iteration order.
   */
  public final PushData getPushData(long paramLong)
  {
    ArrayList<PushPkgUnit> localArrayList = new ArrayList<PushPkgUnit>();
    localArrayList.addAll(this.pkgUnits.values());
    Iterator<PushPkgUnit> localIterator = localArrayList.iterator();
    while (localIterator.hasNext())
    {
      PushPkgUnit localPushPkgUnit = localIterator.next();
      if (localPushPkgUnit == null)
        continue;
      PushData localPushData = localPushPkgUnit.getPushData(paramLong);
      if (localPushData != null)
        return localPushData;
    }
    return null;
  }

  public final PushData getPushData(long paramLong, String paramString)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
    return localPushPkgUnit == null ? null : localPushPkgUnit.getPushData(paramLong);
  }

  /**
   * Like setResId, this ignores the argument and uses the own package's unit.
   */
  public final int getResId(String paramString)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(null);
    return localPushPkgUnit != null ? localPushPkgUnit.getIconResId() : 0;
  }

  public final PushData getUpdateMsg(String paramString)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
    return localPushPkgUnit != null ? localPushPkgUnit.getUpdateMsg() : null;
  }

  public final List<PushPkgUnit> getUnitList()
  {
    ArrayList<PushPkgUnit> localArrayList = new ArrayList<PushPkgUnit>();
    localArrayList.addAll(this.pkgUnits.values());
    return localArrayList;
  }

  public final void loadPushData(String paramString)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
    if (localPushPkgUnit != null)
      localPushPkgUnit.loadPushData();
  }

  /**
   * getPkgUnit creates a missing unit, so removing an unknown package creates one, clears it,
   * drops it and saves the list.
   */
  public final void removePkgUnit(String paramString)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
    if (localPushPkgUnit != null)
    {
      localPushPkgUnit.clear();
      this.pkgUnits.remove(localPushPkgUnit.packageName);
      saveUnitList();
    }
  }

  /**
   * Negative ids are ignored. The id is removed from every unit, not only one package.
   */
  public final void removePushData(long paramLong, boolean paramBoolean)
  {
    if (paramLong < 0L)
      return;
    ArrayList<PushPkgUnit> localArrayList = new ArrayList<PushPkgUnit>();
    localArrayList.addAll(this.pkgUnits.values());
    Iterator<PushPkgUnit> localIterator = localArrayList.iterator();
    while (localIterator.hasNext())
    {
      PushPkgUnit localPushPkgUnit = localIterator.next();
      if (localPushPkgUnit == null)
        continue;
      localPushPkgUnit.removePushData(paramLong, paramBoolean);
    }
  }

  /**
   * Data with a negative id or type is dropped without notice. updatePushData applies the same
   * rule.
   */
  public final void savePushData(PushData paramPushData, String paramString)
  {
    if ((paramPushData == null) || (paramPushData.id < 0L) || (paramPushData.type < 0))
      return;
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
    if (localPushPkgUnit != null)
      localPushPkgUnit.savePushData(paramPushData);
  }

  public final void setApkCode(int paramInt, String paramString)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
    if (localPushPkgUnit != null)
      localPushPkgUnit.setApkCode(paramInt);
  }

  public final void setChannelCode(String paramString1, String paramString2)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString2);
    if (localPushPkgUnit != null)
      localPushPkgUnit.setChannelCode(paramString1);
  }

  public final void setResId(int paramInt, String paramString)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(null);
    if (localPushPkgUnit != null)
      localPushPkgUnit.setIconResId(paramInt);
  }

  public final void setVersionId(int paramInt, String paramString)
  {
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
    if (localPushPkgUnit != null)
      localPushPkgUnit.setVersionId(paramInt);
  }

  /**
   * Reloads from preferences first, so stored units win. A synced entry needs a package, a channel
   * and a versionId above 0, and existing units are never overwritten.
   */
  public final void syncPkgUnits(List<SyncComponentInfo> paramList)
  {
    loadPushData();
    Iterator<SyncComponentInfo> localIterator1 = paramList.iterator();
    while (localIterator1.hasNext())
    {
      SyncComponentInfo localSyncComponentInfo = localIterator1.next();
      String str1 = localSyncComponentInfo.packageName;
      String str2 = localSyncComponentInfo.channel;
      int i = localSyncComponentInfo.versionId;
      int j = localSyncComponentInfo.apkCode;
      if ((str1 == null) || (str2 == null) || (i <= 0) || (this.pkgUnits.containsKey(str1)))
        continue;
      PushPkgUnit localPushPkgUnit2 = new PushPkgUnit(this.mContext, str1);
      localPushPkgUnit2.setChannelCode(str2);
      localPushPkgUnit2.setVersionId(i);
      localPushPkgUnit2.setApkCode(j);
      this.pkgUnits.put(str1, localPushPkgUnit2);
    }
    // drop units of packages that are no longer installed
    Iterator<PushPkgUnit> localIterator2 = getUnitList().iterator();
    while (true)
    {
      if (!localIterator2.hasNext())
      {
        // The own package is re-added after the sweep and before saving, so the saved list is
        // never empty.
        if (!this.pkgUnits.containsKey(this.mContext.getPackageName()))
        {
          PushPkgUnit localPushPkgUnit1 = new PushPkgUnit(this.mContext, this.mContext.getPackageName());
          this.pkgUnits.put(localPushPkgUnit1.packageName, localPushPkgUnit1);
        }
        saveUnitList();
        return;
      }
      PushPkgUnit localPushPkgUnit3 = localIterator2.next();
      if ((localPushPkgUnit3.packageName != null) && (BTUtil.isExistApp(this.mContext, localPushPkgUnit3.packageName)))
        continue;
      localPushPkgUnit3.clear();
      this.pkgUnits.remove(localPushPkgUnit3.packageName);
    }
  }

  public final void updatePushData(PushData paramPushData, String paramString)
  {
    if ((paramPushData == null) || (paramPushData.id < 0L) || (paramPushData.type < 0))
      return;
    PushPkgUnit localPushPkgUnit = getPkgUnit(paramString);
    if (localPushPkgUnit != null)
      localPushPkgUnit.updatePushData(paramPushData);
  }
}
