package ru.brilalin.audit.datamanager.networking;

import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;

/**
 * Core interface for result handlers. Handlers processes data, take appropriate data from
 * different sources, parse/process it, set it to PersistentStorage and return one unique object.
 */
public abstract class ResultHandler {

    /**
     * Subclasses choose thread and storage access. The callback may be null.
     */
    public abstract void handleResult(Object response, RequestCallback<?> callback);
}
