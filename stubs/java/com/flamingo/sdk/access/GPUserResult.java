// Stand-in for the channel SDK's (com.flamingo.sdk.access) login result; filled by the GPApi stand-in.
package com.flamingo.sdk.access;

public class GPUserResult {
    public int mErrCode;
}
