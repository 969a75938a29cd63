// Stand-in for the VK SDK 1.3 (its API isn't served): the listener the app implements.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public abstract class VKSdkListener {
    public abstract void onCaptchaError(VKError captchaError);

    public abstract void onTokenExpired(VKAccessToken expiredToken);

    public abstract void onAccessDenied(VKError authorizationError);

    public void onReceiveNewToken(VKAccessToken newToken) {
    }

    public void onAcceptUserToken(VKAccessToken token) {
    }

    public void onRenewAccessToken(VKAccessToken token) {
    }
}
