/*
 * Keeps one PushPkgUnit per package name in a Hashtable. Only the set of names is persisted, as a
 * "|"-joined string under "unit_list" in the "push_service" preferences. Most per-package
 * operations go through getPkgUnit, which maps a null name to the own package, creates a missing
 * unit on the fly, and then delegates to that unit. Only addPkgUnit, removePkgUnit and
 * syncPkgUnits write the name list back. Units created just by lookup are therefore dropped when
 * loadPushData() rebuilds the map from a stored list. syncPkgUnits chains the steps: reload, add
 * synced packages, drop uninstalled ones, keep the own package, then save.
 */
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

public final class PushDataInfoManager
{
  private Context mContext;
  /**
   * Hashtable rejects null keys and values, so every name used as a key here must be non-null.
   */
  Map<String, PushPkgUnit> pkgUnits;
  private SharedPrefsHelper prefs;

  public PushDataInfoManager(Context context)
  {
    this.mContext = context.getApplicationContext();
    this.pkgUnits = new Hashtable<String, PushPkgUnit>();
    this.prefs = new SharedPrefsHelper(context, "push_service");
  }

  /**
   * A new unit is filled from the installed APK version and the global config, and then the list
   * is saved. For a known package only gid changes, and nothing is saved.
   */
  public final void addPkgUnit(String pkgName, String gid)
  {
    if (!this.pkgUnits.containsKey(pkgName))
    {
      PushPkgUnit unit = new PushPkgUnit(this.mContext, pkgName);
      unit.setApkCode(BTUtil.getAPKVersion(this.mContext, pkgName));
      unit.setChannelCode(BrisatoConfig.getInstance().CHANNEL_CODE);
      unit.setVersionId(BrisatoConfig.getInstance().BRISATO_CODE);
      unit.setGid(gid);
      this.pkgUnits.put(pkgName, unit);
      Log.v("PushDataInfoManager", "ADD UNIT: " + unit);
      saveUnitList();
    }
    else
    {
      PushPkgUnit unit = this.pkgUnits.get(pkgName);
      if (unit != null)
      {
        GlobalLog.v("UPDATE GID: " + gid);
        unit.setGid(gid);
      }
    }
  }

  public final void loadPushData()
  {
    String stored = this.prefs.getString("unit_list");
    // When nothing is stored, the current map is kept as it is.
    if (stored == null)
      return;
    // split takes a regex, so "|" is escaped. Trailing empty strings are dropped, so "a|b|" gives
    // a and b, and empty middle entries such as the one in "a||b" are skipped below.
    String[] names = stored.split("\\|");
    this.pkgUnits.clear();
    if ((names != null) && (names.length > 0))
    {
      int count = names.length;
      for (int n = 0; n < count; n++)
      {
        String name = names[n];
        if ((name == null) || (name.length() <= 0))
          continue;
        PushPkgUnit unit = new PushPkgUnit(this.mContext, name);
        this.pkgUnits.put(name, unit);
      }
    }
    // always keep a unit for the own package
    if (this.pkgUnits.size() == 0)
    {
      // Added only when the stored list yielded no names; a non-empty list that lacks the own
      // package leaves it out.
      PushPkgUnit ownUnit = new PushPkgUnit(this.mContext, this.mContext.getPackageName());
      this.pkgUnits.put(ownUnit.packageName, ownUnit);
    }
  }

  public final void saveUnitList()
  {
    List<PushPkgUnit> units = getUnitList();
    String joined = "";
    if (units != null)
    {
      Iterator<PushPkgUnit> iterator = units.iterator();
      while (true)
      {
        if (!iterator.hasNext())
          break;
        PushPkgUnit unit = iterator.next();
        if (unit == null)
          continue;
        // Every name gets a trailing "|", in Hashtable order: units a and b give "a|b|".
        joined = joined + unit.packageName + "|";
      }
    }
    this.prefs.putString("unit_list", joined);
  }

  final int checkPushAllowed(PushData data, String pkgName)
  {
    int result;
    // debug builds always allow
    if (BrisatoConfig.getInstance().DEBUG)
    {
      result = 1;
    }
    else
    {
      PushPkgUnit unit = getPkgUnit(pkgName);
      // Returns 0 when no unit is found, which getPkgUnit only reports when the context is null;
      // otherwise the unit's checkGenUpdate decides.
      result = unit != null ? unit.checkGenUpdate(data) : 0;
    }
    return result;
  }

