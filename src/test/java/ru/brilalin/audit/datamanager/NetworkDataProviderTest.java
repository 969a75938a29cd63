/*
 * Checks, through DataManager's sign-in code request, the JSON envelope that the app posts and how
 * server error answers turn into exceptions. The test writes a MockWebServer's host and port into
 * the app's server settings before each test. Each call to generateCode queues one canned answer,
 * subscribes, and polls the main looper until the Rx chain ends. It then returns the error, or
 * null on success, and the recorded request shows the envelope.
 */
package ru.brilalin.audit.datamanager;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import ru.brilalin.audit.components.ServerSettingsActivity;
import ru.brilalin.audit.datamanager.networking.BlockException;
import ru.brilalin.audit.datamanager.networking.NetworkException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The request envelope and the mapping of the server's errors, through DataManager's sign-in call.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDataProviderTest {
    /**
     * A new MockWebServer is started before each test and shut down after it. Answers are served
     * in the order they are queued.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // the app's own server setting, as ServerSettingsActivity saves it
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(ServerSettingsActivity.KEY_SERVER_SETTINGS_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(ServerSettingsActivity.KEY_SERVER_URL, server.getHostName())
                .putString(ServerSettingsActivity.KEY_SERVER_PORT, String.valueOf(server.getPort()))
                .commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Arrays hold the outcome because the lambdas can only capture effectively final variables.
     * The loop waits up to 200 × 25 ms = 5 s, idling the main looper each time so that callbacks
     * posted there can run.
     */
    private Throwable generateCode(String answer) throws Exception {
        server.enqueue(new MockResponse().setBody(answer));
        Throwable[] error = new Throwable[1];
        boolean[] done = new boolean[1];
        DataManager.INSTANCE.generateAuthorizationCode("+79990001122").subscribe(
                ok -> done[0] = true, e -> { error[0] = e; done[0] = true; });
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Failing here means that neither callback ran within the polling bound.
        assertTrue(done[0]);
        return error[0];
    }

    @Test
    public void requestCarriesTheEnvelopeAndErrorsAreMapped() throws Exception {
        // A successful answer gives no error. Its recorded request is then taken and checked for
        // the envelope fields.
        assertEquals(null, generateCode("{result: true, data: true}"));
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("/api", request.getPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("generateAuthorizationCode", body.getString("method"));
        assertEquals("1.3.10", body.getString("version"));
        assertEquals(84, body.getInt("versionCode"));
        // The code request goes out before sign-in, so the envelope carries no token field.
        assertFalse(body.has("token"));
        assertTrue(body.getJSONObject("data").toString().contains("79990001122"));

        Throwable unauthorized = generateCode("{result: false, errorCode: 401, note: 'Нет доступа'}");
        // An error code of 401 becomes a NetworkException.
        assertTrue(unauthorized instanceof NetworkException);

        Throwable blocked = generateCode("{result: false, errorCode: 403, note: 'Заблокирован', phone: 'help@example.org'}");
        assertTrue(blocked instanceof BlockException);
        // An error code of 403 becomes a BlockException that carries the answer's phone field as
        // getUserPhone.
        assertEquals("help@example.org", ((BlockException) blocked).getUserPhone());

        Throwable other = generateCode("{result: false, errorCode: 500, note: 'Код уже отправлен'}");
        // Any other error code passes the server's note through as the exception message.
        assertEquals("Код уже отправлен", other.getMessage());
    }
}
