// Stand-in for the publisher SDK facade: hosts the channel plug-in
// com.ixlavik.lingdo.channel.XXHelperSDK, forwards each call to it and turns its PluginCallback
// results into the game's listener calls. No server and no network of its own.
package com.ixlavik.lingdo.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixlavik.lingdo.common.bean.UserInfo;
import com.ixlavik.lingdo.lib.config.ConfigManager;
import com.ixlavik.lingdo.plugin.PluginCallback;
import com.ixlavik.lingdo.plugin.interfaces.ISdkPluginApi;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class IdsLingdo {

    public interface InitListener {
        void onSuccess();

        void onError(String msg);
    }

    public interface OnGameExitCallBack {
        void onGameExit();

        void onNoConfirmDialogExit();
    }

    public interface LoginListener {
        void onSuccess(UserInfo u);

        void onLogout();

        void onFailed(int code, String msg);

        void onCancel();
    }

    public interface ChargeListener {
        void onSuccess(String sdkOrderID, String extrasParams);

        void onFailed(int code, String message);

        void onCancel();
    }

    public interface OnCallBack {
        void onComplete();
    }

    public static class Settings {
        final String appId;
        final String appKey;

        public Settings(String appId, String appKey) {
            this.appId = appId;
            this.appKey = appKey;
        }
    }

    private static final String PLUGIN = "com.ixlavik.lingdo.channel.XXHelperSDK";
    private static final int FAILED = -1;

    private static ISdkPluginApi plugin;
    private static Settings settings;
    private static InitListener initListener;
    private static LoginListener loginListener;
    private static OnGameExitCallBack exitNotify;

    /** The one callback for init, login, logout, change-account, exit and dashboard. */
    private static final PluginCallback HOST = new PluginCallback() {
        @Override
        public void onResult(int code, Object data) {
            switch (code) {
                case INIT_SUCCESS:
                    if (initListener != null) {
                        initListener.onSuccess();
                    }
                    break;
                case INIT_FAILED:
                    if (initListener != null) {
                        initListener.onError("init failed");
                    }
                    break;
                case LOGIN_SUCCESS:
                    if (loginListener != null) {
                        loginListener.onSuccess(userInfo((Map<?, ?>) data));
                    }
                    break;
                case LOGIN_FAILED:
                    if (loginListener != null) {
                        loginListener.onFailed(FAILED, (String) data);
                    }
                    break;
                case LOGOUT:
                    if (loginListener != null) {
                        loginListener.onLogout();
                    }
                    break;
                case EXIT_DIRECT:
                    if (exitNotify != null) {
                        exitNotify.onGameExit();
                    }
                    break;
                case EXIT_NO_CONFIRM_DIALOG:
                    if (exitNotify != null) {
                        exitNotify.onNoConfirmDialogExit();
                    }
                    break;
            }
        }
    };

    private IdsLingdo() {
    }

    private static synchronized ISdkPluginApi plugin() {
        if (plugin == null) {
            try {
                plugin = (ISdkPluginApi) Class.forName(PLUGIN).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("channel plug-in not found: " + PLUGIN, e);
            }
        }
        return plugin;
    }

    /** Built from the sign-in URL the plug-in reports (uin, token) and the app id. */
    private static UserInfo userInfo(Map<?, ?> data) {
        Uri url = Uri.parse(String.valueOf(data.get("login_oauth_url")));
        UserInfo u = new UserInfo();
        u.openId = url.getQueryParameter("uin");
        u.sessionId = url.getQueryParameter("token");
        u.gameId = settings == null ? null : settings.appId;
        return u;
    }

    public static void setInitListener(InitListener l) {
        initListener = l;
    }

    public static void setLoginListener(LoginListener l) {
        loginListener = l;
    }

    public static void setExitNotify(OnGameExitCallBack cb) {
        exitNotify = cb;
    }

    public static void initialize(Context context, Settings s) {
        settings = s;
        plugin().init(context, new HashMap<String, Object>(), HOST);
    }

    public static void onCreate(Context context, Bundle b) {
        plugin().onCreate(context, b);
    }

    public static void onStart(Context context) {
        plugin().onStart(context);
    }

    public static void onRestart(Context context) {
        plugin().onRestart(context);
    }

    public static void onResume(Context context) {
        plugin().onResume(context);
    }

    public static void onPause(Context context) {
        plugin().onPause(context);
    }

    public static void onStop(Context context) {
        plugin().onStop(context);
    }

    public static void onDestroy(Context context) {
        plugin().onDestroy(context);
    }

    public static void onSaveInstanceState(Context context, Bundle b) {
        plugin().onSaveInstanceState(context, b);
    }

    public static void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        plugin().onActivityResult(requestCode, resultCode, data);
    }

    public static void onNewIntent(Intent intent) {
        plugin().onNewIntent(intent);
    }

    public static void showFloatView(Context context) {
        plugin().showFloatView(context);
    }

    public static void dismissFloatView(Context context) {
        plugin().dismissFloatView(context);
    }

    public static void login(Context context) {
        plugin().showLoginView(context, new HashMap<String, Object>(), HOST);
    }

    public static void logout(Context context) {
        plugin().logout(context, HOST);
    }

    public static void changeAccount(Activity activity) {
        plugin().changeAccount(activity, HOST);
    }

    public static boolean isFuncSupport(int id) {
        return plugin().isFuncSupport(id);
    }

    /**
     * Translates the game's order to the plug-in's keys: wapMoney as a Float, product_des as
     * productDes, and an order id made here, which is returned as sdkOrderID.
     */
    public static void charge(Context context, Map<Object, Object> order, final ChargeListener l) {
        Map<String, Object> info = new HashMap<String, Object>();
        for (Map.Entry<Object, Object> e : order.entrySet()) {
            info.put(String.valueOf(e.getKey()), e.getValue());
        }
        info.put("wapMoney", Float.valueOf(String.valueOf(order.get("wapMoney"))));
        info.put("productDes", order.get("product_des"));
        final String orderId = UUID.randomUUID().toString();
        info.put("orderId", orderId);
        final String extras = (String) order.get("extral_info");
        plugin().pay(context, info, new PluginCallback() {
            @Override
            public void onResult(int code, Object data) {
                switch (code) {
                    case PAY_SUCCESS:
                        l.onSuccess(orderId, extras);
                        break;
                    case PAY_FAILED:
                        l.onFailed(FAILED, "pay failed");
                        break;
                    case PAY_CANCEL:
                        l.onCancel();
                        break;
                }
            }
        });
    }

    public static String getChannelId() {
        return ConfigManager.getInstance().getChannelId();
    }

    public static void setExtraBundle(Bundle bundle) {
        plugin().setExtraBundle(bundle);
    }

    /** The plug-in's user center reports nothing, so onComplete is not called here. */
    public static void showDashboard(Context context, OnCallBack cb) {
        plugin().enterPlatform(context, HOST);
    }

    public static void releaseSdkResource(Context context) {
        plugin().releaseSdkResource(context);
    }

    public static void exit(Context context) {
        plugin().exit(context, HOST);
    }
}
