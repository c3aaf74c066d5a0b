/*
 * Gives drivers the shared Context and finds a driver by its type number.
 */
package com.brisato.lib.external;

import android.content.Context;

public interface IDeviceManager {
	Context getContext();

	IDeviceDriver getDriverByType(int type);
}
