/*
 * Receives the SDK login result for XXHelperSDK.showLoginView. On error code 0 it reads the login
 * token and uin, builds a guopanLogin URL and passes it to the plugin callback under the key
 * login_oauth_url. Code 1 reports a login error instead. Any other code reports nothing, so the
 * callback then gets no reply.
 */
package com.ixlavik.lingdo.channel;

import android.content.Context;

import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPUserResult;
import com.flamingo.sdk.access.IGPUserObsv;
import com.ixlavik.lingdo.lib.config.ConfigManager;
import com.ixlavik.lingdo.lib.constants.Urls;
import com.ixlavik.lingdo.lib.utils.DeviceIdUtil;
import com.ixlavik.lingdo.lib.utils.DeviceUtil;
import com.ixlavik.lingdo.lib.utils.LogUtil;
import com.ixlavik.lingdo.plugin.PluginCallback;

import java.net.URLEncoder;
import java.util.HashMap;

final class LoginObserver implements IGPUserObsv {

    final PluginCallback callback;
    final Context context;
    final XXHelperSDK sdk;

    LoginObserver(XXHelperSDK sdk, PluginCallback callback, Context context) {
        this.sdk = sdk;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public final void onFinish(GPUserResult result) {
        switch (result.mErrCode) {
            case 0:
                LogUtil.log(sdk.logTag, "result:" + result.toString());
                // The token and uin are fetched only on success, and they come from the SDK's
                // shared API object rather than from the result.
                String token = GPApiFactory.getGPApi().getLoginToken();
                String uin = GPApiFactory.getGPApi().getLoginUin();
                // Token and uin are read from the SDK after success. They go into the guopanLogin
                // URL with the device ids and channel id; the token is URL-encoded.
                String loginUrl = Urls.BASE_URL + "sns/guopanLogin?udid=" + DeviceUtil.getUdid(context) + "&nudid=" + DeviceIdUtil.getNudid(context) + "&token=" + URLEncoder.encode(token) + "&channel_id=" + ConfigManager.getInstance().getChannelId() + "&imei=" + DeviceUtil.getImei(context) + "&uin=" + uin;
                System.out.println("登录成功");
                HashMap<String, String> map = new HashMap<String, String>(1);
                map.put("login_oauth_url", loginUrl);
                // Success is only reported when a callback exists; with null, the URL is built and
                // then dropped.
                if (callback != null) {
                    sdk.loginLedouSdkSuccess(callback, map);
                }
                break;
            // Code 1 reports a failure message that names the code.
            case 1:
                sdk.loginLedouSdkError(callback, "登陆失败：1");
                break;
        }
    }


}
