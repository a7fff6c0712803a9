// Stand-in for Crashlytics (not served here): records nothing remote, only logs locally.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
