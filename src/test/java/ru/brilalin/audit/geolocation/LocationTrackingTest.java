package ru.brilalin.audit.geolocation;

import android.Manifest;
import android.content.Context;
import android.location.Location;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * While MainActivity is started the device's fixes reach the app on EventBus, and the agent's
 * position goes to the server (updateAgentLocation) after 3 hours or 1000 m since the last one sent.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running(null);
    private final List<Location> posted = new ArrayList<>();

    @After
    public void tearDown() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    public void onEvent(Location location) {
        posted.add(location);
    }

    /** A fix from the GPS half a minute after the previous one (the app asks for one each 20 s at most). */
    private static Location fix(double latitude, double longitude) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private String sentPosition() {
        return String.valueOf(server.get().user("+79990001122").get("location"));
    }

    @Test
    public void fixesAreSentAfterThreeHoursOrOneKilometre() throws Exception {
        // the last position sent by an earlier run, four hours ago
        RuntimeEnvironment.getApplication().getSharedPreferences("agent_location_preferences", Context.MODE_PRIVATE).edit()
                .putFloat("KEY_SAVED_LATITUDE", 55.75f).putFloat("KEY_SAVED_LONGITUDE", 37.62f)
                .putLong("KEY_SAVED_TIMESTAMP", System.currentTimeMillis() - 4 * 3600 * 1000L).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ReplacementServer.signIn(server.get(), "+79990001122");
        de.greenrobot.event.EventBus.getDefault().register(this);
        Robolectric.buildActivity(MainActivity.class).setup();
        android.location.LocationManager device = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

        shadowOf(device).simulateLocation(fix(55.7505, 37.6205)); // 65 m away, 4 h later: sent
        ReplacementServer.idleUntil(() -> sentPosition().contains("55.7505"));
        assertTrue(sentPosition(), sentPosition().contains("55.7505"));

        shadowOf(device).simulateLocation(fix(55.7530, 37.6250)); // about 300 m on, just sent: kept
        ReplacementServer.idleUntil(() -> false);
        assertTrue(sentPosition(), sentPosition().contains("55.7505"));
        shadowOf(device).simulateLocation(fix(55.7640, 37.6300)); // about 1.5 km on: sent
        ReplacementServer.idleUntil(() -> sentPosition().contains("55.764"));
        assertTrue(sentPosition(), sentPosition().contains("55.764"));
        assertEquals(55.7530, posted.get(posted.size() - 3).getLatitude(), 1e-9); // the passive provider relays each fix

        assertEquals(55.764, LocationManager.INSTANCE.getLastDeviceLocation().getLatitude(), 1e-9);
    }
}
