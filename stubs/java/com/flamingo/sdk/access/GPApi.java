// Stand-in for the channel SDK's (com.flamingo.sdk.access) api object. No sign-in or billing
// service: every observer is answered at once on the calling thread. Login answers "not signed in"
// (1) until a caller signs in with signIn(uin, token); buy answers unpaid (4), exit 6 (no confirm
// dialog of its own), upload 1 (nothing sent). Only a caller's own call changes an answer.
package com.flamingo.sdk.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class GPApi {
    public int initCode = 0;
    public int payCode = 4;
    public int exitCode = 6;
    public int uploadCode = 1;
    private String loginUin;
    private String loginToken;

    /** Test hook: the signed-in account that login reports. */
    public void signIn(String uin, String token) {
        loginUin = uin;
        loginToken = token;
    }

    /** Test hook: restores the default answers and signs out. */
    public void reset() {
        initCode = 0;
        payCode = 4;
        exitCode = 6;
        uploadCode = 1;
        logout();
    }

    public void setLogOpen(boolean open) {
    }

    public void initSdk(Context context, String appId, String appKey, IGPSDKInitObsv obsv) {
        GPSDKInitResult r = new GPSDKInitResult();
        r.mInitErrCode = initCode;
        obsv.onInitFinish(r);
    }

    public void login(Context context, IGPUserObsv obsv) {
        GPUserResult r = new GPUserResult();
        r.mErrCode = loginUin != null && loginToken != null ? 0 : 1;
        obsv.onFinish(r);
    }

    public String getLoginToken() {
        return loginToken;
    }

    public String getLoginUin() {
        return loginUin;
    }

    public void buy(GPSDKGamePayment payment, IGPPayObsv obsv) {
        GPPayResult r = new GPPayResult();
        r.mErrCode = payCode;
        obsv.onPayFinish(r);
    }

    public void logout() {
        loginUin = null;
        loginToken = null;
    }

    public void exit(IGPExitObsv obsv) {
        GPExitResult r = new GPExitResult();
        r.mResultCode = exitCode;
        obsv.onExitFinish(r);
    }

    public void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv obsv) {
        GPUploadPlayerInfoResult r = new GPUploadPlayerInfoResult();
        r.mResultCode = uploadCode;
        obsv.onUploadFinish(r);
    }

    public void onCreate(Activity a) {
    }

    public void onStart(Activity a) {
    }

    public void onRestart(Activity a) {
    }

    public void onResume(Activity a) {
    }

    public void onPause(Activity a) {
    }

    public void onStop(Activity a) {
    }

    public void onDestroy(Activity a) {
    }

    public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Activity a) {
    }
}
