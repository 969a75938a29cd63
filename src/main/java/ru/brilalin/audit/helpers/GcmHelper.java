package ru.brilalin.audit.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ru.brilalin.audit.BuildConfig;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import rx.Single;

/**
 * Push registration. checkAndSetupGcm asks GCM for a registration id when none is stored; an id
 * may also arrive in GcmIntentService (a "registration_id" extra), which sends it to the backend
 * and stores it through this class. The stored id is what the app reports as its push device:
 * with confirmAuthorization as pushToken, with addPushDevice on every resume while logged in, and
 * with removePushDevice at logout.
 */
public class GcmHelper {

    private static final String PREFS_GCM_FILE = "gcm_preferences";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    /**
     * Re-registers the stored id with the backend, so the server knows this device for the
     * current user. Without a stored id, one is asked of GCM off the main thread, then stored and
     * sent the same way. Nothing is sent while no user is logged in.
     */
    public static void checkAndSetupGcm() {
        Context context = AuditApplication.Companion.getInstance();
        String registrationId = getRegistrationId(context);
        if (!registrationId.isEmpty()) {
            sendRegistrationIdToBackend(registrationId);
            return;
        }
        Single.fromCallable(() -> GoogleCloudMessaging.getInstance(context).register(BuildConfig.GCM_SENDER_ID))
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(id -> {
                    storeRegistrationId(context, id);
                    sendRegistrationIdToBackend(id);
                }, error -> {
                    // GCM could not be reached; the next resume asks again.
                });
    }

    /**
     * Without a logged-in user there is no token to send addPushDevice with; the stored id then
     * reaches the server as the pushToken of confirmAuthorization instead.
     */
    public static void sendRegistrationIdToBackend(String registrationId) {
        if (!DataManager.INSTANCE.isLoggedIn()) {
            return;
        }
        DataManager.INSTANCE.addPushDevice(registrationId, new RequestCallback<Boolean>() {
            @Override
            public void done(Boolean result, Exception exception) {
                // The response carries nothing; a failed call is repeated on the next resume.
            }
        });
    }

    public static void storeRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    public static void clearRegistrationId(Context context) {
        getPreferences(context).edit().remove(KEY_REGISTRATION_ID).apply();
    }

    /**
     * The stored registration id, or an empty string when there is none.
     */
    @NonNull
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static boolean isRegisteredToGCM() {
        return !getRegistrationId(AuditApplication.Companion.getInstance()).isEmpty();
    }

    /**
     * Unregisters the stored id from the backend. The stored id is kept: it still belongs to the
     * device.
     */
    public static void removePushDevice(RequestCallback<?> callback) {
        DataManager.INSTANCE.removePushDevice(getRegistrationId(AuditApplication.Companion.getInstance()), callback);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_GCM_FILE, Context.MODE_PRIVATE);
    }
}
