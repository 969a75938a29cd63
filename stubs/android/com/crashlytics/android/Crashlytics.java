// Stand-in for Crashlytics (not served by any registry): reports go to the Android log only.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Crashlytics INSTANCE = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void logException(Throwable throwable) {
        INSTANCE.core.logException(throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void setString(String key, String value) {
        // Only writes key=value to the Android log, while the real Crashlytics keeps the pair as a
        // custom key attached to crash reports.
        Log.i(TAG, key + "=" + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user=" + identifier);
    }
}
