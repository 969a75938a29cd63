/*
 * Looks up an address with a geocoding service and returns the matching places as GeocoderObject
 * values. A request is a GET built from a base URL plus query parameters, run as a blocking call
 * on the Rx IO scheduler, with results delivered on the Android main thread. The JSON answer is
 * walked down to its feature list, and each entry is turned into an object by a custom type
 * adapter; entries that fail are skipped.
 */
package ru.brilalin.audit.datamanager.networking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.brilalin.audit.datamanager.Configuration;
import ru.brilalin.audit.models.GeocoderObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Calls the Yandex geocoder (or the server set in ServerSettingsActivity, see Configuration) over
 * plain OkHttp, outside the app's API layer, and parses the answer with Gson.
 */
public class GeocoderDataProvider {
    /**
     * One client serves all requests made through this instance.
     */
    private final OkHttpClient httpClient;
    {
        httpClient = new OkHttpClient.Builder()
                .build();
    }

    @NonNull
    private HttpUrl getHttpUrl(@NonNull String baseUrl, @Nullable HashMap<String, Object> params) {
        HttpUrl url = HttpUrl.parse(baseUrl);

        // Null params leave the base URL unchanged; otherwise each value is added through toString
        // and HttpUrl percent-encodes it, so "a b" is sent as a%20b.
        if (params != null) {
            HttpUrl.Builder urlBuilder = url.newBuilder();
            Set<String> keys = params.keySet();

            for (String key : keys) {
                urlBuilder.addQueryParameter(key, params.get(key).toString());
            }

            url = urlBuilder.build();
        }

        return url;
    }

    private <T> Observable<T> sendRequest(@NonNull String baseUrl, @Nullable HashMap<String, Object> params, @NonNull SimpleResponseProcessor<T> responseProcessor) {
        // Observable.create runs this body once per subscription, so each subscriber makes its own
        // HTTP call.
        return Observable.create((Observable.OnSubscribe<T>) subscriber -> {
            HttpUrl url = getHttpUrl(baseUrl, params);
            Request request = new Request.Builder()
                    .url(url)
                    .method("GET", null)
                    .build();

            try {
                // execute blocks, which is why the observable subscribes on the IO scheduler.
                Response response = httpClient.newCall(request).execute();
                // The status code is not checked here; the body text goes to the processor for any
                // status.
                T result = responseProcessor.processResponse(response.body().string());
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (IOException e) {
                e.printStackTrace();
                subscriber.onError(JsonHttpRequestResponseHandler.Companion.getExceptionWithDescription(e));
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<GeocoderObject>> getGeocoderResult(@NonNull String address) {
        HashMap<String, Object> params = new HashMap<>();
        // format=json asks for a JSON answer, which the processor below expects.
        params.put("format", "json");
        params.put("geocode", address);

        return sendRequest(Configuration.getGeocoderUrl(), params, new SimpleResponseProcessor<List<GeocoderObject>>() {
            @Override
            public List<GeocoderObject> processResponse(String response) {
                List<GeocoderObject> geocoderObjects = new ArrayList<>();

                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(GeocoderObject.class, new GeocoderObject.GeocoderObjectDeserializer())
                        .create();

                JsonObject root = new JsonParser().parse(response).getAsJsonObject();
                JsonObject responseObj = root.getAsJsonObject("response");
                JsonObject geoObjectCollection = responseObj.getAsJsonObject("GeoObjectCollection");
                JsonArray featureMembers = geoObjectCollection.getAsJsonArray("featureMember");

                // Root json => .response => .GeoObjectCollection => .featureMember (array)
                for (int i = 0; i < featureMembers.size(); i++) {
                    // A failing entry is printed and skipped, so one bad feature does not drop the
                    // rest; with three members and the second failing, two objects are returned.
                    try {
                        GeocoderObject geocoderObject = gson.fromJson(featureMembers.get(i), GeocoderObject.class);
                        // A null from the deserializer is skipped as well.
                        if (geocoderObject != null) {
                            geocoderObjects.add(geocoderObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return geocoderObjects;
            }
        });
    }
}
