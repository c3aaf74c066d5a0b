package com.brisato.lib.controller;

import android.content.Context;

import com.brisato.lib.BTUtil;

/**
 * The SDK's own texts; it ships no resources. Index as used by the callers, "" for unused ones.
 */
public final class ResourceUtils {
	private static final String[] ZH = { "确定要停止下载吗？", "下载失败", "准备下载…", "正在下载…", "正在下载更新…", "",
			"正在加载…", "", "更新", "", "", "提示" };
	private static final String[] EN = { "Stop the download?", "Download failed", "Preparing download…",
			"Downloading…", "Downloading update…", "", "Loading…", "", "Update", "", "", "Notice" };

	private ResourceUtils() {
	}

	public static String getString(Context context, int index) {
		String[] table = BTUtil.getCurrentLangType(context, true) == 1 ? ZH : EN;
		if (index < 0 || index >= table.length) {
			return "";
		}
		return table[index];
	}
}
