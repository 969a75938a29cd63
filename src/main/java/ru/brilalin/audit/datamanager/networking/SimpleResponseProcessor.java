package ru.brilalin.audit.datamanager.networking;

/**
 * Simple processor for non API requests which process String response.
 */
public abstract class SimpleResponseProcessor<T> {

    /**
     * Receives the raw body as a String, with no storage access.
     */
    public abstract T processResponse(String response);
}
