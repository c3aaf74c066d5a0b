/*
 * Carries one integer command plus its arguments in a single Bundle, which CmdServiceManager sends
 * as is. The command is also stored under "cmd", so a message rebuilt from a received bundle gets
 * the same command back. A null bundle gives command -1 and no storage; after that, puts are
 * ignored and gets return fallback values.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

public final class CmdMessage {

    private int cmd;
    public Bundle data;// 数据统统存放于此


    /**
     * 根据命令号构造消息
     *
     * @param cmd
     */
    public CmdMessage(int cmd) {
        this.cmd = cmd;

        data = new Bundle();
        data.putInt("cmd", cmd);
    }

    public CmdMessage(Bundle bundle) {
        if (bundle == null) {
            this.cmd = -1;
            this.data = null;

        } else {
            this.cmd = (bundle.getInt("cmd"));
            this.data = bundle;
        }
    }


    public final int getCmd() {
        return cmd;
    }

    public final Bundle getDataBundle() {
        return data == null ? null : data.getBundle("data_bundle");
    }


    public final int getInt(String key) {
        if (data != null) {
            // Two fallbacks tell the cases apart: -2 when the key is absent and -3 when there is
            // no bundle at all. A stored -2 or -3 looks the same as these.
            return data.getInt(key, -2);
        }
        return -3;
    }


    public final long getLong(String key) {
        return data == null ? -1L : data.getLong(key);
    }

    public final String getString(String key) {
        return data == null ? null : data.getString(key);
    }


    public final void putInt(String key, int o) {
        if (data != null) {
            data.putInt(key, o);
        }
    }

    public final void putLong(String key, long o) {
        if (data != null) {
            data.putLong(key, o);
        }
    }

    public final void putString(String key, String text) {
        if (data != null) {
            data.putString(key, text);
        }
    }

    public final void setData(Bundle bundle) {
        if (data != null) data.putBundle("data_bundle", bundle);
    }
}
