/*
 * Minimal resource setup for reading the native config: runs its native init, clears the inherited
 * resourceMap and registers only the raw conf resource as "conf.bin".
 */
package com.minolio.fishparty.update;

import android.content.Context;
import android.content.res.Resources;

import com.minolio.fishparty.ResLoader;
import com.wellemex.ledou.R;

class ResLoaderGameConf extends ResLoader {
    public static native void nativeInit();

    static void initMini(Context context) {
        nativeInit();
        resourceMap.clear();
        Resources res = context.getResources();
        resourceMap.put("conf.bin", res.openRawResourceFd(R.raw.conf));
    }
}
