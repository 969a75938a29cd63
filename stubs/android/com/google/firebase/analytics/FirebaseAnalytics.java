// Stand-in for Firebase Analytics (no support-library build is served): events go to the Android log only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }

    public void setUserId(String id) {
        Log.i(TAG, "userId=" + id);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, name + "=" + value);
    }
}
