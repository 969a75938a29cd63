package ru.brilalin.audit.datamanager.networking;

import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;

/**
 * Processes response on the same thread without any saving to persistent storage.
 */
public abstract class SyncResultHandler extends ResultHandler {
    /**
     * Runs on the calling thread. Storage is not available here.
     */
    public abstract Object parseResponse(Object response);

    @Override
    public void handleResult(Object response, RequestCallback<?> callback) {
        Object result = parseResponse(response);
        // A null callback drops the result. The second argument posted is always null.
        if (callback != null) {
            callback.postResult(result, null);
        }
    }
}
