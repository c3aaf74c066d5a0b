// Stand-in for the channel SDK's (com.flamingo.sdk.access) pay result; filled by the GPApi stand-in.
package com.flamingo.sdk.access;

public class GPPayResult {
    public int mErrCode;
}
