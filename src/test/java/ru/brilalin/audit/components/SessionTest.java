/*
 * Runs session edge cases against a server each test starts and stops itself, signing in through
 * ReplacementServer.signIn or SignInTest and editing the server's user records to steer what the
 * app sees. A blocked number gets a support dialog instead of a code; a blocked user, or a server
 * that lost its sessions, sends MainActivity back to AuthActivity; an unaccepted agreement is
 * asked for by a non-cancelable dialog on a timed check; logout removes the install's GCM id from
 * the server until the next sign-in puts it back. reloadMyPage and nextComponentIntent are the
 * steps the tests share.
 */
package ru.brilalin.audit.components;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.brilalin.audit.BuildConfig;
import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.helpers.GcmHelper;
import server.AuditServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The blocked-account dialog and the forced return to sign-in (403, 401), the
 * periodic user-agreement check, and logging out from the side menu (with the push registration).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String PHONE = "+79990002233";
    /**
     * Not final: the second test swaps in a restarted server, and tearDown stops whichever one
     * this field holds at that point.
     */
    private AuditServer server;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        // Granted before any activity starts, so the app's checks for these permissions find them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_SMS);
    }

    @After
    public void tearDown() {
        ReplacementServer.stop(server);
    }

    /** Taps "My page" in the side menu: the profile reloads the user from the server. */
    private static void reloadMyPage(Activity main) {
        ListView menu = main.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        // Position 0 of the side menu list is My page; clicking it makes the profile fetch the
        // user again, which is how a changed server record reaches the app.
        shadowOf(menu).performItemClick(0);
    }

    private static Intent nextComponentIntent(Activity activity) {
        Intent next;
        // Skips started intents that name no component, such as permission requests, and returns
        // null once none are left.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    @Test
    public void blockedAccountGetsTheSupportDialog() throws Exception {
        String blocked = "+79990003344";
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(ru.brilalin.R.id.edit_text_phone_number)).setText(blocked);
        ((CheckBox) auth.findViewById(ru.brilalin.R.id.user_agreement_check_box)).setChecked(true);
        auth.findViewById(R.id.get_code_button).performClick();
        // The blocked answer comes back asynchronously, so the test waits for the dialog's tag to
        // appear.
        ReplacementServer.idleUntil(() -> ((AuthActivity) auth).getSupportFragmentManager().findFragmentByTag("BlockUserDialog") != null);

        DialogFragment dialog = (DialogFragment) ((AuthActivity) auth).getSupportFragmentManager().findFragmentByTag("BlockUserDialog");
        assertEquals("Учётная запись заблокирована", ((TextView) dialog.getView().findViewById(R.id.dialog_title)).getText().toString());
        // No SMS code exists for this number, so the server refused it before issuing one.
        assertNull(server.smsCode(blocked));
        dialog.getView().findViewById(R.id.dialog_layout_button_right).performClick();
        // The right button starts a chooser; the mail intent sits inside it under EXTRA_INTENT,
        // and its text carries the blocked number.
        Intent email = shadowOf(auth).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@brilalin.ru", email.getDataString());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(blocked));
    }

    @Test
    public void blockedOrForgottenSessionReturnsToSignIn() throws Exception {
        ReplacementServer.signIn(server, PHONE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(main.get()).contains("Мария Смирнова"));
        // The block is only seen on the app's next request, so My page is reloaded to make one.
        server.user(PHONE).addProperty("blocked", true);
        reloadMyPage(main.get());
        // The activity finishes once the refused reply reaches it, which is what the method
        // reference polls for.
        ReplacementServer.idleUntil(main.get()::isFinishing);
        assertEquals(AuthActivity.class.getName(), nextComponentIntent(main.get()).getComponent().getClassName());
        // The first MainActivity is destroyed before the second part builds a new one.
        main.pause().stop().destroy();

        // the server restarts and forgets every session: the next call answers 401
        server.user(PHONE).addProperty("blocked", false);
        ReplacementServer.signIn(server, PHONE);
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(again.get()).contains("Мария Смирнова"));
        // The same port and data file are reused, so the app still reaches the server and finds
        // the same users, but the sessions held by the old instance are gone; assigning the field
        // lets tearDown stop the new one.
        int port = server.port();
        server.stop();
        server = AuditServer.start(port, new File("stubs/server/data.json"));
        reloadMyPage(again.get());
        ReplacementServer.idleUntil(again.get()::isFinishing);
        assertEquals(AuthActivity.class.getName(), nextComponentIntent(again.get()).getComponent().getClassName());
    }

    @Test
    public void agreementNotAcceptedIsAskedForUntilAccepted() throws Exception {
        String phone = "+79990004455";
        ReplacementServer.signIn(server, phone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment menu = main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        // The agreement dialog is added to the side menu fragment's child manager, not the
        // activity's, so it is looked up there.
        ReplacementServer.idleUntil(() -> menu.getChildFragmentManager().findFragmentByTag("TAG_ACCEPT_AGREEMENT_FRAGMENT") != null);
        DialogFragment dialog = (DialogFragment) menu.getChildFragmentManager().findFragmentByTag("TAG_ACCEPT_AGREEMENT_FRAGMENT");
        assertEquals("Пользовательское соглашение", ((TextView) dialog.getView().findViewById(R.id.dialog_title)).getText().toString());
        assertFalse(dialog.isCancelable());
        // The left button dismisses the dialog without accepting; the server's agreementAccepted
        // flag is only checked after the right button below.
        dialog.getView().findViewById(R.id.dialog_layout_button_left).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(menu.getChildFragmentManager().findFragmentByTag("TAG_ACCEPT_AGREEMENT_FRAGMENT"));

        // seven minutes on, but the last check is under five minutes old: no new check
        ShadowLooper.idleMainLooper(7, TimeUnit.MINUTES);
        // The never-true condition lets any reply already requested arrive before the dialog's
        // absence is checked.
        ReplacementServer.idleUntil(() -> false);
        assertNull(menu.getChildFragmentManager().findFragmentByTag("TAG_ACCEPT_AGREEMENT_FRAGMENT"));

        // six minutes after that check, the next tick asks the server again
        DataManager.INSTANCE.setUserAgreementLastCheckTime(new Date(System.currentTimeMillis() - 6 * 60 * 1000));
        ShadowLooper.idleMainLooper(7, TimeUnit.MINUTES);
        ReplacementServer.idleUntil(() -> menu.getChildFragmentManager().findFragmentByTag("TAG_ACCEPT_AGREEMENT_FRAGMENT") != null);
        dialog = (DialogFragment) menu.getChildFragmentManager().findFragmentByTag("TAG_ACCEPT_AGREEMENT_FRAGMENT");
        dialog.getView().findViewById(R.id.dialog_layout_button_right).performClick();
        // The right button accepts, and the wait polls the server record until it shows
        // agreementAccepted.
        ReplacementServer.idleUntil(() -> server.user(phone).get("agreementAccepted").getAsBoolean());
        assertTrue(server.user(phone).get("agreementAccepted").getAsBoolean());
    }

    /** The install's GCM id follows phone sign-in and logout. */
    @Test
    public void pushDeviceFollowsSignInAndLogout() throws Exception {
        // The id this install registers with GCM, followed into and out of the user's devices
        // list.
        String installId = GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication()).register(BuildConfig.GCM_SENDER_ID);
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class).setup();
        SignInTest.signInByPhone(auth.get(), server);
        // MainActivity has not started yet: only confirmAuthorization can have brought the id
        assertEquals(installId, server.user(PHONE).getAsJsonArray("devices").get(0).getAsString());
        auth.pause();
        // auth is paused before its started activity is taken and stopped and destroyed after, the
        // order a real screen switch follows.
        MainActivity main = (MainActivity) ReplacementServer.nextActivity(auth.get()).get();
        auth.stop().destroy();
        // The wait ends once GcmHelper holds the same id for main.
        ReplacementServer.idleUntil(() -> installId.equals(GcmHelper.getRegistrationId(main)));

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        // Idling the main looper runs the drawer's pending open before the logout button is
        // clicked.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.logout_popup_button).performClick();
        // The logout button shows a popup; clicking its content view carries the logout through.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        ReplacementServer.idleUntil(() -> server.user(PHONE).getAsJsonArray("devices").size() == 0);

        // The devices list is emptied rather than removed, so it compares equal to an empty
        // JsonArray.
        assertEquals(new JsonArray(), server.user(PHONE).getAsJsonArray("devices"));
        assertFalse(DataManager.INSTANCE.isLoggedIn());
        assertTrue(main.isFinishing());
        Intent next = nextComponentIntent(main);
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());

        // AuthActivity is built from the intent main started, so it gets whatever extras logout
        // passed; signing in again puts the same install id back at the head of devices.
        AuthActivity again = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        SignInTest.signInByPhone(again, server);
        assertEquals(installId, server.user(PHONE).getAsJsonArray("devices").get(0).getAsString());
    }
}
