package ru.brilalin.audit;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import ru.brilalin.audit.components.ServerSettingsActivity;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import server.AuditServer;

/**
 * Starts the replacement server (stubs/server) on a free port and points the app at it through its
 * own server setting, as ServerSettingsActivity saves it.
 */
public final class ReplacementServer {
    private ReplacementServer() {
    }

    public static AuditServer start() throws Exception {
        return start(new File("stubs/server/data.json"));
    }

    /** Starts the server on a copy of the seed data changed by edit (e.g. a mission moved or made later). */
    public interface Edit {
        void apply(org.json.JSONObject data) throws Exception;
    }

    public static AuditServer start(Edit edit) throws Exception {
        org.json.JSONObject data = new org.json.JSONObject(new String(
                java.nio.file.Files.readAllBytes(new File("stubs/server/data.json").toPath()), java.nio.charset.StandardCharsets.UTF_8));
        edit.apply(data);
        File copy = File.createTempFile("data", ".json");
        copy.deleteOnExit();
        java.nio.file.Files.write(copy.toPath(), data.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return start(copy);
    }

    private static AuditServer start(File dataFile) throws Exception {
        AuditServer server = AuditServer.start(0, dataFile);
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

    /** Signs in through DataManager with the SMS code the server printed. */
    public static void signIn(AuditServer server, String phone) throws InterruptedException {
        DataManager data = DataManager.INSTANCE;
        boolean[] done = new boolean[1];
        data.generateAuthorizationCode(phone, new RequestCallback<Object>() {
            @Override
            public void done(Object result, Exception exception) {
                data.confirmAuthorization(phone, server.smsCode(phone), null, "", new RequestCallback<Object>() {
                    @Override
                    public void done(Object result, Exception exception) {
                        done[0] = true;
                    }
                });
            }
        });
        idleUntil(() -> done[0]);
    }

    /** Another agent's call, signed in by phone, straight over HTTP; returns the answer's body. */
    public static org.json.JSONObject call(AuditServer server, String phone, String method, String data) throws Exception {
        post(server, "generateAuthorizationCode", "{\"phoneNumber\":\"" + phone + "\"}", null);
        String token = post(server, "confirmAuthorization", "{\"phoneNumber\":\"" + phone + "\",\"confirmCode\":\""
                + server.smsCode(phone) + "\"}", null).getJSONObject("data").getString("accessToken");
        return post(server, method, data, token);
    }

    private static org.json.JSONObject post(AuditServer server, String method, String data, String token) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:" + server.port() + "/").openConnection();
        http.setDoOutput(true);
        String body = "{\"method\":\"" + method + "\",\"data\":" + data + (token == null ? "" : ",\"token\":\"" + token + "\"") + "}";
        http.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.util.Scanner in = new java.util.Scanner(http.getInputStream(), "UTF-8")) {
            return new org.json.JSONObject(in.useDelimiter("\\A").next());
        }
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
