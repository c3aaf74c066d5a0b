// Stand-in for the channel SDK's (com.flamingo.sdk.access) exit result; filled by the GPApi stand-in.
package com.flamingo.sdk.access;

public class GPExitResult {
    public int mResultCode;
}
