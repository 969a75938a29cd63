// Stand-in for the VK SDK 1.3 (its API isn't served): the stand-in account's token.
package com.vk.sdk;

public class VKAccessToken {
    public String userId;
    public String accessToken;

    public VKAccessToken(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }
}
