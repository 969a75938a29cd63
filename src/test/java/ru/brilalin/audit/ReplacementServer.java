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

    // ---- the mission screens (issue 9) ----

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
