// Stand-in for the channel SDK's (com.flamingo.sdk.access) player-info upload result; filled by the GPApi stand-in.
package com.flamingo.sdk.access;

public class GPUploadPlayerInfoResult {
    public int mResultCode;
}
