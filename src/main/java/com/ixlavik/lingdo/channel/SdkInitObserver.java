/*
 * Receives the SDK init result started by XXHelperSDK.init and reports success or error to the
 * plugin callback. It also sets the shared initialized flag that showLoginView and pay check
 * before they call the SDK.
 */
package com.ixlavik.lingdo.channel;

import android.util.Log;

import com.flamingo.sdk.access.GPSDKInitResult;
import com.flamingo.sdk.access.IGPSDKInitObsv;
import com.ixlavik.lingdo.lib.utils.LogUtil;
import com.ixlavik.lingdo.plugin.PluginCallback;

final class SdkInitObserver implements IGPSDKInitObsv {

    final PluginCallback callback;
    final XXHelperSDK sdk;

    public interface VoidAction {
        void call();
    }

    public interface VoidCallback {
        void call();
    }

    public interface VoidListener {
        void call();
    }

    SdkInitObserver(XXHelperSDK sdk, PluginCallback callback) {
        this.sdk = sdk;
        this.callback = callback;
    }

    @Override
    public final void onInitFinish(GPSDKInitResult result) {
        LogUtil.log(sdk.logTag, "GPSDKInitResult mInitErrCode: " + result.mInitErrCode);
        // 返回结果
        if (result.mInitErrCode == 0) {
            // Only error code 0 reaches this branch.
            sdk.initLedouSdkSuccess(this.callback);
            Log.i(sdk.logTag, "已调用Acme初始化成功接口");
            sdk.initialized = true;
        } else {
            sdk.initLedouSdkError(this.callback);
            // Any other code clears the flag, so a failed re-init also blocks later login and pay.
            sdk.initialized = false;
            Log.i(sdk.logTag, "已调用Acme初始化失败接口");
        }
    }
}
