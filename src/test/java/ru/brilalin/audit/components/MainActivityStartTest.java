/*
 * Starts MainActivity against the server the rule runs and checks where it leads: with no session
 * it starts AuthActivity and finishes, and after a phone sign-in through DataManager it shows
 * UserProfileFragment with the user's surname on screen.
 */
package ru.brilalin.audit.components;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.fragments.user.UserProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher routes a logged-out user to the sign-in screen and a signed-in one to My page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running(null);

    @Test
    public void loggedOutUserGoesToSignIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Intents without a component, like the permission request, are skipped; the first one
        // naming a class is the screen the launcher chose.
        while (next.getComponent() == null) { // the system's permission dialog comes first
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInUserSeesMyPage() throws Exception {
        String phone = "+79990002233";
        // A one-element array, because the anonymous callbacks can only capture effectively final
        // locals but must still set the flag.
        boolean[] done = new boolean[1];
        DataManager.INSTANCE.generateAuthorizationCode(phone, new RequestCallback<Object>() {
            @Override
            public void done(Object result, Exception exception) {
                // Confirmation runs only inside the first callback, so the code it sends is the
                // one the server has just issued for this phone, read back with smsCode.
                DataManager.INSTANCE.confirmAuthorization(phone, server.get().smsCode(phone), null, "", new RequestCallback<Object>() {
                    @Override
                    public void done(Object result, Exception exception) {
                        done[0] = true;
                    }
                });
            }
        });
        ReplacementServer.idleUntil(() -> done[0]);
        assertTrue(DataManager.INSTANCE.isLoggedIn());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is never true, so nothing ends the wait early, and the profile's server
        // reply has time to arrive before the fragment is checked.
        ReplacementServer.idleUntil(() -> false);
        Fragment content = activity.getSupportFragmentManager().findFragmentById(ru.brilalin.audit.R.id.fragment_container);
        assertTrue(String.valueOf(content), content instanceof UserProfileFragment);
        assertTrue(ReplacementServer.screenText(activity).contains("Смирнова"));
    }
}
