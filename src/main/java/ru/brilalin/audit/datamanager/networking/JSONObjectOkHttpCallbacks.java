/*
 * Adapts OkHttp's callback to one that receives the body already parsed as a JSONObject. Each
 * outcome ends in one of the two abstract methods: a parsed body goes to onResponse, while a
 * network failure and any exception from reading, parsing or the subclass's onResponse go to
 * onFailure.
 */
package ru.brilalin.audit.datamanager.networking;

import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONObjectOkHttpCallbacks implements Callback {

    public abstract void onResponse(Response response, JSONObject responseObject) throws IOException;
    public abstract void onFailure(Response response, Exception e);

    @Nullable
    public static JSONObject parseResponse(String responseBodyString) throws IOException {
        JSONObject result;
        try {
            result = new JSONObject(responseBodyString);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.getInstance().core.logException(e);
            // A body that is not a JSON object is reported as an HttpResponseException carrying
            // status 200 and the raw body.
            throw new HttpResponseException(HttpURLConnection.HTTP_OK, responseBodyString);
        }

        return result;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        JSONObject responseObject;
        try {
            responseObject = parseResponse(response.body().string());
            onResponse(response, responseObject);
        } catch (Exception e) {
            onFailure(response, e);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The cast selects the abstract overload; the response is null because none arrived.
        onFailure((Response) null, e);
    }
}
