/*
 * Holds the callback's target through a WeakReference so a pending request does not keep it
 * reachable. A result is passed to done only if the target has not been collected; otherwise it is
 * dropped. setReferent swaps in a new target.
 */
package ru.brilalin.audit.datamanager.networking.callback;

import java.lang.ref.WeakReference;

public abstract class ReferenceRequestCallback<T, K> extends RequestCallback<T> {
    private WeakReference<K> referent;

    public ReferenceRequestCallback(K referent) {
        super();

        this.referent = new WeakReference<K>(referent);
    }

    public void setReferent(K referent) {
        this.referent = new WeakReference<K>(referent);
    }

    public K getReferent() {
        return referent.get();
    }

    @Override
    protected void checkResultAndPublish(T result, Exception exception) {
        if (referent == null || getReferent() == null) {
            return;
        }

        done(result, exception);
    }
}
