/*
 * Runs an AsyncResultHandler's parsing as a Runnable. It borrows the DatabaseHelper, parses the
 * held response with a PersistentStorage, releases the helper, then passes the result to
 * handleProcessedResult.
 */
package ru.brilalin.audit.datamanager.networking;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.persistent.DatabaseHelper;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;

/**
 * ResultProcessor's runnable used for background processing on a non-UI thread.
 */
public class ResponseProcessorRunnable implements Runnable {

    private final AsyncResultHandler resultHandler;
    private final Object unhandledResponse;

    public ResponseProcessorRunnable(AsyncResultHandler resultHandler, Object unhandledResponse) {
        this.resultHandler = resultHandler;
        this.unhandledResponse = unhandledResponse;
    }

    @Override
    public void run() {
        DatabaseHelper helper = OpenHelperManager.getHelper(
                AuditApplication.Companion.getInstance(), DatabaseHelper.class);
        Object successResult;
        try {
            PersistentStorage persistentStorage = new PersistentStorage(helper);
            successResult = resultHandler.parseResponse(unhandledResponse,
                    persistentStorage);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        // Runs only after the helper is released. If parseResponse throws, this line is skipped
        // and the exception leaves run.
        resultHandler.handleProcessedResult(successResult);
    }
}
