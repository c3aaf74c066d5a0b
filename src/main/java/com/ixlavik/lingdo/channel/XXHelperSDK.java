package com.ixlavik.lingdo.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPPayResult;
import com.flamingo.sdk.access.GPSDKGamePayment;
import com.flamingo.sdk.access.GPSDKPlayerInfo;
import com.flamingo.sdk.access.IGPUploadPlayerInfoObsv;
import com.ixlavik.lingdo.lib.config.ConfigManager;
import com.ixlavik.lingdo.lib.utils.LedouSdkBase;
import com.ixlavik.lingdo.lib.utils.LogUtil;
import com.ixlavik.lingdo.plugin.PluginCallback;
import com.ixlavik.lingdo.plugin.interfaces.ISdkPluginApi;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Channel plugin that connects the GPApi SDK to the LedouSdkBase callbacks. Login and pay need a
 * successful init first.
 */
public class XXHelperSDK extends LedouSdkBase implements ISdkPluginApi {

    String logTag = getClass().getSimpleName(); // SDK LOG TAG
    /**
     * Only SdkInitObserver writes this flag. It becomes true on init code 0 and false on any other
     * code.
     */
    boolean initialized = false; // SDK 是否初始化
    /**
     * Set in init. onActivityResult and onNewIntent forward this saved Activity, so they depend on
     * init having run.
     */
    private Activity activity; // 当前Activity

    /**
     * Kept so that a "no login" pay result (-1) in PayResultTask can also report logout.
     */
    PluginCallback loginCallback = null;

    /**
     * One observer instance serves every player-info upload.
     */
    private IGPUploadPlayerInfoObsv uploadObserver = new UploadPlayerInfoObserver(this);

    /**
     * 获取渠道支付类型.
     *
     * @return 支付类型
     */
    @Override
    public int getPaymentMethod() {
        // Fixed channel payment type id that is returned to the caller.
        return 182;
    }

