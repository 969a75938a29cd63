// Stand-in for the VK SDK 1.3 (its API isn't served): a plain stand-in login for a stand-in account,
// since no VK server can be reached here.
package com.vk.sdk;

import java.util.UUID;

public class VKSdk {
    private static VKSdkListener listener;
    private static VKAccessToken accessToken;

    public static void initialize(VKSdkListener sdkListener, String appId) {
        listener = sdkListener;
    }

    public static boolean isLoggedIn() {
        return accessToken != null;
    }

    public static void authorize(String... scope) {
        accessToken = new VKAccessToken("vk-standin-user", UUID.randomUUID().toString());
        if (listener != null) {
            listener.onReceiveNewToken(accessToken);
        }
    }

    public static void logout() {
        accessToken = null;
    }

    public static VKAccessToken getAccessToken() {
        return accessToken;
    }
}
