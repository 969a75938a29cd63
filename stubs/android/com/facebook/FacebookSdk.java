// Stand-in for the Facebook SDK's sign-in (no Facebook server can be reached here): a plain stand-in
// login for a stand-in account.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean initialized;

    public static synchronized void sdkInitialize(Context applicationContext) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