    /**
     * 初始化SDK.
     *
     * @param context      Context
     * @param info         Map
     * @param callback     回调
     */
    @Override
    public void init(Context context, Map<String, Object> info, PluginCallback callback) {
        LogUtil.log(logTag, "恭喜你我们到达了init");
        // The context must be an Activity, or the cast throws before any config is read.
        activity = (Activity) context;
        String appId = ConfigManager.getInstance().getValue("XXHelper_APPID"); // APP ID
        String appKey = ConfigManager.getInstance().getValue("XXHelper_APPKEY"); // APP Key
        LogUtil.log(logTag, "APP_ID:" + appId);
        // If APPID or APPKEY is missing, init reports an error and initialized stays false,
        // so login and pay are refused later.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            Log.i(logTag, "渠道参数不能为空");
            initLedouSdkError(callback);
        } else {

            // 设置是否开启debug日志
            GPApiFactory.getGPApi().setLogOpen(false);
            // 初始化SDK
            GPApiFactory.getGPApi().initSdk(context, appId, appKey, new SdkInitObserver(this, callback));
        }
    }

    /**
     * 显示登陆界面.
     *
     * @param context      Context
     * @param info         Map
     * @param callback     登陆回调
     */
    @Override
    public void showLoginView(Context context, Map<String, Object> info, PluginCallback callback) {
        LogUtil.log(logTag, "恭喜你->我们到达showLoginView");
        // Stored before the init check, so a later pay result can report logout even if this login
        // was refused.
        this.loginCallback = callback;
        // 登陆结果监听
        LoginObserver loginObserver = new LoginObserver(this, callback, context);

        try {
            // A login before init succeeds reports an error and does not call the SDK.
            if (initialized) {
                // 调用登陆接口
                GPApiFactory.getGPApi().login(context, loginObserver);
            } else {
                loginLedouSdkError(callback, "登陆失败：SDK 还未初始化");
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
            loginLedouSdkError(callback, "登陆失败");
        }
    }

    /**
     * 支付.
     *
     * @param context      Context
     * @param info         支付信息
     * @param callback     支付回调
     */
    @Override
    public void pay(Context context, Map<String, Object> info, PluginCallback callback) {
        LogUtil.log(logTag, "恭喜你->我们到达Pay");
        // Before init succeeds, pay does not call the SDK and reports a pay error.
        if (initialized) {
            Activity activity = (Activity) context;
            if (!(activity instanceof Activity)) {
                new RuntimeException("context in pay should be class of Activity");
            }
            PayObserver payObserver = new PayObserver(this, activity, callback);
            try {
                // 支付金额
                float payPrice = (Float) info.get("wapMoney");
                // Zero and negative amounts become 0, and trailing zeros are dropped. 6.0 gives
                // "6", 6.5 stays "6.5", and 100.0 gives "100" rather than "1E+2".
                String price = BigDecimal.valueOf(payPrice <= 0.0F ? 0.0F : payPrice).stripTrailingZeros().toPlainString();
                // 订单号
                String orderId = (String) info.get("orderId");
                // 商品名称
                String product_name = (String) info.get("productName") == null ? "Acme" : (String) info.get("productName");
                // 商品描述
                String productDes = (String) info.get("productDes") == null ? "Acme" : (String) info.get("productDes");
                LogUtil.log(logTag, "orderId/price/product_name/productDes:" + orderId + "?" + price + "?" + product_name + "?" + productDes);
                // Only whole-number strings reach buy. "6" passes; "6.5" does not and reports a
                // pay error instead.
                if (isInteger(price)) {
                    float f = Float.valueOf(price);
                    // The same orderId fills the serial number, the item id and the reserved
                    // field.
                    GPSDKGamePayment gPSDKGamePayment = new GPSDKGamePayment();
                    // 商品名称
                    gPSDKGamePayment.mItemName = product_name;
                    // 商品介绍
                    gPSDKGamePayment.mPaymentDes = productDes;
                    // 商品价格
                    gPSDKGamePayment.mItemPrice = f;
                    // 当前Activity
                    gPSDKGamePayment.mCurrentActivity = activity;
                    // 请求号
                    gPSDKGamePayment.mSerialNumber = orderId;
                    // 商品Id
                    gPSDKGamePayment.mItemId = orderId;
                    // 备注信息
                    gPSDKGamePayment.mReserved = orderId;
                    LogUtil.logDetail(logTag, gPSDKGamePayment.mReserved);
                    // 调用购买请求
                    // 当前购买的商品信息
                    // 支付请求监听结果
                    GPApiFactory.getGPApi().buy(gPSDKGamePayment, payObserver);
                } else {
                    payLedouSdkError(callback);
                }
            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
                // A null or non-Float wapMoney, or any failure in buy, ends here as a pay error.
                payLedouSdkError(callback);
            }
        } else {
            payLedouSdkError(callback);
        }
    }

    /**
     * 正则表达式判断是否是Integer类型
     *
     * @param str 判断的数字
     * @return 是否Integer
     */
    public static boolean isInteger(String str) {
        // Allows an optional sign followed by digits. "5", "+5" and "-5" match; "5.0" does not.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    @Override
    public void enterPlatform(Context context, PluginCallback callback) {
    }

    /**
     * 在UI线程处理支付结果.
     *
     * @param activity 用于切换到UI线程
     * @param result   支付结果
     * @param callback 用于回调
     */
    final void showPayResult(Activity activity, GPPayResult result, PluginCallback callback) {
        // Result handling is posted to the given Activity's UI thread, so caller callbacks run
        // there.
        PayResultTask task = new PayResultTask(this, result, callback);
        activity.runOnUiThread(task);
    }

    /**
     * 登出.
     *
     * @param context      Context
     * @param callback     登出回调
     */
    @Override
    public void logout(Context context, PluginCallback callback) {
        LogUtil.log(logTag, "恭喜你，我们到达logout");
        GPApiFactory.getGPApi().logout();
        // Logout is reported to the caller right away, without waiting for any SDK result.
        logoutLedouSdk(callback);
    }

    /**
     * 切换用户.
     *
     * @param ctx           Context
     * @param callback      账号切换回调类
     */
    @Override
    public void changeAccount(Activity ctx, PluginCallback callback) {

    }

    /**
     * 释放资源.
     *
     * @param context Context
     */
    @Override
    public void releaseSdkResource(Context context) {
        // Releasing resources here only sends the user to the home screen. NEW_TASK lets this
        // start from a non-Activity context.
        LogUtil.log("TAG", "恭喜你到达->releaseSdkResource");
        try {
            Intent it = new Intent(Intent.ACTION_MAIN);
            it.addCategory(Intent.CATEGORY_HOME);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } catch (Exception e) {
            Log.e(logTag, "releaseSdkResource 抛出异常！");
        }
    }

    /**
     * 退出游戏.
     *
     * @param context      Context
     * @param callback     退出回调
     */
    @Override
    public void exit(Context context, PluginCallback callback) {
        LogUtil.log("TAG", "恭喜你到达->exit");
        // The exit outcome is reported by ExitObserver, not by this method.
        GPApiFactory.getGPApi().exit(new ExitObserver(this, callback));
    }

    /**
     * 显示浮标.
     *
     * @param context Context
     */
    @Override
    public void showFloatView(Context context) {
        // Do Nothing.
    }

    /**
     * 隐藏浮标.
     *
     * @param context Context
     */
    @Override
    public void dismissFloatView(Context context) {
        // Do Nothing.
    }

    /**
     * 设置扩展Bundle传递信息.
     *
     * @param bundle Bundle
     */
    @Override
    public void setExtraBundle(Bundle bundle) {
        LogUtil.log(logTag, "setExtraBundle");
        // Only dataType 3 uploads role info. A missing dataType reads as 0 and falls to default.
        switch (bundle.getInt("dataType")) {
            case 3: {
                //传入参数对象
                GPSDKPlayerInfo playerInfo = new GPSDKPlayerInfo();
                //玩家等级
                playerInfo.mGameLevel = bundle.getString("roleLevel");
                //玩家Id
                playerInfo.mPlayerId = bundle.getString("roleId");
                //玩家昵称
                playerInfo.mPlayerNickName = bundle.getString("roleName");
                // Missing bundle keys leave these fields null, and they are sent anyway.
                playerInfo.mServerId = bundle.getString("serverId");
                playerInfo.mServerName = bundle.getString("serverName");
                LogUtil.log(logTag, "上报的信息为:" + playerInfo.mGameLevel + ";" + playerInfo.mPlayerId + ";" + playerInfo.mPlayerNickName + ";" + playerInfo.mServerId + ";" + playerInfo.mServerName);
                GPApiFactory.getGPApi().uploadPlayerInfo(playerInfo, uploadObserver);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean isFuncSupport(int funcId) {
        // Reports every feature id as unsupported.
        return false;
    }

    // ---------------------------  activity life cycle  -----------------------------------------//

    @Override
    public void onApplicationCreate(Context context) {
    }

    @Override
    public void attachBaseContext(Context context) {
    }

    /**
     * Activity onCreate.
     *
     * @param act Activity
     */
    @Override
    public void onCreate(Context act, Bundle savedInstanceState) {
        LogUtil.log(logTag, "onCreate");
        // Each lifecycle forward casts to Activity, so a non-Activity context throws.
        GPApiFactory.getGPApi().onCreate((Activity) act);
    }

    /**
     * Activity onStart.
     *
     * @param act Activity
     */
    @Override
    public void onStart(Context act) {
        LogUtil.log(logTag, "onStart");
        GPApiFactory.getGPApi().onStart((Activity) act);
    }

    /**
     * Activity onRestart.
     *
     * @param act Activity
     */
    @Override
    public void onRestart(Context act) {
        LogUtil.log(logTag, "onRestart");
        GPApiFactory.getGPApi().onRestart((Activity) act);
    }

    /**
     * Activity onResume.
     *
     * @param act Activity
     */
    @Override
    public void onResume(Context act) {
        LogUtil.log(logTag, "onResume");
        GPApiFactory.getGPApi().onResume((Activity) act);
    }

    /**
     * Actvity onPause.
     *
     * @param act Activity
     */
    @Override
    public void onPause(Context act) {
        LogUtil.log(logTag, "onPause");
        GPApiFactory.getGPApi().onPause((Activity) act);
    }

    /**
     * Activity onStop.
     *
     * @param act Activity
     */
    @Override
    public void onStop(Context act) {
        LogUtil.log(logTag, "onStop");
        GPApiFactory.getGPApi().onStop((Activity) act);
    }

    /**
     * Activity onDestroy.
     *
     * @param act Activity
     */
    @Override
    public void onDestroy(Context act) {
        LogUtil.log(logTag, "onDestroy");
        GPApiFactory.getGPApi().onDestroy((Activity) act);
    }

    @Override
    public void onSaveInstanceState(Context context, Bundle bundle) {

    }

    /**
     * Activity回调方法.
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.log(logTag, "onActivityResult");
        // Forwards the Activity saved in init, not the current one. It is null if init never ran.
        GPApiFactory.getGPApi().onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Activity新的intent.
     *
     * @param intent Intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.log(logTag, "onNewIntent");
        // The SDK receives the saved Activity; the new intent itself is not passed on.
        GPApiFactory.getGPApi().onNewIntent(activity);
    }
}
