/*
 * Gives storage classes two ways to run database work away from the caller. The callback form is
 * handed to the OperationsProcessor singleton; the Rx form wraps the operation in an Observable.
 */
package ru.brilalin.audit.datamanager.persistent;

import android.support.annotation.NonNull;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.OperationsProcessor;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class BasePersistentStorage {

    void performAsyncPersistentOperation(AsyncPersistentOperation operation) {
        OperationsProcessor.getInstance().performAsyncPersistentOperation(operation);
    }

    <T> Observable<T> performAsyncPersistentOperation(@NonNull RxAsyncPersistentOperation<T> operation) {
        // Each subscription acquires a DatabaseHelper through OpenHelperManager, runs the
        // operation on a new PersistentStorage, releases the helper, then emits exactly one item
        // (null included) and completes. Work runs on the io scheduler and is observed on the main
        // thread.
        Observable<T> observable = Observable.create(subscriber -> {
            DatabaseHelper dbHelper = OpenHelperManager.getHelper(AuditApplication.Companion.getInstance(), DatabaseHelper.class);

            T result = operation.performOperation(new PersistentStorage(dbHelper));
            OpenHelperManager.releaseHelper();

            subscriber.onNext(result);
            subscriber.onCompleted();
        });
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

}
