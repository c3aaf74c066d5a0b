// Stand-in for the channel SDK's (com.flamingo.sdk.access) exit observer.
package com.flamingo.sdk.access;

public interface IGPExitObsv {
    void onExitFinish(GPExitResult result);
}
