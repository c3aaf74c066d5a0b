// Stand-in for the publisher plug-in library's server address; only concatenated, never fetched.
package com.ixlavik.lingdo.lib.constants;

public class Urls {
    public static final String BASE_URL = "http://127.0.0.1/";
}
