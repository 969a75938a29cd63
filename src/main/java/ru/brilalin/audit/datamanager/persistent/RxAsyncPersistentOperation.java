/*
 * Single unit of database work that the Rx path runs on a supplied storage.
 */
package ru.brilalin.audit.datamanager.persistent;

public interface RxAsyncPersistentOperation<T> {
    T performOperation(PersistentStorage persistentStorage);
}
