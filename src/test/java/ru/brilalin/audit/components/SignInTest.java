/*
 * Drives the sign-in and server-setting screens the way a user would, against a local audit server
 * that a JUnit rule provides. The tests type into fields, tick the agreement box and click buttons
 * through a few helpers. They read the outcome from the latest toast, from the login state that
 * DataManager.INSTANCE holds, and from what the server recorded, such as SMS codes and linked
 * social accounts. Because the login state is shared, the social test logs out after each sign-in
 * so that the next activity starts signed out.
 */
package ru.brilalin.audit.components;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import ru.brilalin.audit.BuildConfig;
import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.datamanager.Configuration;
import ru.brilalin.audit.datamanager.DataManager;
import server.AuditServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in by phone and SMS code, with VK, Facebook and Odnoklassniki (stand-in
 * SDKs), and the server address setting, as a user does them on the sign-in and settings screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The accepted phone format is plain digits after the plus sign. The same number typed with
     * spaces and dashes in phoneSignInOpensMyPage is rejected, and the server keys its SMS codes
     * and users by this exact string.
     */
    private static final String PHONE = "+79990002233";
    /**
     * JUnit applies this rule around each test. Tests reach the running AuditServer through
     * server.get(), and its port is what the app calls unless the settings screen changes it.
     */
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running(null);

    /**
     * Grants every permission the flows ask for, READ_SMS included. The agreement test denies four
     * of them again to reach the refusal path.
     */
    @Before
    public void setUp() throws Exception {
        // the user allows what the agreement box asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_SMS);
    }

    private static void click(Activity activity, int id) {
        // Clearing toasts before each click makes getTextOfLatestToast report only what this click
        // produced. Waits such as "until a toast is not null" depend on this, because an old toast
        // would end them at once.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void agree(Activity activity, boolean checked) {
        ((CheckBox) activity.findViewById(ru.brilalin.R.id.user_agreement_check_box)).setChecked(checked);
    }

    /** Phone, agreement, "get code", the printed code, "confirm": returns once signed in. */
    static void signInByPhone(Activity auth, AuditServer server) throws Exception {
        // Waits for the SMS code field to show before typing into it, and finishes when the auth
        // activity is finishing. Callers can therefore take the next started activity or check the
        // login state straight after.
        type(auth, ru.brilalin.R.id.edit_text_phone_number, PHONE);
        agree(auth, true);
        click(auth, R.id.get_code_button);
        ReplacementServer.idleUntil(() -> auth.findViewById(R.id.edit_text_sms_code).isShown());
        type(auth, R.id.edit_text_sms_code, server.smsCode(PHONE));
        click(auth, R.id.save_button);
        ReplacementServer.idleUntil(auth::isFinishing);
    }

    @Test
    public void phoneSignInOpensMyPage() throws Exception {
        // With no session, the launcher activity passes control to the auth screen. The test takes
        // that screen and destroys the launcher so that only the auth activity stays live.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        Activity auth = ReplacementServer.nextActivity(launcher.get()).get();
        launcher.pause().stop().destroy();

        type(auth, ru.brilalin.R.id.edit_text_phone_number, "+7 999 000-22-33");
        agree(auth, true);
        click(auth, R.id.get_code_button);
        // The format check fails on the client. The assertion comes right after the click, with no
        // idling, so the toast is already shown synchronously.
        assertEquals(auth.getString(R.string.registration_phone_number_has_incorrect_format), ShadowToast.getTextOfLatestToast());
        type(auth, ru.brilalin.R.id.edit_text_phone_number, PHONE);
        agree(auth, false);
        click(auth, R.id.get_code_button);
        assertEquals(auth.getString(R.string.registration_agent_must_accept_user_agreement), ShadowToast.getTextOfLatestToast());
        // Neither rejected attempt reached the server, so no code exists yet for this phone.
        assertNull(server.get().smsCode(PHONE));

        agree(auth, true);
        click(auth, R.id.get_code_button);
        ReplacementServer.idleUntil(() -> auth.findViewById(R.id.edit_text_sms_code).isShown());
        // Appending a digit to the real code always gives a different code. For example, a code of
        // 4821 becomes 48210, so the server must refuse it.
        type(auth, R.id.edit_text_sms_code, server.get().smsCode(PHONE) + "0");
        click(auth, R.id.save_button);
        ReplacementServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // This text is the server's own answer, shown as is, unlike the resource strings used for
        // the client-side checks.
        assertEquals("Неверный код подтверждения", ShadowToast.getTextOfLatestToast());
        assertFalse(DataManager.INSTANCE.isLoggedIn());

        type(auth, R.id.edit_text_sms_code, server.get().smsCode(PHONE));
        click(auth, R.id.save_button);
        ReplacementServer.idleUntil(auth::isFinishing);
        // The main activity is the one that the finishing auth screen started. The wait at 109
        // gives it time to load the profile before the name is checked.
        Activity main = ReplacementServer.nextActivity(auth).get();
        assertTrue(auth.isFinishing());
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(main).contains("Мария Смирнова"));
        assertTrue(ReplacementServer.screenText(main).contains("Моя страница"));
    }

    /**
     * Covers two paths. First, refusing the system permission dialog unticks the agreement box.
     * Then, once the permissions are granted, an SMS code with a non-digit is rejected before any
     * sign-in.
     */
    @Test
    public void agreementNeedsThePermissionsAndTheCodeDigits() throws Exception {
        String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        // READ_SMS stays granted from setUp, so only these four appear in the request that ticking
        // the box triggers.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked);
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        CheckBox box = auth.findViewById(ru.brilalin.R.id.user_agreement_check_box);
        box.setChecked(true);
        // the system dialog asks and the user refuses
        String[] requested = shadowOf(auth).getNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Arrays.asList(asked), Arrays.asList(requested));
        ShadowToast.reset();
        // Answers the pending request as if the system dialog returned it. Request code 1 is the
        // fragment's first request, and -1 is PackageManager.PERMISSION_DENIED for all four names.
        auth.getFragmentManager().findFragmentByTag("RxPermissions") // its first request
                .onRequestPermissionsResult(1, requested, new int[]{-1, -1, -1, -1});
        ShadowLooper.idleMainLooper();
        assertFalse(box.isChecked());
        assertEquals(auth.getString(R.string.need_permissions), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        type(auth, ru.brilalin.R.id.edit_text_phone_number, PHONE);
        agree(auth, true);
        click(auth, R.id.get_code_button);
        ReplacementServer.idleUntil(() -> auth.findViewById(R.id.edit_text_sms_code).isShown());
        // A three-character code with a letter in it fails the digits check locally, so the toast
        // is read with no waiting.
        type(auth, R.id.edit_text_sms_code, "12a");
        click(auth, R.id.save_button);
        assertEquals(auth.getString(R.string.user_data_incorrect_confirm_code_format), ShadowToast.getTextOfLatestToast());
        assertFalse(DataManager.INSTANCE.isLoggedIn());
    }

    /**
     * Runs each social network through the same cycle, with providers[i] naming the server key for
     * buttons[i]. The first press is refused without agreement. The second press is refused by the
     * server because the account is not linked yet, and the phone sign-in that follows links it. A
     * fresh activity then signs in with that button alone.
     */
    @Test
    public void socialSignInOnceLinkedByPhone() throws Exception {
        String[] providers = {"vkontakte", "facebook", "odnoklassniki"};
        int[] buttons = {ru.brilalin.R.id.btn_login_with_vk, ru.brilalin.R.id.btn_login_with_facebook,
                ru.brilalin.R.id.btn_login_with_odnoklassniki};
        for (int i = 0; i < buttons.length; i++) {
            ActivityController<AuthActivity> first = Robolectric.buildActivity(AuthActivity.class).setup();
            Activity auth = first.get();
            click(auth, buttons[i]);
            assertEquals(auth.getString(R.string.registration_agent_must_accept_user_agreement), ShadowToast.getTextOfLatestToast());

            // not linked yet: the server says so, and the phone sign-in that follows links it
            agree(auth, true);
            click(auth, buttons[i]);
            ReplacementServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Этот аккаунт соцсети не привязан. Войдите по номеру телефона", ShadowToast.getTextOfLatestToast());
            signInByPhone(auth, server.get());
            assertTrue(server.get().user(PHONE).getAsJsonObject("socialNetworks").has(providers[i]));
            first.pause().stop().destroy();
            // Logging out clears the shared session, so the next activity starts signed out. The
            // second press then has to sign in through the linked account by itself.
            DataManager.INSTANCE.logout();

            ActivityController<AuthActivity> again = Robolectric.buildActivity(AuthActivity.class).setup();
            agree(again.get(), true);
            click(again.get(), buttons[i]);
            ReplacementServer.idleUntil(again.get()::isFinishing);
            assertTrue(providers[i], DataManager.INSTANCE.isLoggedIn());
            // A successful social sign-in starts the main activity, which is checked by its class
            // name.
            assertEquals(MainActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
            again.pause().stop().destroy();
            DataManager.INSTANCE.logout();
        }
    }

    /**
     * Shows that the saved port decides which server the app calls. A code request after saving
     * reaches only the second server.
     */
    @Test
    public void serverAddressSettingIsWhatTheAppCalls() throws Exception {
        // Port 0 lets the system pick a free port, so the two servers never collide. The finally
        // block stops this one even when an assertion fails.
        AuditServer other = AuditServer.start(0, new File("stubs/server/data.json"));
        try {
            ActivityController<ServerSettingsActivity> settings = Robolectric.buildActivity(ServerSettingsActivity.class).setup();
            Activity screen = settings.get();
            // The settings screen is prefilled with the port that the app currently uses.
            assertEquals(String.valueOf(server.get().port()), ((EditText) screen.findViewById(R.id.et_server_port)).getText().toString());

            type(screen, R.id.et_server_port, "");
            click(screen, R.id.btn_save_settings);
            assertEquals("Оба поля должны быть заполнены", ShadowToast.getTextOfLatestToast());
            // A refused save leaves the API URL on the rule's server.
            assertEquals("http://127.0.0.1:" + server.get().port() + "/api", Configuration.getServerApiUrl());

            type(screen, R.id.et_server_port, String.valueOf(other.port()));
            click(screen, R.id.btn_save_settings);
            assertEquals("Данные успешно сохранены", ShadowToast.getTextOfLatestToast());
            assertEquals("http://127.0.0.1:" + other.port() + "/api", Configuration.getServerApiUrl());
            boolean[] answered = new boolean[1];
            // Either outcome sets the flag, so the wait ends whether the request succeeds or
            // fails. The next assertion then decides which server received it.
            DataManager.INSTANCE.generateAuthorizationCode(PHONE).subscribe(ok -> answered[0] = true, e -> answered[0] = true);
            ReplacementServer.idleUntil(() -> answered[0]);
            assertTrue(other.smsCode(PHONE) != null && server.get().smsCode(PHONE) == null);

            click(screen, R.id.btn_reset_settings);
            // Reset returns the URL to the build's default and shows the URL field again.
            assertEquals(BuildConfig.SERVER_API_URL, Configuration.getServerApiUrl());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.et_server_url).getVisibility());
        } finally {
            other.stop();
        }
    }
}
