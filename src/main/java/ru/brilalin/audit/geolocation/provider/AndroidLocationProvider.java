/*
 * Passes positions from the platform LocationManager to the listeners stored by LocationProvider,
 * and reports when no non-passive provider is on. startLocationListening registers this object
 * with every provider, enabled or not, and replays each provider's last known fix. After that the
 * platform callbacks push fresh fixes and enable or disable changes. stopLocationListening
 * unregisters from all providers in one call.
 */
package ru.brilalin.audit.geolocation.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * Локация от системного LocationManager
 */
public class AndroidLocationProvider extends LocationProvider implements android.location.LocationListener {

    /**
     * Both thresholds go to each requestLocationUpdates call in this class: 20 000 ms between
     * updates and 30 m of movement.
     */
    private static final long MIN_TIME = 20000L; // 20 sec
    private static final float MIN_DISTANCE = 30f; // 30 meters

    LocationManager locationManager;

    @Override
    @SuppressLint("MissingPermission")
    protected void startLocationListening(Context context) {

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(false) also lists disabled providers, so this object is registered with
        // them too and can receive onProviderEnabled later.
        List<String> providers = locationManager.getProviders(false);
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
            // получить последнюю известную локацию
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                // With several providers, several cached fixes can reach the listener in a row, in
                // list order.
                onLocationChanged(location);
            }
        }

        if (getEnabledProvidersCount(locationManager) == 0) {
            locationProviderListener.onProviderDisabled();
        }
    }


    @Override
    protected void stopLocationListening() {

        // убираем слушатель
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationListener != null)
            locationListener.onLocationUpdate(location);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onProviderEnabled(String provider) {
        // Registers again for the provider that just came on; locationManager must already be set
        // by startLocationListening.
        locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);

        if (getEnabledProvidersCount(locationManager) > 0) {
            //что то включилось
            locationProviderListener.onProviderEnabled();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (getEnabledProvidersCount(locationManager) == 0) {
            // все выключено
            locationProviderListener.onProviderDisabled();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Counts the enabled providers other than the passive one, which only relays fixes that other
     * providers produced; for enabled [gps, network, passive] it returns 2.
     */
    public static int getEnabledProvidersCount(LocationManager manager) {
        // non-passive origin
        int numLocationOrigins = 0;
        // поставщики локации - не включая пассивного
        List<String> providers = manager.getProviders(true);
        for (String provider : providers) {
            if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                numLocationOrigins++;
            }
        }
        return numLocationOrigins;
    }
}
