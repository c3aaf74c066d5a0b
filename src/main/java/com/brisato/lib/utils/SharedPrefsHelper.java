/*
 * Wraps one SharedPreferences file with typed getters and setters. A null context leaves prefs
 * null, so every getter returns its fallback and every setter does nothing. Writes go through
 * apply(), which updates memory at once and writes to disk in the background.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class SharedPrefsHelper {

    private Context mContext;
    private SharedPreferences prefs;
    private String prefName = "pref_base";

    /**
     * On Honeycomb and later MODE_MULTI_PROCESS is used so other processes can see changes when
     * the file is reloaded; older versions use MODE_PRIVATE. A null context leaves prefName at
     * "pref_base".
     */
    public SharedPrefsHelper(Context context, String prefName) {

        if (context == null)
            return;
        this.mContext = context;
        this.prefName = prefName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            prefs = mContext.getSharedPreferences(this.prefName,
                    Context.MODE_MULTI_PROCESS);
        } else {
            prefs = mContext
                    .getSharedPreferences(this.prefName, Context.MODE_PRIVATE);
        }
    }

    public String getString(String key) {
        return prefs != null ? prefs.getString(key, null) : null;
    }

    public int getInt(String key) {
        // A missing key gives -1, the same value as a stored -1; getIntOrDefault lets the caller
        // pick a different fallback.
        return prefs != null ? prefs.getInt(key, -1) : -1;
    }

    public int getIntOrDefault(String key, int defaultInt) {
        return prefs != null ? prefs.getInt(key, defaultInt) : defaultInt;
    }

    /**
     * Like getInt, a missing key and a stored -1 look the same.
     */
    public long getLong(String key) {
        return prefs != null ? prefs.getLong(key, -1) : -1;
    }

    public void putLong(String key, long value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    public void putBoolean(String key, boolean value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public void putString(String key, String value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
            editor.apply();
        }
    }

    public String getStringOrDefault(String key, String defaultString) {
        return prefs != null ? prefs.getString(key, defaultString)
                : defaultString;
    }

    public void putInt(String key, int value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    /**
     * Removes every key in this file only, not in other preference files.
     */
    public void clearAll() {
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        editor.apply();
    }

}
