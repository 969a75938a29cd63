/*
 * Lets a synchronous handler parse with database access. The one-argument parseResponse that
 * SyncResultHandler calls borrows the ORMLite DatabaseHelper, wraps it in a PersistentStorage and
 * forwards to the two-argument form that subclasses implement.
 */
package ru.brilalin.audit.datamanager.networking;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.persistent.DatabaseHelper;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;

/**
 * Special ResultHandler which has access to persistent storage.
 */
public abstract class PersistentStorageSyncResultHandler extends SyncResultHandler {

    public abstract Object parseResponse(Object response,
                                         PersistentStorage persistentStorage);

    @Override
    public Object parseResponse(Object response) {
        DatabaseHelper helper = OpenHelperManager.getHelper(AuditApplication.Companion.getInstance(),
                DatabaseHelper.class);
        try {
            PersistentStorage persistentStorage = new PersistentStorage(helper);
            return parseResponse(response, persistentStorage);
        } finally {
            // Released in finally so the helper's usage count drops even when parsing throws.
            OpenHelperManager.releaseHelper();
        }
    }
}
