// Stand-in for the VK SDK 1.3 (its API isn't served).
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;
}
