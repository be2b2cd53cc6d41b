package com.brarofen.wandoujiapaymentplugin.utils;

import android.content.Context;
import android.util.Log;

/** Writes the plugin's events, with the application's package name and key, to the Android log. */
public class LogInfo {
    private static final String TAG = "wandoujiaPayment";

    private static String sApplication;

    public static void init(Context context, String appKeyId) {
        sApplication = context.getPackageName() + "; appKeyId: " + appKeyId;
    }

    public static void send(String event) {
        Log.i(TAG, event + "; package: " + sApplication);
    }
}
