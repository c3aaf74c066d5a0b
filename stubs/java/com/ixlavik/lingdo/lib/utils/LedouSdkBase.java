// Stand-in for the publisher plug-in library's plug-in base class: turns each outcome into one
// PluginCallback result; a null callback does nothing.
package com.ixlavik.lingdo.lib.utils;

import com.ixlavik.lingdo.plugin.PluginCallback;

import java.util.Map;

public abstract class LedouSdkBase {

    private static void report(PluginCallback cb, int code, Object data) {
        if (cb != null) {
            cb.onResult(code, data);
        }
    }

    public void initLedouSdkSuccess(PluginCallback cb) {
        report(cb, PluginCallback.INIT_SUCCESS, null);
    }

    public void initLedouSdkError(PluginCallback cb) {
        report(cb, PluginCallback.INIT_FAILED, null);
    }

    public void loginLedouSdkSuccess(PluginCallback cb, Map<String, String> info) {
        report(cb, PluginCallback.LOGIN_SUCCESS, info);
    }

    public void loginLedouSdkError(PluginCallback cb, String msg) {
        report(cb, PluginCallback.LOGIN_FAILED, msg);
    }

    public void logoutLedouSdk(PluginCallback cb) {
        report(cb, PluginCallback.LOGOUT, null);
    }

    public void payLedouSdkSuccess(PluginCallback cb) {
        report(cb, PluginCallback.PAY_SUCCESS, null);
    }

    public void payLedouSdkError(PluginCallback cb) {
        report(cb, PluginCallback.PAY_FAILED, null);
    }

    public void payLedouSdkCancel(PluginCallback cb) {
        report(cb, PluginCallback.PAY_CANCEL, null);
    }

    public void exitLedouSdkDirect(PluginCallback cb) {
        report(cb, PluginCallback.EXIT_DIRECT, null);
    }

    public void exitLedouSdkNoConfirmDialog(PluginCallback cb) {
        report(cb, PluginCallback.EXIT_NO_CONFIRM_DIALOG, null);
    }
}
