// Stand-in for the channel SDK's (com.flamingo.sdk.access) player-info upload observer.
package com.flamingo.sdk.access;

public interface IGPUploadPlayerInfoObsv {
    void onUploadFinish(GPUploadPlayerInfoResult result);
}
