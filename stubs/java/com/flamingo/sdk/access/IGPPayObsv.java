// Stand-in for the channel SDK's (com.flamingo.sdk.access) pay observer.
package com.flamingo.sdk.access;

public interface IGPPayObsv {
    void onPayFinish(GPPayResult result);
}
