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

    /** Signs in through DataManager with the SMS code the server printed. */
    public static void signIn(AuditServer server, String phone) throws InterruptedException {
        boolean[] done = new boolean[1];
        ru.brilalin.audit.datamanager.DataManager.INSTANCE.generateAuthorizationCode(phone, new ru.brilalin.audit.datamanager.networking.callback.RequestCallback<Object>() {
            @Override
            public void done(Object result, Exception exception) {
                ru.brilalin.audit.datamanager.DataManager.INSTANCE.confirmAuthorization(phone, server.smsCode(phone), null, "", new ru.brilalin.audit.datamanager.networking.callback.RequestCallback<Object>() {
                    @Override
                    public void done(Object result, Exception exception) {
                        done[0] = true;
                    }
                });
            }
        });
        idleUntil(() -> done[0]);
    }

    /**
     * Opens a mission as push 7 does, then presses the execution button (take, then start) until
     * it is on execution (status 2); returns the activity showing it.
     */
    public static ru.brilalin.audit.components.MainActivity openMissionOnExecution(String missionId) throws InterruptedException {
        return openMission(missionId, 2);
    }

    /** Opens a mission as push 7 does and presses the execution button until it has the given status (1 taken, 2 on execution). */
    public static ru.brilalin.audit.components.MainActivity openMission(String missionId, int targetStatus) throws InterruptedException {
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), ru.brilalin.audit.components.MainActivity.class)
                .putExtra("key_push_message", true).putExtra("key_push_message_type", 7)
                .putExtra("key_push_message_object_id", missionId);
        ru.brilalin.audit.components.MainActivity activity = org.robolectric.Robolectric.buildActivity(ru.brilalin.audit.components.MainActivity.class, intent).setup().get();
        for (int i = 0; i < 3 && status(missionId) != targetStatus; i++) {
            idleUntil(() -> activity.findViewById(ru.brilalin.audit.R.id.btn_pick_task) != null
                    && activity.findViewById(ru.brilalin.audit.R.id.btn_pick_task).isShown());
            int before = status(missionId);
            activity.findViewById(ru.brilalin.audit.R.id.btn_pick_task).performClick();
            idleUntil(() -> status(missionId) != before);
            if (status(missionId) == 1) {
                // taking refreshes the user in the background, storing the server's status (1); a start
                // pressed before that lands is overwritten, so the user waits for it as the screen settles
                settle();
            }
        }
        return activity;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static int status(String missionId) {
        ru.brilalin.audit.models.mission.Mission m = ru.brilalin.audit.datamanager.DataManager.INSTANCE.getPersistentStorage().getMission(missionId);
        return m == null ? -1 : m.getStatus();
    }

    /** Clicks the shown view with this text, or its nearest clickable parent. */
    public static void clickText(android.app.Activity activity, String text) throws InterruptedException {
        idleUntil(() -> findText(activity.getWindow().getDecorView(), text) != null);
        android.view.View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen:\n" + screenText(activity));
        }
        while (!view.isClickable() && view.getParent() instanceof android.view.View) {
            if (view.getParent() instanceof android.widget.AdapterView) { // a list row: the list's item click
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                ShadowLooper.idleMainLooper();
                return;
            }
            view = (android.view.View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static android.view.View findText(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the shown alert dialog, presses one of its buttons and returns its message. */
    public static CharSequence pressDialogButton(int which) throws InterruptedException {
        idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        CharSequence message = org.robolectric.Shadows.shadowOf(dialog).getMessage();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    /** The next activity the given one started, skipping the system's permission dialogs. */
    public static android.content.Intent nextStartedActivity(android.app.Activity activity) throws InterruptedException {
        android.content.Intent[] next = new android.content.Intent[1];
        idleUntil(() -> {
            android.content.Intent intent = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                intent = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            }
            next[0] = intent;
            return intent != null;
        });
        return next[0];
    }
}
