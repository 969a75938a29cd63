/*
 * Reports whether the device has a usable network by asking the system ConnectivityManager about
 * its active network.
 */
package ru.gk.commoncomponents.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Reachability {

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        // Returns null when there is no active network.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkingAvailable(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        // The network must be both available and connected. A null network counts as offline.
        return activeNetwork != null
                && activeNetwork.isAvailable() && activeNetwork.isConnected();
    }
}
