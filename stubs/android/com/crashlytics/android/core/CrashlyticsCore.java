// Stand-in for Crashlytics' core (not served by any registry): reports go to the Android log only.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    public void logException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal", throwable);
    }
}
