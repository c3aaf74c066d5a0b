// Stand-in for the channel SDK's (com.flamingo.sdk.access) login observer.
package com.flamingo.sdk.access;

public interface IGPUserObsv {
    void onFinish(GPUserResult result);
}
