/*
 * Base callback for requests. Each instance takes a request id from DataProvider.getRequestId when
 * constructed. postResult routes the result to checkResultAndPublish, which by default just calls
 * done and which subclasses override to filter delivery. With main-thread posting on (the
 * default), a call from a background thread is posted through a Handler on the main Looper. A call
 * already on the main thread, or any call with posting off, runs immediately on the calling
 * thread.
 */
package ru.brilalin.audit.datamanager.networking.callback;

import android.os.Handler;
import android.os.Looper;

import ru.brilalin.audit.datamanager.DataProvider;

public abstract class RequestCallback<T> {

    private boolean shouldPostResultOnMainThread = true;
    private int requestId;

    public RequestCallback() {
        this.shouldPostResultOnMainThread = true;
        this.requestId = DataProvider.getRequestId();
    }

    public RequestCallback(boolean shouldPostResultOnMainThread) {
        // Delegating to this() first ensures the request id is assigned before the flag is
        // overridden.
        this();
        this.shouldPostResultOnMainThread = shouldPostResultOnMainThread;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setShouldPostResultOnMainThread(boolean shouldPostResultOnMainThread) {
        this.shouldPostResultOnMainThread = shouldPostResultOnMainThread;
    }

    public boolean isShouldPostResultOnMainThread() {
        return shouldPostResultOnMainThread;
    }

    public void postResult(Object result, Exception exception) {
        postResultOnAppropriateThread(result, exception);
    }

    /**
     * The cast to T is unchecked because of erasure, so a result of the wrong type is not caught
     * here. It surfaces as a ClassCastException once done runs in a subclass with a concrete T.
     */
    private void postResultOnAppropriateThread(final Object result, final Exception exception) {
        if (shouldPostResultOnMainThread) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                checkResultAndPublish((T) result, exception);
            } else {
                Handler mainLoopHandler = new Handler(Looper.getMainLooper());
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkResultAndPublish((T) result, exception);
                    }
                });
            }
        } else {
            checkResultAndPublish((T) result, exception);
        }
    }

    protected void checkResultAndPublish(T result, Exception exception) {
        done(result, exception);
    }

    public abstract void done(T result, Exception exception);
}
