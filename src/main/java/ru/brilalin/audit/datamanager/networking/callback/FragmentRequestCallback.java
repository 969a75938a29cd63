/*
 * Replaces the weak-reference check: a result reaches done only while the fragment still exists,
 * is added and is resumed; otherwise it is dropped.
 */
package ru.brilalin.audit.datamanager.networking.callback;

import android.support.v4.app.Fragment;

public abstract class FragmentRequestCallback<T, K extends Fragment> extends ReferenceRequestCallback<T, K> {

    public FragmentRequestCallback(K fragment) {
        super(fragment);
    }

    @Override
    protected void checkResultAndPublish(T result, Exception exception) {
        if (getReferent() == null || !getReferent().isAdded() || !getReferent().isResumed()) {
            return;
        }

        done(result, exception);
    }
}
