/*
 * Holds one image entry to show: its URL, local file, target, location, source, type and beacon
 * lists. It can be built empty, from a ShowRequestInfo, or from a '#'-separated string.
 */
package com.brisato.lib.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ShowInfo {
	public enum ShowState { WAIT_INFO, DOWNLOAD_IMG, SHOW_IMG }
	public enum AppStartType {
		START_APP(0);

		AppStartType(int value) {
		}
	}

	String target;
	String imageUrl;
	File imageFile;
	List beaconsList = new ArrayList();
	List pendingBeacons = new ArrayList();

	int loadCount = 0;
	int retryCount = 0;

	int location;

	String source = "Unknown";
	int type = 0;

	boolean isShown = false;

	private ShowRequestInfo request;

	public ShowInfo() {
		super();
		ShowState state = ShowState.WAIT_INFO;
	}

	public ShowInfo(ShowRequestInfo request) {
		super();
		ShowState state = ShowState.WAIT_INFO;
		this.request = request;
	}

	/**
	 * "u#/p/i.png#t#2#s#1" gives imageUrl u, file /p/i.png, target t, location 2, source s and
	 * type 1. With fewer than six fields nothing is set, so source stays "Unknown" and type stays
	 * 0. A non-numeric fourth field leaves url, file and target set and location 0.
	 */
	public ShowInfo(String info) {
		ShowState state = ShowState.WAIT_INFO;
		if (info != null) {
			String[] arinfo = info.split("#");
			try {
				if (arinfo.length >= 6) {
					this.imageUrl = arinfo[0];
					this.imageFile = new File(arinfo[1]);
					this.target = arinfo[2];
					this.location = Integer.parseInt(arinfo[3]);
					this.source = arinfo[4];
					this.type = Integer.parseInt(arinfo[5]);
					state = ShowState.SHOW_IMG;
				}

			} catch (Exception ex) {
				// malformed entry, keep what was parsed so far
			}
		}
	}

	@Override
	public String toString() {
		return "ShowInfo [imageUrl=" + imageUrl + ", imageFile=" + imageFile
				+ ", beaconsList=" + beaconsList + ", target=" + target
				+ ", location=" + location + ", source=" + source + ", type="
				+ type + ", isShown=" + isShown + ", request=" + request + "]";
	}

}
