package ru.brilalin.audit;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import ru.brilalin.audit.components.ServerSettingsActivity;
import server.AuditServer;

/**
 * Starts the replacement server (stubs/server) on a free port and points the app at it through its
 * own server setting, as ServerSettingsActivity saves it.
 */
public final class ReplacementServer {
    private ReplacementServer() {
    }

    public static AuditServer start() throws Exception {
        AuditServer server = AuditServer.start(0, new File("stubs/server/data.json"));
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(ServerSettingsActivity.KEY_SERVER_SETTINGS_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(ServerSettingsActivity.KEY_SERVER_URL, "127.0.0.1")
                .putString(ServerSettingsActivity.KEY_SERVER_PORT, String.valueOf(server.port()))
                .commit();
        // a test method starts as a fresh process would: nobody signed in
        ru.brilalin.audit.datamanager.DataManager.INSTANCE.logout();
        return server;
    }

    /** Signs in through DataManager with the SMS code the server printed, as the sign-in screen does. */
    public static void signIn(AuditServer server, String phone) throws InterruptedException {
        ru.brilalin.audit.datamanager.DataManager dm = ru.brilalin.audit.datamanager.DataManager.INSTANCE;
        boolean[] done = new boolean[1];
        dm.generateAuthorizationCode(phone, new ru.brilalin.audit.datamanager.networking.callback.RequestCallback<Object>() {
            @Override
            public void done(Object result, Exception exception) {
                dm.confirmAuthorization(phone, server.smsCode(phone), null, "",
                        new ru.brilalin.audit.datamanager.networking.callback.RequestCallback<Object>() {
                            @Override
                            public void done(Object result, Exception exception) {
                                done[0] = true;
                            }
                        });
            }
        });
        idleUntil(() -> done[0]);
    }

    /** The texts of the visible views of an activity's window, one a line. */
    public static String screenText(android.app.Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(android.view.View view, StringBuilder text) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            text.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
