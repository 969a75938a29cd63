/*
 * Checks the available-missions list, its refresh, the filters dialog, the map with its clusters
 * and info windows, and the own position chosen by hand, all under Robolectric against a server
 * from ReplacementServer. Every test signs in the same agent and starts MainActivity at
 * 55.75/37.62 through start. It then goes through the menu to the list or the map and reads
 * titles, screen text, map markers and LocationManager.INSTANCE. Private fields such as the map's
 * cluster renderer and the swipe listener are reached by reflection through the field helper.
 * tearDown stops the stored server.
 */
package ru.brilalin.audit.missions;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.fragments.missions.LocationSelectorDialogFragment;
import ru.brilalin.audit.fragments.missions.MissionFiltersFragment;
import ru.brilalin.audit.fragments.missions.MissionMapFragment;
import ru.brilalin.audit.fragments.missions.OldMissionListFragment;
import ru.brilalin.audit.geolocation.LocationManager;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.presentation.mission.fragment.MissionFragment;
import ru.brilalin.audit.presentation.mission.fragment.MissionListFragment;
import server.AuditServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The available missions, their filters, the map and the own position. */
@RunWith(RobolectricTestRunner.class)
public class MissionSearchTest {
    /**
     * Set by start in every test and stopped in tearDown.
     */
    private AuditServer server;
    private MainActivity activity;

    /**
     * Every test uses the same agent and start point, 55.75/37.62 near the Kremlin; distances on
     * the list are measured from there until the position changes.
     */
    private void start(AuditServer started) throws Exception {
        server = started;
        ReplacementServer.signIn(server, "+79990002233");
        activity = ReplacementServer.startAt(55.75, 37.62);
    }

    @After
    public void tearDown() {
        ReplacementServer.stop(server);
    }

    @Test
    public void availableMissionsListAndRefresh() throws Exception {
        start(ReplacementServer.start());
        MissionListFragment list = ReplacementServer.openMissionList(activity);
        String screen = ReplacementServer.screenText(activity);
        // The trailing newline ensures the Mytishchi title stands as a whole line of the screen
        // text.
        assertTrue(screen, screen.contains("Выкладка в гипермаркете «Мытищи»\n")); // the best paid first
        assertTrue(screen, screen.contains("960\u00A0₽")); // 800 × the agent's multiplier 1.2
        assertFalse(screen, screen.contains("Местоположение недоступно"));
        // Five missions, m1 to m5, are offered from the seed data.
        assertEquals(5, ReplacementServer.titles(list).size()); // m1-m5; the others are taken or reported
        assertTrue(ReplacementServer.titles(list).contains("Аудит магазина «Продукты у Кремля»"));

        // another agent takes m1; the user's pull to refresh drops it
        ReplacementServer.call(server, "+79990001122", "runMissionAgent", "{\"id\":\"m1\"}");
        SwipeRefreshLayout swipe = list.requireView().findViewById(R.id.list_swipe_to_refresh);
        // The refresh listener is private, so it is called directly; this does what a pull gesture
        // would do, without the gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        ReplacementServer.idleUntil(() -> ReplacementServer.titles(list).size() == 4);
        assertFalse(ReplacementServer.titles(list).contains("Аудит магазина «Продукты у Кремля»"));

        // a new device fix fetches the list again
        ReplacementServer.call(server, "+79990001122", "runMissionAgent", "{\"id\":\"m2\"}");
        // The fix moves the device about 100 m. Its only purpose is to make the list fetch again,
        // which drops m2, just taken by the other agent.
        ReplacementServer.deviceFix(55.751, 37.621);
        ReplacementServer.idleUntil(() -> ReplacementServer.titles(list).size() == 3);
        assertFalse(ReplacementServer.titles(list).contains("Промо-акция «Домик»: выкладка и продажи"));
    }

