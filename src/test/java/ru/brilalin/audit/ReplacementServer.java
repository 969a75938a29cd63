package ru.brilalin.audit;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.components.ServerSettingsActivity;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.geolocation.LocationManager;
import ru.brilalin.audit.presentation.mission.fragment.MissionFragment;
import ru.brilalin.audit.presentation.mission.fragment.MissionListFragment;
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

    /**
     * Ends a test's server. The pictures still loading are dropped first: a picture shown after the
     * test would lay out its old screen while the next test's host is being set up.
     */
    public static void stop(AuditServer server) {
        com.nostra13.universalimageloader.core.ImageLoader images = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (images.isInited()) {
            images.stop();
        }
        server.stop();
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

    /** The server started before each test method (signed in as phone, unless null) and stopped after it. */
    public static final class Running extends org.junit.rules.ExternalResource {
        private final String phone;
        private AuditServer server;

        public Running(String phone) {
            this.phone = phone;
        }

        public AuditServer get() {
            return server;
        }

        @Override
        protected void before() throws Throwable {
            server = start();
            if (phone != null) signIn(server, phone);
        }

        @Override
        protected void after() {
            stop(server);
        }
    }

    /** Asks the server directly, with the signed-in user's token: its answer's "data" (JSON text). */
    public static String rpc(AuditServer server, String method, String data) throws java.io.IOException {
        String token = ru.brilalin.audit.datamanager.DataManager.INSTANCE.getAccessToken();
        String body = "{\"method\":\"" + method + "\",\"token\":\"" + token + "\",\"data\":" + data + "}";
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:" + server.port() + "/api").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new org.json.JSONObject(in.next()).opt("data").toString();
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
    }

    /** Opens MainActivity's side menu as a swipe would and clicks the item with this title. */
    public static void clickMenuItem(android.app.Activity activity, String title) {
        android.view.View menu = activity.findViewById(ru.brilalin.audit.R.id.menu_frame);
        ((android.support.v4.widget.DrawerLayout) activity.findViewById(ru.brilalin.audit.R.id.drawer_layout)).openDrawer(menu, false);
        ShadowLooper.idleMainLooper();
        clickText(menu, title);
    }

    /** Clicks the first visible view showing exactly this text (or its nearest clickable parent). */
    public static void clickText(android.app.Activity activity, String text) throws InterruptedException {
        idleUntil(() -> findText(activity.getWindow().getDecorView(), text) != null);
        clickText(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the first visible view under root showing exactly this text (or its nearest clickable parent). */
    public static void clickText(android.view.View root, String text) {
        android.view.View view = findText(root, text);
        if (view == null) {
            StringBuilder shown = new StringBuilder();
            collectText(root, shown);
            throw new AssertionError("No view shows \"" + text + "\" in:\n" + shown);
        }
        while (!view.isClickable() && !(view.getParent() instanceof android.widget.AdapterView)
                && view.getParent() instanceof android.view.View) {
            view = (android.view.View) view.getParent();
        }
        if (!view.isClickable() && view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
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

    /** The texts of the visible views under root (a dialog's window, a list row), one a line. */
    public static String screenText(android.view.View root) {
        StringBuilder text = new StringBuilder();
        collectText(root, text);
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

    /** Signs in through DataManager with the SMS code the server printed, as RegistrationFragment does. */
    public static void signIn(AuditServer server, String phone) throws InterruptedException {
        ru.brilalin.audit.datamanager.DataManager dataManager = ru.brilalin.audit.datamanager.DataManager.INSTANCE;
        boolean[] done = new boolean[1];
        dataManager.generateAuthorizationCode(phone, new ru.brilalin.audit.datamanager.networking.callback.RequestCallback<Object>() {
            @Override
            public void done(Object result, Exception exception) {
                dataManager.confirmAuthorization(phone, server.smsCode(phone), null, "",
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

    /**
     * Starts, as the system would, the next activity that {@code from} asked for (system dialogs such as
     * the permission request are skipped), or returns null when it asked for none.
     */
    public static org.robolectric.android.controller.ActivityController<? extends android.app.Activity> nextActivity(
            android.app.Activity from) throws ClassNotFoundException {
        android.content.Intent next;
        do {
            next = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next == null ? null : org.robolectric.Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
    }

    /** Clicks the side menu row with this title, as the user would in MainActivity's drawer. */
    public static void openMenuItem(android.app.Activity activity, String title) {
        android.widget.ListView list = activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (screenText(row).contains(title)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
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

    public static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static int status(String missionId) {
        ru.brilalin.audit.models.mission.Mission m = ru.brilalin.audit.datamanager.DataManager.INSTANCE.getPersistentStorage().getMission(missionId);
        return m == null ? -1 : m.getStatus();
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

    // ---- the mission screens ----

    /** idleUntil with four times the patience, for answers on a loaded machine. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 4 && !condition.getAsBoolean(); i++) {
            idleUntil(condition);
        }
    }

    /** Grants location, gives the GPS a last fix at (lat, lon) and starts the launcher activity. */
    public static MainActivity startAt(double lat, double lon) throws Exception {
        return startAt(lat, lon, null);
    }

    /** The same, the launcher started by intent (e.g. a tapped push). */
    public static MainActivity startAt(double lat, double lon, android.content.Intent intent) throws Exception {
        // the app's storage and location are process-wide: each test starts as a fresh install would
        ru.brilalin.audit.datamanager.DataManager.INSTANCE.clearDatabase();
        LocationManager.INSTANCE.stopTracking();
        LocationManager.INSTANCE.setMode(LocationManager.LOCATION_MODE_GPS);
        LocationManager.INSTANCE.setUserSpecifiedLocation(null);
        LocationManager.INSTANCE.setLastDeviceLocation(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager system = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        deviceFix(lat, lon);
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleUntil(() -> LocationManager.INSTANCE.getLastDeviceLocation() != null);
        return activity;
    }

    /** The GPS reports the device at (lat, lon). */
    public static void deviceFix(double lat, double lon) {
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        android.location.LocationManager system = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(system).simulateLocation(location);
    }

    public static java.util.List<String> titles(MissionListFragment list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (Object row : list.getAdapter().getData()) titles.add(((ru.brilalin.audit.models.mission.Mission) row).getTitle());
        return titles;
    }

    /** The seed mission with this id, in the server's data file. */
    public static org.json.JSONObject mission(org.json.JSONObject data, String id) {
        try {
            org.json.JSONArray missions = data.getJSONArray("missions");
            for (int i = 0; i < missions.length(); i++) {
                if (missions.getJSONObject(i).getString("id").equals(id)) return missions.getJSONObject(i);
            }
            throw new IllegalArgumentException(id);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Side menu "new missions", then waits for the rows. */
    public static MissionListFragment openMissionList(MainActivity activity) throws Exception {
        android.widget.ListView menu = activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        menu.performItemClick(null, 1, 1);
        idleUntil(() -> activity.getCurrentContentFragment() instanceof MissionListFragment
                && ((MissionListFragment) activity.getCurrentContentFragment()).getView() != null
                && rows((MissionListFragment) activity.getCurrentContentFragment()).getAdapter().getItemCount() > 1);
        return (MissionListFragment) activity.getCurrentContentFragment();
    }

    /** Taps the list row of the mission with this title and waits for the mission screen. */
    public static MissionFragment openMission(MainActivity activity, MissionListFragment list, String title) throws Exception {
        RecyclerView rows = rows(list);
        int position = titles(list).indexOf(title);
        rows.scrollToPosition(position);
        idleUntil(() -> {
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(position);
            return row != null && row.itemView.performClick();
        });
        idleUntil(() -> activity.getCurrentContentFragment() instanceof MissionFragment
                && activity.getCurrentContentFragment().getView() != null);
        await(() -> screenText(activity).contains(title + "\n") && screenText(activity).contains("Взять задание"));
        return (MissionFragment) activity.getCurrentContentFragment();
    }

    /** Answers "yes" in the confirmation dialog the fragment shows. */
    public static void confirm(android.support.v4.app.Fragment fragment) throws Exception {
        idleUntil(() -> !fragment.getChildFragmentManager().getFragments().isEmpty());
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) fragment.getChildFragmentManager().getFragments().get(0);
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> false);
    }

    public static RecyclerView rows(MissionListFragment list) {
        return list.requireView().findViewById(R.id.list_recycler);
    }
}
