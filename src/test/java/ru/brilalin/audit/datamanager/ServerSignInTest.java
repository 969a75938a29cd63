/*
 * Drives the phone sign-in through DataManager.INSTANCE against a ReplacementServer started by a
 * JUnit rule. It first asks for a code, then reads back from the server the code it recorded for
 * that phone. It confirms first with a wrong code, then with the right one. Each request is
 * callback-based, and the call helper turns it into a blocking step by idling until the callback
 * fires.
 */
package ru.brilalin.audit.datamanager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The phone sign-in through DataManager against the replacement server: the code it printed is
 * accepted and gives a session, a wrong one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSignInTest {
    private static final String PHONE = "+79990002233";
    /**
     * The rule is started with a null phone, unlike the chat test, which passes its own number.
     */
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running(null);

    /**
     * Runs one callback-based request and returns [result, exception, done]. An array is used
     * because the anonymous callback can only write into an effectively final holder.
     */
    private Object[] call(java.util.function.Consumer<RequestCallback<Object>> request) throws Exception {
        Object[] outcome = new Object[3];
        request.accept(new RequestCallback<Object>() {
            @Override
            public void done(Object result, Exception exception) {
                outcome[0] = result;
                outcome[1] = exception;
                // A separate done flag is needed because a successful call may leave both result
                // and exception null.
                outcome[2] = true;
            }
        });
        // Idles the main looper until the callback has run. The assert after it fails the test if
        // it never ran.
        ReplacementServer.idleUntil(() -> outcome[2] != null);
        assertNotNull(outcome[2]);
        return outcome;
    }

    @Test
    public void phoneSignInWithThePrintedCode() throws Exception {
        DataManager dataManager = DataManager.INSTANCE;
        // Slot 1 is the exception, so null here means the code was generated without error.
        assertEquals(null, call(cb -> dataManager.generateAuthorizationCode(PHONE, cb))[1]);
        String code = server.get().smsCode(PHONE);
        assertNotNull(code);

        // Appending "1" makes a code that cannot equal the real one.
        Object[] wrong = call(cb -> dataManager.confirmAuthorization(PHONE, code + "1", null, "", cb));
        assertNotNull(wrong[1]);
        // A refused code must leave DataManager signed out. Otherwise the next check would pass
        // for the wrong reason.
        assertFalse(dataManager.isLoggedIn());

        Object[] right = call(cb -> dataManager.confirmAuthorization(PHONE, code, null, "", cb));
        assertEquals(null, right[1]);
        assertTrue(dataManager.isLoggedIn());
    }
}
