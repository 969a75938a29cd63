package ru.brilalin.audit.datamanager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Root of the data providers. Hands out unique, increasing ids for request callbacks.
 */
public abstract class DataProvider {
    private static final AtomicInteger lastRequestId = new AtomicInteger();

    public static int getRequestId() {
        return lastRequestId.incrementAndGet();
    }
}
