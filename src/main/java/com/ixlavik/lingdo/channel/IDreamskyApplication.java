/*
 * Application subclass that only adds an info log under the XXHelperSDK tag on creation.
 */
package com.ixlavik.lingdo.channel;

import android.app.Application;
import android.util.Log;

public class IDreamskyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("XXHelperSDK", "IDreamskyApplication onCreate");
    }
}
