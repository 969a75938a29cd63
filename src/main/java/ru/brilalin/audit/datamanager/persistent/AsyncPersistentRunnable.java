/*
 * Runs an AsyncPersistentOperation against the storage held by DataManager.INSTANCE and forwards
 * its return value, with a null exception, to the operation's callback if one is set. The
 * callback's postResult then chooses the thread that sees it.
 */
package ru.brilalin.audit.datamanager.persistent;

import ru.brilalin.audit.datamanager.DataManager;

/**
 * Runnable-класс, который производит асинхронное выполнение запросов к БД.
 */
public class AsyncPersistentRunnable implements Runnable {

    private final AsyncPersistentOperation persistentOperation;

    public AsyncPersistentRunnable(AsyncPersistentOperation operation) {
        this.persistentOperation = operation;
    }

    @Override
    public void run() {
        Object result = persistentOperation.performOperation(DataManager.INSTANCE.getPersistentStorage());

        if (persistentOperation.getCallback() != null) {
            persistentOperation.getCallback().postResult(result, null);
        }
    }

}
