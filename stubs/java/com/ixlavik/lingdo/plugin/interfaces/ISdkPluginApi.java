// Stand-in for the publisher plug-in library's channel plug-in interface (the methods the channel
// plug-in implements).
package com.ixlavik.lingdo.plugin.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixlavik.lingdo.plugin.PluginCallback;

import java.util.Map;

public interface ISdkPluginApi {
    int getPaymentMethod();

    void init(Context context, Map<String, Object> info, PluginCallback cb);

    void showLoginView(Context context, Map<String, Object> info, PluginCallback cb);

    void pay(Context context, Map<String, Object> info, PluginCallback cb);

    void enterPlatform(Context context, PluginCallback cb);

    void logout(Context context, PluginCallback cb);

    void changeAccount(Activity ctx, PluginCallback cb);

    void releaseSdkResource(Context context);

    void exit(Context context, PluginCallback cb);

    void showFloatView(Context c);

    void dismissFloatView(Context c);

    void setExtraBundle(Bundle bundle);

    boolean isFuncSupport(int i);

    void onApplicationCreate(Context c);

    void attachBaseContext(Context c);

    void onCreate(Context act, Bundle savedInstanceState);

    void onStart(Context c);

    void onRestart(Context c);

    void onResume(Context c);

    void onPause(Context c);

    void onStop(Context c);

    void onDestroy(Context c);

    void onSaveInstanceState(Context context, Bundle bundle);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);
}
