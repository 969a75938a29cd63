/*
 * Base for the location sources. requestLocationUpdates stores the fix and provider-state
 * listeners and then calls the subclass's startLocationListening. removeLocationUpdates calls
 * stopLocationListening.
 */
package ru.brilalin.audit.geolocation.provider;

import android.content.Context;
import android.location.Location;

/**
 * Простая обтека для провайдеров гео точки
 */
public abstract class LocationProvider {

    public interface LocationListener {
        void onLocationUpdate(Location location);
    }

    public interface LocationProviderListener {
        void onProviderEnabled(); // активен

        void onProviderDisabled(); // Отключен пользователем или по какой-то причине
    }

    protected LocationListener locationListener;
    protected LocationProviderListener locationProviderListener;

    public LocationProvider() {
    }


    public void requestLocationUpdates(final Context context,
                                       LocationListener locationListener,
                                       LocationProviderListener locationProviderListener) {
        // Both listeners are set before startLocationListening, because subclasses may call them
        // during start, for example to replay a cached fix or report that all providers are off.
        this.locationListener = locationListener;
        this.locationProviderListener = locationProviderListener;
        startLocationListening(context);
    }


    public void removeLocationUpdates() {
        stopLocationListening();
    }

    protected abstract void startLocationListening(Context context);

    protected abstract void stopLocationListening();
}
