// Stand-in for the publisher plug-in library's result callback: the contract between the
// LedouSdkBase and IdsLingdo stand-ins.
package com.ixlavik.lingdo.plugin;

public interface PluginCallback {
    int INIT_SUCCESS = 1;
    int INIT_FAILED = 2;
    int LOGIN_SUCCESS = 3;
    int LOGIN_FAILED = 4;
    int LOGOUT = 5;
    int PAY_SUCCESS = 6;
    int PAY_FAILED = 7;
    int PAY_CANCEL = 8;
    int EXIT_DIRECT = 9;
    int EXIT_NO_CONFIRM_DIALOG = 10;

    void onResult(int code, Object data);
}
