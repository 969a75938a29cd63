/*
 * Sends JSON-over-HTTP calls to the server and returns parsed results in one of two ways: through
 * handlers attached to an ApiRequest, or through RxJava Observables and Singles. Every entry point
 * ends in one of two core sendRequest overloads. The callback overload either enqueues the call or
 * runs it on the caller's thread for synchronous handlers. The Rx overload runs the call inside
 * Observable.create on the io scheduler and emits on the main thread. Request bodies carry a
 * single JSON envelope, or a multipart form when files are attached. Responses flagged "result"
 * true pass their "data" field on, and other responses become exceptions, with 401 and 403 also
 * posted on the default EventBus.
 */
package ru.brilalin.audit.datamanager.networking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.Configuration;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.DataProvider;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.datamanager.persistent.DatabaseHelper;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.gk.commoncomponents.networking.JSONSerializable;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Subclasses call the protected send helpers with an ApiRequest that names the server method and a
 * handler or processor that turns the response data into models.
 */
public class NetworkDataProvider extends DataProvider {
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String FILE_MIME_TYPE = "application/octet-stream";
    private static final MediaType FILE_MEDIA_TYPE = MediaType.parse(FILE_MIME_TYPE);
    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    private static final String METHOD_PUT = "PUT";
    private static final String METHOD_PATCH = "PATCH";
    private static final String METHOD_DELETE = "DELETE";
    /**
     * Applied in seconds in the constructor: 30 s to connect, and 120 s each for reading and
     * writing.
     */
    private static final int CONNECTION_TIMEOUT = 30;
    private static final int READ_WRITE_TIMEOUT = 120;
    protected static final String LOG_TAG = "NetworkDataProvider";

    /**
     * A single client is shared by every request this provider sends, so all calls reuse OkHttp's
     * connection pool and the timeouts set below.
     */
    private final OkHttpClient httpClient;