    @Test
    public void filtersNarrowAndSortTheList() throws Exception {
        start(ReplacementServer.start());
        MissionListFragment list = ReplacementServer.openMissionList(activity);
        // The filters open as a dialog fragment, found among the activity's fragments by type
        // rather than through the back stack.
        shadowOf(activity).clickMenuItem(R.id.action_mission_filters);
        ReplacementServer.idleUntil(() -> false);
        MissionFiltersFragment filters = (MissionFiltersFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MissionFiltersFragment).findFirst().get();
        View dialog = filters.getDialog().getWindow().getDecorView();
        ((SeekBar) dialog.findViewById(R.id.filters_seek_bar_payment)).setProgress(5);  // from 263 ₽
        ((SeekBar) dialog.findViewById(R.id.filters_seek_bar_distance)).setProgress(15); // up to 7.9 km
        // The label shows the distance limit split into kilometres and metres: 7958 m appears as
        // "7 км 958 м".
        assertEquals("до 7 км 958 м", ((TextView) dialog.findViewById(R.id.filters_text_view_distance)).getText().toString());
        ((RadioButton) dialog.findViewById(R.id.filters_radio_cheap_first)).setChecked(true);
        dialog.findViewById(R.id.filters_btn_save).performClick();
        // Saving the filters fetches the list again, and the wait ends when two titles remain.
        ReplacementServer.idleUntil(() -> ReplacementServer.titles(list).size() == 2);
        // no 150/250 ₽ missions, not Mytishchi (20 km), cheapest first
        List<String> titles = ReplacementServer.titles(list);
        assertEquals(2, titles.size());
        assertEquals("Промо-акция «Домик»: выкладка и продажи", titles.get(0));
        assertEquals("Аудит магазина «Продукты у Кремля»", titles.get(1));
    }

