package ru.brilalin.audit.datamanager.networking;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;

/**
 * Processes API response and returns result object.
 */
public abstract class ResponseProcessor<T> {

    /**
     * Runs with an open storage. The shown providers return null when the response is not of the
     * expected JSON type.
     */
    public abstract T processResponse(Object response, PersistentStorage persistentStorage);
}
