// Stand-in for the Odnoklassniki SDK before 2.0 (its API isn't served): a plain stand-in login for a
// stand-in account, since no Odnoklassniki server can be reached here.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class Odnoklassniki {
    private static Odnoklassniki instance;

    private OkTokenRequestListener tokenRequestListener;
    private String accessToken;

    public static Odnoklassniki createInstance(Context context, String appId, String appPublicKey, String appSecretKey) {
        instance = new Odnoklassniki();
        return instance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public static Odnoklassniki getInstance(Context context) {
        if (instance == null) {
            throw new IllegalStateException("Odnoklassniki.createInstance was not called");
        }
        return instance;
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        tokenRequestListener = listener;
    }

    public boolean hasAccessToken() {
        return accessToken != null;
    }

    /**
     * Succeeds at once with a random token and never calls onError or onCancel, where the SDK
     * shows a login screen first.
     */
    public void requestAuthorization(Activity activity, boolean forceWebView) {
        accessToken = UUID.randomUUID().toString();
        if (tokenRequestListener != null) {
            tokenRequestListener.onSuccess(accessToken);
        }
    }

    public void clearTokens(Context context) {
        accessToken = null;
    }

    public String getCurrentAccessToken() {
        return accessToken;
    }

    public String refreshToken(Context context) {
        return accessToken;
    }

    /**
     * Answers only users.getCurrentUser, built locally, where the SDK sends each method to the
     * server.
     */
    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        try {
            if (accessToken == null) {
                return new JSONObject().put("error_code", 102).toString();
            }
            if (!"users.getCurrentUser".equals(method)) {
                return new JSONObject().put("error_code", 3).toString();
            }
            return new JSONObject().put("uid", "ok-standin-user").put("name", "OK Stand-in").toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