  public final void cleanOldFiles(String pkgName)
  {
    long lastCheck = this.prefs.getLong("is_check_files");
    // runs at most once every two hours
    if (System.currentTimeMillis() - lastCheck < 7200000L)
      return;
    // The timestamp is stored before any work is done, so the two-hour wait also applies when the
    // unit or its directory is missing.
    this.prefs.putLong("is_check_files", System.currentTimeMillis());
    PushPkgUnit unit = getPkgUnit(pkgName);
    if (unit == null)
      return;
    File filesDir = new File(unit.filesDir);
    if (!filesDir.exists())
      return;
    // apk files without push data, older than one day
    File[] apkFiles = filesDir.listFiles();
    if ((apkFiles != null) && (apkFiles.length > 0))
    {
      int count = apkFiles.length;
      for (int n = 0; n < count; n++)
      {
        File file = apkFiles[n];
        String name = file.getName();
        if ((!name.endsWith(".apk")) && (!name.endsWith(".temp")))
          continue;
        int dot = name.indexOf(".");
        if (dot <= 0)
          continue;
        // The id is the text before the first dot, so "123.apk" and "123.old.apk" both give 123. A
        // name with a dot at index 0 is skipped. A non-numeric prefix throws
        // NumberFormatException, which is caught, so that file stays.
        String idText = name.substring(0, name.indexOf("."));
        try
        {
          long id = Long.parseLong(idText);
          // The file is deleted only when the id is positive and its unit holds no push data with
          // that id, besides the 86400000 ms age limit.
          if ((id <= 0L) || (unit.getPushData(id) != null) || (System.currentTimeMillis() - file.lastModified() < 86400000L))
            continue;
          file.delete();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    // image files without push data
    File[] imgFiles = new File(unit.imgDir).listFiles();
    if ((imgFiles != null) && (imgFiles.length > 0))
    {
      int count = imgFiles.length;
      for (int n = 0; n < count; n++)
      {
        File file = imgFiles[n];
        String name = file.getName();
        if ((!name.endsWith(".png")) && (!name.endsWith(".temp")))
          continue;
        int dot = name.indexOf(".");
        if (dot <= 0)
          continue;
        String idText = name.substring(0, name.indexOf("."));
        try
        {
          long id = Long.parseLong(idText);
          if ((id <= 0L) || (unit.getPushData(id) != null))
            continue;
          file.delete();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  public final void clearPushDataByPackageName(String pkgName)
  {
    PushPkgUnit unit = getPkgUnit(pkgName);
    if (unit != null)
      unit.clearPushDataByPackageName(pkgName);
  }

  public final List<PushData> getAllPushData(String pkgName)
  {
    PushPkgUnit unit = getPkgUnit(pkgName);
    return unit != null ? unit.getAllPushData() : new ArrayList<PushData>();
  }

  public final List<PushData> getBigImgList(String pkgName)
  {
    PushPkgUnit unit = getPkgUnit(pkgName);
    return unit != null ? unit.getBigImgList() : new ArrayList<PushData>();
  }

  public final String getChannelCode(String pkgName)
  {
    PushPkgUnit unit = getPkgUnit(null);
    return unit != null ? unit.getChannelCode() : "N0000";
  }

  public final PushData getInstallMsg()
  {
    PushPkgUnit unit = getPkgUnit(this.mContext.getPackageName());
    return unit != null ? unit.getInstallMsg() : null;
  }

  final int getPushStatus(PushData data, String pkgName)
  {
    PushPkgUnit unit = getPkgUnit(pkgName);
    return unit != null ? unit.checkPushData(data) : 0;
  }

  /**
   * Returns null only when the context is null. A missing unit is created and put in the map, but
   * it is not added to the saved name list.
   */
  public final PushPkgUnit getPkgUnit(String pkgName)
  {
    PushPkgUnit unit;
    if (this.mContext == null)
    {
      unit = null;
    }
    else
    {
      if (pkgName == null)
        pkgName = this.mContext.getPackageName();
      unit = this.pkgUnits.get(pkgName);
      if (unit == null)
      {
        unit = new PushPkgUnit(this.mContext, pkgName);
        this.pkgUnits.put(pkgName, unit);
      }
    }
    return unit;
  }

  public final PushData getPushData(long id)
  {
    // Iterates over a copy of the values, so changes to the Hashtable during the search do not
    // affect this loop. The first unit holding the id wins, in Hashtable order.
    ArrayList<PushPkgUnit> units = new ArrayList<PushPkgUnit>();
    units.addAll(this.pkgUnits.values());
    Iterator<PushPkgUnit> iterator = units.iterator();
    while (iterator.hasNext())
    {
      PushPkgUnit unit = iterator.next();
      if (unit == null)
        continue;
      PushData data = unit.getPushData(id);
      if (data != null)
        return data;
    }
    return null;
  }

  public final PushData getPushData(long id, String pkgName)
  {
    PushPkgUnit unit = getPkgUnit(pkgName);
    return unit == null ? null : unit.getPushData(id);
  }

  public final int getResId(String pkgName)
  {
    PushPkgUnit unit = getPkgUnit(null);
    return unit != null ? unit.getIconResId() : 0;
  }

  public final PushData getUpdateMsg(String pkgName)
  {
    PushPkgUnit unit = getPkgUnit(pkgName);
    return unit != null ? unit.getUpdateMsg() : null;
  }

  public final List<PushPkgUnit> getUnitList()
  {
    // Returns a snapshot copy; changing the returned list leaves the map untouched.
    ArrayList<PushPkgUnit> units = new ArrayList<PushPkgUnit>();
    units.addAll(this.pkgUnits.values());
    return units;
  }

  public final void loadPushData(String pkgName)
  {
    PushPkgUnit unit = getPkgUnit(pkgName);
    if (unit != null)
      unit.loadPushData();
  }

  public final void removePkgUnit(String pkgName)
  {
    // getPkgUnit creates the unit if it is absent, so in that case this clears and removes a
    // freshly made unit.
    PushPkgUnit unit = getPkgUnit(pkgName);
    if (unit != null)
    {
      unit.clear();
      this.pkgUnits.remove(unit.packageName);
      saveUnitList();
    }
  }

  public final void removePushData(long id, boolean deleteFiles)
  {
    // Negative ids are ignored. Otherwise every unit is asked to remove the id, since the owning
    // package is not known.
    if (id < 0L)
      return;
    ArrayList<PushPkgUnit> units = new ArrayList<PushPkgUnit>();
    units.addAll(this.pkgUnits.values());
    Iterator<PushPkgUnit> iterator = units.iterator();
    while (iterator.hasNext())
    {
      PushPkgUnit unit = iterator.next();
      if (unit == null)
        continue;
      unit.removePushData(id, deleteFiles);
    }
  }

  public final void savePushData(PushData data, String pkgName)
  {
    // Data with a negative id or type is rejected before any unit is created.
    if ((data == null) || (data.id < 0L) || (data.type < 0))
      return;
    PushPkgUnit unit = getPkgUnit(pkgName);
    if (unit != null)
      unit.savePushData(data);
  }

  public final void setApkCode(int apkCode, String pkgName)
  {
    PushPkgUnit unit = getPkgUnit(pkgName);
    if (unit != null)
      unit.setApkCode(apkCode);
  }

  public final void setChannelCode(String channel, String pkgName)
  {
    PushPkgUnit unit = getPkgUnit(pkgName);
    if (unit != null)
      unit.setChannelCode(channel);
  }

  public final void setResId(int iconResId, String pkgName)
  {
    PushPkgUnit unit = getPkgUnit(null);
    if (unit != null)
      unit.setIconResId(iconResId);
  }

  public final void setVersionId(int versionId, String pkgName)
  {
    PushPkgUnit unit = getPkgUnit(pkgName);
    if (unit != null)
      unit.setVersionId(versionId);
  }

  public final void syncPkgUnits(List<SyncComponentInfo> syncList)
  {
    // Reloads the map from the stored list first, so the sync works on what was last saved;
    // syncList must not be null.
    loadPushData();
    Iterator<SyncComponentInfo> syncIterator = syncList.iterator();
    while (syncIterator.hasNext())
    {
      SyncComponentInfo info = syncIterator.next();
      String pkgName = info.packageName;
      String channel = info.channel;
      int versionId = info.versionId;
      int apkCode = info.apkCode;
      // Entries are skipped when they lack a package or channel, have a versionId of 0 or less, or
      // name a package already present, so existing units keep their settings.
      if ((pkgName == null) || (channel == null) || (versionId <= 0) || (this.pkgUnits.containsKey(pkgName)))
        continue;
      PushPkgUnit unit = new PushPkgUnit(this.mContext, pkgName);
      unit.setChannelCode(channel);
      unit.setVersionId(versionId);
      unit.setApkCode(apkCode);
      this.pkgUnits.put(pkgName, unit);
    }
    // drop units of packages that are no longer installed
    Iterator<PushPkgUnit> unitIterator = getUnitList().iterator();
    while (true)
    {
      if (!unitIterator.hasNext())
      {
        // Once all units are checked, the own package is re-added if it was removed, and the
        // resulting list is saved.
        if (!this.pkgUnits.containsKey(this.mContext.getPackageName()))
        {
          PushPkgUnit ownUnit = new PushPkgUnit(this.mContext, this.mContext.getPackageName());
          this.pkgUnits.put(ownUnit.packageName, ownUnit);
        }
        saveUnitList();
        return;
      }
      PushPkgUnit unit = unitIterator.next();
      if ((unit.packageName != null) && (BTUtil.isExistApp(this.mContext, unit.packageName)))
        continue;
      unit.clear();
      this.pkgUnits.remove(unit.packageName);
    }
  }

  public final void updatePushData(PushData data, String pkgName)
  {
    // Applies the same rejection rules as savePushData.
    if ((data == null) || (data.id < 0L) || (data.type < 0))
      return;
    PushPkgUnit unit = getPkgUnit(pkgName);
    if (unit != null)
      unit.updatePushData(data);
  }
}
