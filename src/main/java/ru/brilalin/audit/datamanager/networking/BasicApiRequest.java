/*
 * Request sent to any URL given at construction, with a null API method name.
 */
package ru.brilalin.audit.datamanager.networking;

public class BasicApiRequest extends ApiRequest {

    private String requestUrl;

    public BasicApiRequest(String requestUrl) {
        super(null);

        this.requestUrl = requestUrl;
    }

    @Override
    public String getRequestUrl() {
        return this.requestUrl;
    }
}
