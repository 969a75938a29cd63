// Stand-in for the VK SDK 1.3 (its API isn't served): users().get() answers the stand-in account.
package com.vk.sdk.api;

import com.vk.sdk.VKSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKApi {
    public static Users users() {
        return new Users();
    }

    public static class Users {
        public VKRequest get() {
            return new VKRequest() {
                @Override
                JSONObject perform() throws JSONException {
                    // When logged out this gives null, which VKRequest reports as "Not
                    // authorized"; no server is asked.
                    if (!VKSdk.isLoggedIn()) {
                        return null;
                    }
                    JSONObject user = new JSONObject()
                            .put("id", VKSdk.getAccessToken().userId)
                            .put("first_name", "VK")
                            .put("last_name", "Stand-in");
                    return new JSONObject().put("response", new JSONArray().put(user));
                }
            };
        }
    }
}
