// Stand-in for the channel SDK's (com.flamingo.sdk.access) init observer.
package com.flamingo.sdk.access;

public interface IGPSDKInitObsv {
    void onInitFinish(GPSDKInitResult result);
}
