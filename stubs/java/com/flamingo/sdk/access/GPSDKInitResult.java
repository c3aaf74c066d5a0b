// Stand-in for the channel SDK's (com.flamingo.sdk.access) init result; filled by the GPApi stand-in.
package com.flamingo.sdk.access;

public class GPSDKInitResult {
    public int mInitErrCode;
}