    public NetworkDataProvider() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        httpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(READ_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Maps the server's error envelope to an exception and passes it to the request's own error
     * handler. optInt gives 0 when "errorCode" is absent, so such replies take the default branch
     * with the "note" text, or an empty string if there is none. 401 and 403 are also posted on
     * the EventBus so app-wide subscribers can react, and 403 carries the "phone" field in a
     * BlockException.
     */
    private void handleError(JSONObject jsonObject, @NonNull ApiRequest apiRequest) {
        int errorCode = jsonObject.optInt("errorCode");
        String serverMessage = jsonObject.optString("note");
        Exception exception;
        switch (errorCode) {
            case 401:
                exception = new NetworkException(serverMessage, errorCode);
                EventBus.getDefault().post(exception);
                break;
            case 403:
                String phone = jsonObject.optString("phone");
                exception = new BlockException(phone, serverMessage, errorCode);
                EventBus.getDefault().post(exception);
                break;
            default:
                exception = new Exception(serverMessage);
                break;
        }
        apiRequest.handleError(exception);
    }

    /**
     * Without files, the body is the JSON envelope sent as application/json. With files, it is a
     * multipart form holding one part per map entry plus a "body" part that holds the same
     * envelope.
     */
    @Nullable
    private RequestBody getHttpBody(@NonNull ApiRequest apiRequest, @Nullable HashMap<String, File> files) {
        RequestBody httpBody;
        String jsonParamsString;
        if (files == null) {
            jsonParamsString = getPreparedRequestParamsString(apiRequest);
            if (jsonParamsString != null) {
                MediaType jsonMediaType = MediaType.parse(CONTENT_TYPE_JSON);
                httpBody = RequestBody.create(jsonMediaType, jsonParamsString);
            } else {
                httpBody = null;
            }
        } else {
            MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            // Each map key is used as both the form field name and the file name. HashMap
            // iteration order is unspecified, so the order of the parts is not fixed.
            for (String fileName : files.keySet()) {
                RequestBody requestFileBody = RequestBody.create(FILE_MEDIA_TYPE, files.get(fileName));
                multipartBodyBuilder.addFormDataPart(fileName, fileName, requestFileBody);
            }
            jsonParamsString = getPreparedRequestParamsString(apiRequest);
            multipartBodyBuilder.addFormDataPart("body", null, RequestBody.create(
                    MediaType.parse(CONTENT_TYPE_JSON), jsonParamsString));
            httpBody = multipartBodyBuilder.build();
        }
        return httpBody;
    }

    /**
     * Builds the envelope the server expects, for example method "readMyOrder" with params
     * {id:"7"} gives
     * {"method":"readMyOrder","data":{"id":"7"},"token":…,"version":…,"versionCode":…}.
     * getJSONParams never returns null, so "data" is always present and is {} when the params are
     * null. If a put fails, the exception is printed and the partly built object is still
     * returned.
     */
    private String getPreparedRequestParamsString(ApiRequest apiRequest) {
        JSONObject jsonParams = getJSONParams(apiRequest.getParams());
        JSONObject object = new JSONObject();
        try {
            object.put("method", apiRequest.getMethod());
            if (jsonParams != null) {
                object.put("data", jsonParams);
            }
            // The token is added only when DataManager holds one, so calls made before login go
            // out without it.
            if (DataManager.INSTANCE.getAccessToken() != null) {
                object.put("token", DataManager.INSTANCE.getAccessToken());
            }
            object.put("version", "1.3.10");
            object.put("versionCode", Configuration.VERSION_CODE);
        } catch (Exception exception) {
            ThrowableExtension.printStackTrace(exception);
        }
        return object.toString();
    }

    /**
     * Converts a parameter map recursively. Lists become JSONArrays, JSONSerializable values use
     * getJsonValue, nested HashMaps recurse, and anything else is stored as is. A null value is
     * stored as JSONObject.NULL, because put with a plain null would drop the key. A key whose put
     * throws is printed and skipped, and the rest of the map is still converted.
     */
    public static JSONObject getJSONParams(HashMap<String, Object> params) {
        JSONObject jsonParams = new JSONObject();
        if (params != null) {
            for (String key : params.keySet()) {
                try {
                    Object value = params.get(key);
                    if (List.class.isInstance(value)) {
                        jsonParams.put(key, new JSONArray((List) value));
                    } else if (JSONSerializable.class.isInstance(value)) {
                        jsonParams.put(key, ((JSONSerializable) value).getJsonValue());
                    } else if (value instanceof HashMap) {
                        jsonParams.put(key, getJSONParams((HashMap) value));
                    } else if(value == null) {
                        jsonParams.put(key, JSONObject.NULL);
                    } else {
                        jsonParams.put(key, value);
                    }
                } catch (JSONException jsonException) {
                    ThrowableExtension.printStackTrace(jsonException);
                }
            }
        }
        return jsonParams;
    }

    /**
     * The request URL must parse as an absolute http or https URL. For GET, each param is appended
     * as a query parameter through toString(), so values must be non-null there. For other methods
     * the params travel only in the body.
     */
    @NonNull
    private HttpUrl getHttpUrl(@NonNull String method, @NonNull ApiRequest apiRequest) {
        HttpUrl httpUrl = HttpUrl.parse(apiRequest.getRequestUrl());
        HashMap<String, Object> params = apiRequest.getParams();
        if (method.equals(METHOD_GET) && params != null) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (String key : params.keySet()) {
                urlBuilder.addQueryParameter(key, params.get(key).toString());
            }
            httpUrl = urlBuilder.build();
        }
        return httpUrl;
    }

    /**
     * Stores the params on the request and always sends it as POST.
     */
    private void sendRequest(@NonNull ApiRequest apiRequests, @Nullable HashMap<String, Object> params,
            @Nullable HashMap<String, File> files, @NonNull ResultHandler resultHandler,
            @Nullable RequestCallback<?> requestCallback, @Nullable Callback responseCallback) {
        apiRequests.setParams(params);
        sendRequest(METHOD_POST, apiRequests, files, resultHandler, requestCallback, responseCallback);
    }

    /**
     * This is the core callback path. A handler or callback is attached only when it is non-null,
     * so one already set on the ApiRequest is kept. HttpMethod.requiresRequestBody is true for
     * POST, PUT and PATCH, so GET gets no body and no envelope.
     */
    private void sendRequest(@NonNull String method, @NonNull ApiRequest apiRequest,
            @Nullable HashMap<String, File> files, @Nullable ResultHandler resultHandler,
            @Nullable RequestCallback<?> requestCallback, @Nullable Callback responseCallback) {

        if (resultHandler != null) {
            apiRequest.setResultHandler(resultHandler);
        }
        if (requestCallback != null) {
            apiRequest.setCallback(requestCallback);
        }

        RequestBody httpBody;
        if (HttpMethod.requiresRequestBody(method)) {
            httpBody = getHttpBody(apiRequest, files);
        } else {
            httpBody = null;
        }

        HttpUrl httpUrl = getHttpUrl(method, apiRequest);

        Request request = new Request.Builder()
                .url(httpUrl)
                .method(method, httpBody)
                .build();

        // An explicit response callback takes priority, and OkHttp calls it back on its own
        // dispatcher thread.
        if(responseCallback != null) {
            httpClient.newCall(request).enqueue(responseCallback);
        } else if(resultHandler instanceof SyncResultHandler && requestCallback != null) {
            requestCallback.setShouldPostResultOnMainThread(false);
            Call call;
            MobileAgentJsonHttpRequestResponseHandler handler = new MobileAgentJsonHttpRequestResponseHandler(apiRequest);
            try {
                call = httpClient.newCall(request);
                Response response = call.execute();
                handler.onResponse(call, response);
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
                // A network failure still reaches the ApiRequest, through the handler's failure
                // path.
                handler.onFailure(request, e);
            }
        } else {
            httpClient.newCall(request).enqueue(new MobileAgentJsonHttpRequestResponseHandler(apiRequest));
        }
    }

