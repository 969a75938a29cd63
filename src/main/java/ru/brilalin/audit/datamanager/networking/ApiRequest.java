/*
 * Describes one API call: a method name, optional params, the callback to notify and the handler
 * that turns raw response data into the callback's result. Each request targets the configured
 * server API URL unless a subclass overrides getRequestUrl.
 */
package ru.brilalin.audit.datamanager.networking;

import java.util.HashMap;

import ru.brilalin.audit.datamanager.Configuration;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;

public class ApiRequest {

    private String method;
    private HashMap<String, Object> params;
    protected RequestCallback<?> callback;
    private ResultHandler resultHandler;

    public ApiRequest(String method) {
        this.method = method;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    public void setCallback(RequestCallback<?> callback){
        this.callback = callback;
    }

    /**
     * Needs setResultHandler first; the handler receives the stored callback and decides when to
     * post to it.
     */
    public void handleResult(Object responseData) {
        this.resultHandler.handleResult(responseData, this.callback);
    }

    public void handleError(Exception exception) {
        this.callback.postResult(null, exception);
    }

    public String getMethod() {
        return method;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public String getRequestUrl() {
        return Configuration.getServerApiUrl();
    }
}
