/*
 * Receives the SDK pay result for one XXHelperSDK.pay call and hands it to showPayResult, which
 * runs a PayResultTask on the stored activity's UI thread to report the code to the plugin
 * callback.
 */
package com.ixlavik.lingdo.channel;

import android.app.Activity;

import com.flamingo.sdk.access.GPPayResult;
import com.flamingo.sdk.access.IGPPayObsv;
import com.ixlavik.lingdo.plugin.PluginCallback;

/**
 * 支付结果回调.
 */
final class PayObserver implements IGPPayObsv {
    final PluginCallback callback;
    final Activity activity;
    final XXHelperSDK sdk;

    PayObserver(XXHelperSDK sdk, Activity activity, PluginCallback callback) {
        this.sdk = sdk;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onPayFinish(GPPayResult result) {
        // A null result is dropped, so the callback then hears nothing.
        if (result != null) {
            sdk.showPayResult(this.activity, result, callback);
        }
    }
}