    /**
     * Sends a GET without an envelope. BasicJsonHttpRequestResponseHandler hands the whole parsed
     * reply to the request, without unwrapping "result" or "data".
     */
    protected void sendBasicGetRequest(ApiRequest apiRequest) {
        sendRequest(METHOD_GET, apiRequest, null, null, null, new BasicJsonHttpRequestResponseHandler(apiRequest));
    }

    /**
     * Always passes a response callback, so the call is enqueued even when resultHandler is a
     * SyncResultHandler.
     */
    protected void sendRequest(ApiRequest apiRequest, HashMap<String, Object> params, ResultHandler resultHandler, RequestCallback<?> requestCallback) {
        sendRequest(apiRequest, params, null, resultHandler, requestCallback, new MobileAgentJsonHttpRequestResponseHandler(apiRequest));
    }

    protected void sendMultipartFileRequest(ApiRequest apiRequest, HashMap<String, Object> params, HashMap<String, File> files, ResultHandler resultHandler, RequestCallback<?> requestCallback) {
        sendRequest(apiRequest, params, files, resultHandler, requestCallback, new MobileAgentJsonHttpRequestResponseHandler(apiRequest));
    }

    /**
     * Passes a null response callback, so sendRequest takes the blocking branch on the calling
     * thread.
     */
    protected void sendSyncRequest(ApiRequest apiRequest, HashMap<String, Object> params, SyncResultHandler resultHandler, RequestCallback<?> requestCallback) {
        sendRequest(apiRequest, params, null, resultHandler, requestCallback, null);
    }

    /**
     * Returns the Rx Single, which subscribes on the io scheduler rather than blocking the caller.
     */
    protected Single sendSyncRequest(ApiRequest apiRequest, HashMap<String, Object> params, ResponseProcessor responseProcessor) {
        return sendRequestSingle(apiRequest, params, null, responseProcessor);
    }

    protected void sendSyncMultipartFileRequest(ApiRequest apiRequest, HashMap<String, Object> params, HashMap<String, File> files, SyncResultHandler resultHandler, RequestCallback<?> requestCallback) {
        sendRequest(apiRequest, params, files, resultHandler, requestCallback, null);
    }

    /**
     * Maps errors the same way as handleError, including the EventBus posts, but returns the
     * exception so the Rx path can emit it through onError.
     */
    private Exception getError(JSONObject jsonObject) {
        int errorCode = jsonObject.optInt("errorCode");
        String serverMessage = jsonObject.optString("note");
        Exception exception;
        switch (errorCode) {
            case 401:
                exception = new NetworkException(serverMessage, errorCode);
                EventBus.getDefault().post(exception);
                break;
            case 403:
                String phone = jsonObject.optString("phone");
                exception = new BlockException(phone, serverMessage, errorCode);
                EventBus.getDefault().post(exception);
                break;
            default:
                exception = new Exception(serverMessage);
                break;
        }
        return exception;
    }

    public <T> Observable<T> sendRequest(ApiRequest apiRequest, HashMap<String, Object> params, @NonNull ResponseProcessor<T> processor) {
        return sendRequest(apiRequest, params, null, processor);
    }

    /**
     * All the Rx entry points send POST after storing the params on the request.
     */
    public <T> Observable<T> sendRequest(ApiRequest apiRequest, HashMap<String, Object> params, @Nullable HashMap<String, File> files, @NonNull ResponseProcessor<T> processor) {
        apiRequest.setParams(params);
        return sendRequest(METHOD_POST, apiRequest, files, processor);
    }