    @Test
    public void mapShowsClustersInfoWindowsAndOpensMissions() throws Exception {
        // m3 has no place: the map says so and leaves it out
        start(ReplacementServer.start(data -> ReplacementServer.mission(data, "m3").put("latitude", 0).put("longitude", 0)));
        ReplacementServer.openMissionList(activity);
        shadowOf(activity).clickMenuItem(R.id.action_missions_map);
        ReplacementServer.idleUntil(() -> activity.getCurrentContentFragment() instanceof MissionMapFragment
                && activity.getCurrentContentFragment().getView() != null);
        MissionMapFragment mapFragment = (MissionMapFragment) activity.getCurrentContentFragment();
        GoogleMap map = map(mapFragment);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.mission_list_there_are_missions_without_place_on_map)));

        DefaultClusterRenderer<?> renderer = field(mapFragment, "clusterRenderer");
        List<Marker> single = new ArrayList<>();
        Marker cluster = null;
        int shown = 0;
        // A cluster marker counts as its cluster's size and an item marker as one; any marker the
        // renderer knows as neither is not counted.
        for (Marker marker : map.getMarkers()) {
            if (renderer.getCluster(marker) != null) {
                shown += renderer.getCluster(marker).getSize();
                cluster = marker;
            } else if (renderer.getClusterItem(marker) != null) {
                shown++;
                single.add(marker);
            }
        }
        assertEquals(4, shown); // m1, m2, m5 near the Kremlin share a cluster marker; m4 in Mytishchi
        assertNotNull(cluster);

        // The exact comparison holds because the marker's latitude comes straight from the seeded
        // 55.9.
        Marker mytishchi = single.stream().filter(m -> m.getPosition().latitude == 55.9).findFirst().get();
        map.performMarkerClick(mytishchi);
        // Asks the adapter for the window's view directly, since the map itself is never drawn in
        // the test.
        View window = ((GoogleMap.InfoWindowAdapter) field(map, "infoWindowAdapter")).getInfoWindow(mytishchi);
        assertTrue(mytishchi.isInfoWindowShown());
        assertEquals("Выкладка в гипермаркете «Мытищи»", ((TextView) window.findViewById(ru.brilalin.R.id.title_text)).getText().toString());
        // The info window shows the reward before the agent's multiplier, 800, while the list
        // shows 960 for the same mission.
        assertEquals("800\u00A0₽", ((TextView) window.findViewById(ru.brilalin.R.id.award_text)).getText().toString());
        map.performInfoWindowClick(mytishchi);
        ReplacementServer.idleUntil(() -> activity.getCurrentContentFragment() instanceof MissionFragment);
        assertTrue(activity.getCurrentContentFragment() instanceof MissionFragment);

        // Going back builds a new map fragment, so the map and the renderer are fetched again
        // rather than reused.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ReplacementServer.idleUntil(() -> false);
        map = map((MissionMapFragment) activity.getCurrentContentFragment());
        Marker clusterAgain = null;
        renderer = field(activity.getCurrentContentFragment(), "clusterRenderer");
        for (Marker marker : map.getMarkers()) {
            if (renderer.getCluster(marker) != null) clusterAgain = marker;
        }
        // The cluster opens the old list with the missions near the Kremlin only, so the Mytishchi
        // mission must be missing.
        map.performMarkerClick(clusterAgain);
        ReplacementServer.idleUntil(() -> activity.getCurrentContentFragment() instanceof OldMissionListFragment);
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Промо-акция"));
        String screen = ReplacementServer.screenText(activity);
        assertTrue(screen, screen.contains("Промо-акция «Домик»: выкладка и продажи"));
        assertTrue(screen, screen.contains("Аудит магазина «Продукты у Кремля»"));
        assertFalse(screen, screen.contains("Выкладка в гипермаркете «Мытищи»"));
    }

    @Test
    public void ownPositionSetByHandOnTheMap() throws Exception {
        start(ReplacementServer.start());
        ReplacementServer.openMissionList(activity);
        shadowOf(activity).clickMenuItem(R.id.action_missions_map);
        ReplacementServer.idleUntil(() -> activity.getCurrentContentFragment() instanceof MissionMapFragment
                && activity.getCurrentContentFragment().getView() != null);
        MissionMapFragment mapFragment = (MissionMapFragment) activity.getCurrentContentFragment();
        GoogleMap map = map(mapFragment);

        mapFragment.requireView().findViewById(R.id.my_location_button).performClick();
        ReplacementServer.idleUntil(() -> false);
        // The selector is the map fragment's first child fragment, opened by the location button.
        LocationSelectorDialogFragment selector = (LocationSelectorDialogFragment) mapFragment.getChildFragmentManager().getFragments().get(0);
        selector.getDialog().findViewById(R.id.btn_custom_location).performClick();
        ReplacementServer.idleUntil(() -> false);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.mission_map_user_position_set_manually)));

        // In manual mode, a map click sets the position. The mode becomes custom, the last
        // location is the clicked point, and the device location stays at the starting 55.75.
        map.performMapClick(new LatLng(55.9, 37.8)); // by Mytishchi
        assertEquals(LocationManager.LOCATION_MODE_CUSTOM, LocationManager.INSTANCE.getMode());
        assertEquals(55.9, LocationManager.INSTANCE.getLastLocation().getLatitude(), 1e-9);
        assertEquals(55.75, LocationManager.INSTANCE.getLastDeviceLocation().getLatitude(), 1e-9);

        // a device fix no longer moves the position; back on the list, distances count from the point
        ReplacementServer.deviceFix(55.76, 37.63);
        ReplacementServer.idleUntil(() -> false);
        assertEquals(55.9, LocationManager.INSTANCE.getLastLocation().getLatitude(), 1e-9);
        activity.getSupportFragmentManager().popBackStackImmediate();
        ReplacementServer.idleUntil(() -> false);
        String screen = ReplacementServer.screenText(activity);
        assertTrue(screen, screen.contains("Выкладка в гипермаркете «Мытищи»\n"));
        // The clicked point sits on the Mytishchi mission's coordinates, so its row shows a
        // distance of 0 m.
        assertTrue(screen, screen.contains("\n0 м\n"));
    }

    /**
     * The map arrives through a callback into a one-element array. The helper waits until it
     * exists and has markers, then gives the rendering more time.
     */
    private static GoogleMap map(MissionMapFragment fragment) throws InterruptedException {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) fragment.requireView().findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        ReplacementServer.idleUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        ReplacementServer.idleUntil(() -> false);
        return map[0];
    }

    /**
     * getDeclaredField sees only fields declared on the owner's runtime class itself, not
     * inherited ones; the unchecked cast leaves the caller to choose the right type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
