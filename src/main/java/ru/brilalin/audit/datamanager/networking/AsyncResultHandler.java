/*
 * Result handler that passes raw response data to OperationsProcessor instead of handling it
 * directly. handleResult keeps the callback for later; handleProcessedResult stores the parsed
 * value and tells the listener, and postProcessedResult sends that stored value to the callback.
 * Posting before handleProcessedResult would send null.
 */
package ru.brilalin.audit.datamanager.networking;

import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;

public abstract class AsyncResultHandler extends ResultHandler {

    public abstract Object parseResponse(Object responseObject, PersistentStorage persistentStorage);
    private RequestCallback<?> callback;
    private Object handledResult;
    private RequestListener listener;

    @Override
    public void handleResult(Object responseData, RequestCallback<?> callback) {
        this.callback = callback;
        OperationsProcessor.getInstance().processRequestResult(this, responseData);
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public void handleProcessedResult(Object result) {
        this.handledResult = result;

        if (listener != null) {
            listener.onResultProcessed(this);
        }
    }

    public void postProcessedResult() {
        // Without a callback the result is dropped.
        if (this.callback != null) {
            this.callback.postResult(handledResult, null);
        }
    }

    public interface RequestListener {
        void onResultProcessed(AsyncResultHandler handler);
    }
}