    /**
     * toSingle expects exactly one item. The Rx path gives that: either one onNext followed by
     * onCompleted, or an onError.
     */
    public <T> Single<T> sendRequestSingle(final ApiRequest apiRequest, final HashMap<String, Object> params, @NonNull ResponseProcessor<T> processor) {
        return sendRequest(apiRequest, params, null, processor).toSingle();
    }

    protected <T> Single<T> sendRequestSingle(ApiRequest apiRequest, HashMap<String, Object> params, @Nullable HashMap<String, File> files, @NonNull ResponseProcessor<T> responseProcessor) {
        apiRequest.setParams(params);
        return sendRequest(METHOD_POST, apiRequest, files, responseProcessor).toSingle();
    }

    /**
     * Nothing is sent until subscription, and each subscription builds and executes a new request.
     * The blocking execute runs on the io scheduler, and values are delivered on the Android main
     * thread.
     */
    private <T> Observable<T> sendRequest(@NonNull String method, @NonNull ApiRequest apiRequest, @Nullable HashMap<String, File> files, @NonNull ResponseProcessor<T> processor) {
        return Observable.<T>create(subscriber -> {
            RequestBody httpBody;
            if (HttpMethod.requiresRequestBody(method)) {
                httpBody = getHttpBody(apiRequest, files);
            } else {
                httpBody = null;
            }

            HttpUrl httpUrl = getHttpUrl(method, apiRequest);

            Request request = new Request.Builder()
                    .url(httpUrl)
                    .method(method, httpBody)
                    .build();

            try {
                Response response = httpClient.newCall(request).execute();
                // Gets a database helper for each response so the processor can read and write
                // through PersistentStorage. The finally block releases it, including on the early
                // return after an error.
                DatabaseHelper databaseHelper = OpenHelperManager.getHelper(AuditApplication.Companion.getInstance(), DatabaseHelper.class);
                Object parsedValue;
                try {
                    PersistentStorage persistentStorage = new PersistentStorage(databaseHelper);

                    JSONObject jsonObject = JSONObjectOkHttpCallbacks.parseResponse(response.body().string());
                    // When the body does not yield a JSON object, the processor is called with
                    // null and decides the result itself.
                    if (jsonObject != null) {
                        boolean result = jsonObject.optBoolean("result", false);
                        if (result) {
                            // Only the "data" field reaches the processor. Its type depends on the
                            // server method, such as JSONObject, JSONArray or JSONObject.NULL.
                            parsedValue = processor.processResponse(jsonObject.opt("data"), persistentStorage);
                        } else {
                            // After the error is emitted, the return skips onNext. The finally
                            // block still releases the helper.
                            subscriber.onError(getError(jsonObject));
                            return;
                        }
                    } else {
                        parsedValue = processor.processResponse(jsonObject, persistentStorage);
                    }
                } finally {
                    OpenHelperManager.releaseHelper();
                }
                // The processor's untyped result is cast to T, so the processor must return the
                // type the subscriber expects.
                subscriber.onNext((T) parsedValue);
                subscriber.onCompleted();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
                // Network IOExceptions are printed and then turned into a descriptive exception
                // for the subscriber.
                subscriber.onError(JsonHttpRequestResponseHandler.Companion.getExceptionWithDescription(e));
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Handles envelope replies for the callback path. A missing JSON object yields a null result.
     * "result" true passes "data" on, and anything else goes through the error mapping above.
     */
    private class MobileAgentJsonHttpRequestResponseHandler extends JsonHttpRequestResponseHandler {
        private MobileAgentJsonHttpRequestResponseHandler(ApiRequest apiRequest) {
            super(apiRequest);
        }

        @Override
        public void onResponse(Response response, JSONObject jsonObject) throws IOException {
            if (jsonObject == null) {
                getApiRequest().handleResult(null);
                return;
            }
            boolean result = jsonObject.optBoolean("result", false);
            if (result) {
                getApiRequest().handleResult(jsonObject.opt("data"));
            } else {
                NetworkDataProvider.this.handleError(jsonObject, getApiRequest());
            }
        }
    }

    /**
     * Passes the parsed JSON unchanged, for plain GET endpoints that do not use the result/data
     * envelope.
     */
    private class BasicJsonHttpRequestResponseHandler extends JsonHttpRequestResponseHandler {
        private BasicJsonHttpRequestResponseHandler(ApiRequest apiRequest) {
            super(apiRequest);
        }

        @Override
        public void onResponse(Response response, JSONObject jsonObject) throws IOException {
            getApiRequest().handleResult(jsonObject);
        }
    }
}
