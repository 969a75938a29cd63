package ru.brilalin.audit.datamanager.persistent;

import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;

/**
 * Общий предок всех персистент операций.
 */
public abstract class AsyncPersistentOperation<T> {

    /**
     * May be null, in which case the result of performOperation is discarded.
     */
    private RequestCallback<?> callback;

    public AsyncPersistentOperation(RequestCallback<?> callback) {
        this.callback = callback;
    }

    public RequestCallback<?> getCallback() {
        return callback;
    }

    /**
     * Основная операция, которая будет выполняться в безопасном для БД потоке.
     */
    public abstract Object performOperation(PersistentStorage persistentStorage);

}
