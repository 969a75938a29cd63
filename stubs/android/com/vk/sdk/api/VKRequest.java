// Stand-in for the VK SDK 1.3 (its API isn't served).
package com.vk.sdk.api;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VKRequest {
    abstract JSONObject perform() throws JSONException;

    /**
     * Answers synchronously and never retries, unlike the VK SDK, which sends requests
     * asynchronously.
     */
    public void executeWithListener(VKRequestListener listener) {
        try {
            JSONObject json = perform();
            if (json == null) {
                listener.onError(new VKError("Not authorized"));
            } else {
                VKResponse response = new VKResponse();
                response.json = json;
                listener.onComplete(response);
            }
        } catch (JSONException e) {
            listener.onError(new VKError(e.getMessage()));
        }
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }
}
