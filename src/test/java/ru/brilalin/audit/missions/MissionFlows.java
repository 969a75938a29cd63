package ru.brilalin.audit.missions;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.geolocation.LocationManager;
import ru.brilalin.audit.presentation.mission.fragment.MissionListFragment;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the mission tests: the device's position, the launcher, the side menu. */
final class MissionFlows {
    private MissionFlows() {
    }

    /** Grants location, gives the GPS a last fix at (lat, lon) and starts the launcher activity. */
    static MainActivity startAt(double lat, double lon) throws Exception {
        return startAt(lat, lon, null);
    }

    /** The same, the launcher started by intent (e.g. a tapped push). */
    static MainActivity startAt(double lat, double lon, android.content.Intent intent) throws Exception {
        // the app's storage and location are process-wide: each test starts as a fresh install would
        ru.brilalin.audit.datamanager.DataManager.INSTANCE.clearDatabase();
        LocationManager.INSTANCE.stopTracking();
        LocationManager.INSTANCE.setMode(LocationManager.LOCATION_MODE_GPS);
        LocationManager.INSTANCE.setUserSpecifiedLocation(null);
        LocationManager.INSTANCE.setLastDeviceLocation(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager system = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        deviceFix(lat, lon);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ReplacementServer.idleUntil(() -> LocationManager.INSTANCE.getLastDeviceLocation() != null);
        return activity;
    }

    /** The GPS reports the device at (lat, lon). */
    static void deviceFix(double lat, double lon) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        android.location.LocationManager system = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).simulateLocation(location);
    }

    static java.util.List<String> titles(MissionListFragment list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (Object row : list.getAdapter().getData()) titles.add(((ru.brilalin.audit.models.mission.Mission) row).getTitle());
        return titles;
    }

    /** The seed mission with this id, in the server's data file. */
    static org.json.JSONObject mission(org.json.JSONObject data, String id) {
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
    static MissionListFragment openMissionList(MainActivity activity) throws Exception {
        ListView menu = activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        menu.performItemClick(null, 1, 1);
        ReplacementServer.idleUntil(() -> activity.getCurrentContentFragment() instanceof MissionListFragment
                && ((MissionListFragment) activity.getCurrentContentFragment()).getView() != null
                && rows((MissionListFragment) activity.getCurrentContentFragment()).getAdapter().getItemCount() > 1);
        return (MissionListFragment) activity.getCurrentContentFragment();
    }

    /** Taps the list row of the mission with this title and waits for the mission screen. */
    static ru.brilalin.audit.presentation.mission.fragment.MissionFragment openMission(MainActivity activity, MissionListFragment list, String title) throws Exception {
        RecyclerView rows = rows(list);
        int position = titles(list).indexOf(title);
        rows.scrollToPosition(position);
        ReplacementServer.idleUntil(() -> {
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(position);
            return row != null && row.itemView.performClick();
        });
        ReplacementServer.idleUntil(() -> activity.getCurrentContentFragment() instanceof ru.brilalin.audit.presentation.mission.fragment.MissionFragment
                && activity.getCurrentContentFragment().getView() != null);
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains(title + "\n"));

        return (ru.brilalin.audit.presentation.mission.fragment.MissionFragment) activity.getCurrentContentFragment();
    }

    /** Answers "yes" in the confirmation dialog the fragment shows. */
    static void confirm(android.support.v4.app.Fragment fragment) throws Exception {
        ReplacementServer.idleUntil(() -> !fragment.getChildFragmentManager().getFragments().isEmpty());
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) fragment.getChildFragmentManager().getFragments().get(0);
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ReplacementServer.idleUntil(() -> false);
    }

    static RecyclerView rows(MissionListFragment list) {
        return list.requireView().findViewById(R.id.list_recycler);
    }
}
