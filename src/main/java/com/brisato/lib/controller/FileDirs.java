package com.brisato.lib.controller;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Folders of the SDK under the app's files dir. Every path returned ends in "/".
 */
public final class FileDirs {
	/** The key map in use, relative to getFilesRoot. */
	public static final String KEY_MAP_FILE_NAME = "controller_keymap.xml";
	/** Name of a key map download; it lands in getKeymapDir and is renamed into place. */
	public static String keymapFileName = KEY_MAP_FILE_NAME;

	private FileDirs() {
	}

	public static String getFilesRoot(Context context) {
		if (context == null) {
			return null;
		}
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	public static String getDirPath(Context context, String name) {
		String root = getFilesRoot(context);
		if (root == null) {
			return null;
		}
		String path = root + name + "/";
		new File(path).mkdirs();
		return path;
	}

	public static String getKeymapDir(Context context) {
		return getDirPath(context, "keymap");
	}

	public static String getTouchConfigDir(Context context) {
		return getDirPath(context, "touch");
	}

	public static String getApkDir(Context context) {
		return getDirPath(context, "apk");
	}

	public static void deleteFilesWithSuffix(String dir, String suffix) {
		if (dir == null || suffix == null) {
			return;
		}
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile() && f.getName().endsWith(suffix)) {
				f.delete();
			}
		}
	}

	/**
	 * Lines of an asset, trimmed, without blank and "#" lines; null when the asset is absent.
	 */
	public static List<String> readConfigList(Context context, String file) {
		List<String> list = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					list.add(line);
				}
			}
		} catch (IOException e) {
			GlobalLog.v("NO CONFIG: " + file);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return list;
	}
}
