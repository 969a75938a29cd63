/*
 * Calls the readIncrementalPromoProgress API action with no parameters and turns the response data
 * into promo progress objects. The callback gets either the resulting list or null.
 */
package ru.brilalin.audit.datamanager.networking;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.IncrementalPromoProgress;

/**
 * Incremental promo progress: the data array becomes a list of IncrementalPromoProgress, anything
 * else null.
 */
public class IncrementalPromoNetworkDataProvider extends NetworkDataProvider {

    public void getIncrementalPromoProgress(RequestCallback<?> requestCallback) {
        // An empty parameter map is sent, because the action takes no arguments.
        sendRequest(new ApiRequest("readIncrementalPromoProgress"), new HashMap<String, Object>(), new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object data, PersistentStorage persistentStorage) {
                if (data instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) data;
                    List<IncrementalPromoProgress> progressList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // optJSONObject gives null for elements that are not objects, and those
                        // are skipped. The list can therefore be shorter than the array, and an
                        // empty array yields an empty list rather than null.
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            progressList.add(IncrementalPromoProgress.parseFromJson(jsonObject));
                        }
                    }
                    return progressList;
                }
                // Any response other than an array, including null, yields null instead of a list.
                return null;
            }
        }, requestCallback);
    }
}
