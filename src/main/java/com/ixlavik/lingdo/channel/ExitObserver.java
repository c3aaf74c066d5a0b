/*
 * Handles the SDK's exit result for XXHelperSDK.exit by turning its result code into one of two
 * exit calls on that XXHelperSDK, passing along the stored plugin callback.
 */
package com.ixlavik.lingdo.channel;

import com.flamingo.sdk.access.GPExitResult;
import com.flamingo.sdk.access.IGPExitObsv;
import com.ixlavik.lingdo.plugin.PluginCallback;

final class ExitObserver implements IGPExitObsv {

    final XXHelperSDK sdk;
    final PluginCallback callback;

    ExitObserver(XXHelperSDK sdk, PluginCallback callback) {
        this.sdk = sdk;
        this.callback = callback;
    }

    @Override
    public final void onExitFinish(GPExitResult result) {
        // Any code other than 1 or 6 makes no call at all.
        switch (result.mResultCode) {
            case 1:
                sdk.exitLedouSdkDirect(callback);
                break;
            case 6:
                // Code 6 only exits when a callback was given.
                if (callback != null) {
                    sdk.exitLedouSdkNoConfirmDialog(callback);
                }
                break;
        }
    }
}
