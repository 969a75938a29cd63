/*
 * Fetches the current user's profile from the Facebook Graph API. The fields and access token go
 * in as request parameters on a BasicApiRequest that carries its own result handler and callback,
 * and the raw response is passed through to the callback unparsed.
 */
package ru.brilalin.audit.datamanager.networking;

import java.util.HashMap;

import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;

public class SocialNetworkDataProvider extends NetworkDataProvider {

    public void getFacebookUserInfo(String accessToken, String fields, RequestCallback<?> callback) {
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("fields", fields);
        requestParams.put("access_token", accessToken);
        SyncResultHandler resultHandler = new SyncResultHandler() {
            @Override
            public Object parseResponse(Object response) {
                return response;
            }
        };
        ApiRequest request = new BasicApiRequest("https://graph.facebook.com/me");
        request.setParams(requestParams);
        request.setResultHandler(resultHandler);
        request.setCallback(callback);
        sendBasicGetRequest(request);
    }
}
