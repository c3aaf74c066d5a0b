// Stand-in for the channel SDK's (com.flamingo.sdk.access) entry point: one shared GPApi.
package com.flamingo.sdk.access;

public class GPApiFactory {
    private static final GPApi API = new GPApi();

    public static GPApi getGPApi() {
        return API;
    }
}
