/*
 * Receives the result of a player-info upload sent by XXHelperSDK.setExtraBundle and posts an
 * UploadResultTask to the main thread, where the result is logged.
 */
package com.ixlavik.lingdo.channel;

import android.os.Handler;
import android.os.Looper;

import com.flamingo.sdk.access.GPUploadPlayerInfoResult;
import com.flamingo.sdk.access.IGPUploadPlayerInfoObsv;

final class UploadPlayerInfoObserver implements IGPUploadPlayerInfoObsv {

    final XXHelperSDK sdk;

    UploadPlayerInfoObserver(XXHelperSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void onUploadFinish(final GPUploadPlayerInfoResult result) {
        // 切换到主线程处理上报结果
        Handler handler = new Handler(Looper.getMainLooper());
        UploadResultTask task = new UploadResultTask(this, result);
        // The task runs on the main thread after this method returns, and a new Handler is made
        // for each result.
        handler.post(task);
    }
}
