/*
 * Logs on the main thread whether a player-info upload succeeded, using the log tag of the
 * XXHelperSDK reached through the observer.
 */
package com.ixlavik.lingdo.channel;

import com.flamingo.sdk.access.GPUploadPlayerInfoResult;
import com.ixlavik.lingdo.lib.utils.LogUtil;

final class UploadResultTask implements Runnable {

    final GPUploadPlayerInfoResult result;
    final UploadPlayerInfoObserver uploadObserver;

    UploadResultTask(UploadPlayerInfoObserver uploadObserver, GPUploadPlayerInfoResult result) {
        this.uploadObserver = uploadObserver;
        this.result = result;
    }

    @Override
    public final void run() {
        // Only code 0 counts as success, and the outcome is only logged; it reaches no plugin
        // callback.
        if (result.mResultCode == 0) {
            LogUtil.log(uploadObserver.sdk.logTag, "上报数据回调:成功");
        } else {
            LogUtil.log(uploadObserver.sdk.logTag, "上报数据回调:失败");
        }
    }
}
