/*
 * Maps one pay result code to the plugin callback's success, cancel or error report;
 * XXHelperSDK.showPayResult runs it on the activity's UI thread. Codes 0, 3 and 7 report success,
 * -1 and 4 report cancel, and code 6 reports nothing. Codes -2, 1, 2, 5, 8, 1000 and any unlisted
 * code report an error. Each case also logs its reason under the SDK log tag.
 */
package com.ixlavik.lingdo.channel;

import android.util.Log;

import com.flamingo.sdk.access.GPPayResult;
import com.ixlavik.lingdo.plugin.PluginCallback;

final class PayResultTask implements Runnable {
    final XXHelperSDK sdk;
    final PluginCallback callback;
    final GPPayResult result;

    PayResultTask(XXHelperSDK sdk, GPPayResult result, PluginCallback callback) {
        this.sdk = sdk;
        this.result = result;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (result.mErrCode) {
            // 参数错误
            case -2: {
                Log.i(sdk.logTag, "" + "参数错误");
                sdk.payLedouSdkError(callback);
                break;
            }
            // 无登陆
            case -1: {
                Log.i(sdk.logTag, "" + "无登陆");
                sdk.payLedouSdkCancel(callback);
                // Besides cancelling the pay, a missing login also logs out through the callback
                // saved by the last showLoginView, if one was ever set.
                if (sdk.loginCallback != null) {
                    sdk.logoutLedouSdk(sdk.loginCallback);
                }
                break;
            }
            // 成功
            case 0: {
                Log.i(sdk.logTag, "" + "succ");
                sdk.payLedouSdkSuccess(callback);
                break;
            }
            //  用户被限制
            case 1: {
                Log.i(sdk.logTag, "" + "用户被限制");
                sdk.payLedouSdkError(callback);
                break;
            }
            //    余额不足
            case 2: {
                Log.i(sdk.logTag, "" + "余额不足");
                sdk.payLedouSdkError(callback);
                break;
            }
            // 该订单已经完成
            case 3: {
                Log.i(sdk.logTag, "" + "该订单已经完成");
                // An already completed order counts as success, so paying for it again still
                // reports success.
                sdk.payLedouSdkSuccess(callback);
                break;
            }
            // 用户取消
            case 4: {
                Log.i(sdk.logTag, "" + "用户取消");
                sdk.payLedouSdkCancel(callback);
                break;
            }
            // 服务器错误
            case 5: {
                Log.i(sdk.logTag, "" + "服务器错误");
                sdk.payLedouSdkError(callback);
                break;
            }
            // 后台正在轮循购买
            case 6: {
                Log.i(sdk.logTag, "" + "后台正在轮循购买");
                // Background polling leaves the pay callback without any reply from this task.
                break;
            }
            // 成功
            case 7: {
                Log.i(sdk.logTag, "" + "succ");
                sdk.payLedouSdkSuccess(callback);
                break;
            }
            // 后台购买超时
            case 8: {
                Log.i(sdk.logTag, "" + "后台购买超时");
                sdk.payLedouSdkError(callback);
                break;
            }
            // 其他错误
            case 1000: {
                Log.i(sdk.logTag, "" + "其他错误");
                sdk.payLedouSdkError(callback);
                break;
            }
            default: {
                // Unknown codes log the whole result so the code can be seen, then report an
                // error.
                Log.i(sdk.logTag, "fail " + result.toString());
                sdk.payLedouSdkError(callback);
                break;
            }
        }
    }
}
