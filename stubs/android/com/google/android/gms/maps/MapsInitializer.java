// Stand-in for Google Maps Android API (no support-library build is served): only the members this app calls; it draws nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Returns 0 (ConnectionResult.SUCCESS): the stand-in needs no Play services. */
    public static synchronized int initialize(Context context) {
        if (context == null) throw new NullPointerException("Context is null");
        return 0;
    }
}
