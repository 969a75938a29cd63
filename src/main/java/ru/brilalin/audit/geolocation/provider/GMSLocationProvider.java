/*
 * Delivers fused positions from Google Play services to the LocationProvider listeners.
 * startLocationListening checks that Play services are available and returns silently if they are
 * not. Otherwise it stores the LocationManager and connects a GoogleApiClient. onConnected then
 * replays the last fused fix and subscribes with a high-accuracy request. The LocationManager
 * serves only to count enabled non-passive providers, so that a start, suspension or failure while
 * all of them are off is reported as onProviderDisabled. stopLocationListening unsubscribes,
 * disconnects and drops the client.
 */
package ru.brilalin.audit.geolocation.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Класс для получения локации из сервисов Google
 */
public class GMSLocationProvider extends LocationProvider
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {

    private static final int MILLISECONDS_PER_SECOND = 1000;
    public static final long UPDATE_INTERVAL_IN_SECONDS = 20;
    private static final long FASTEST_INTERVAL_IN_SECONDS = 10;
    /**
     * The interval is 1000 * 20 = 20 000 ms. FASTEST_INTERVAL is 1000 * 10 = 10 000 ms, the
     * quickest rate at which fixes are accepted even when other clients request more often.
     */
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS; // 20 sec
    private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS; // 10 sec
    private LocationRequest mLocationRequest;
    private GoogleApiClient locationClient;

    private LocationManager locationManager;

    /**
     * Applies the same check startLocationListening runs first, and is true only for
     * ConnectionResult.SUCCESS.
     */
    public static boolean isProviderAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    @Override
    protected void startLocationListening(Context context) {
        // сперва проверка сервисов google
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) !=
                ConnectionResult.SUCCESS) {
            // Google Play services не были установлены или нужно обновить,
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checked before the client is built, so the disabled callback can fire even if the
        // connection later succeeds.
        if (getEnabledProvidersCount() == 0) {
            locationProviderListener.onProviderDisabled();
        }

        // Подключаем клиент сервисов
        locationClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect() returns at once, and the outcome arrives through onConnected or
        // onConnectionFailed.
        locationClient.connect();
    }

    @Override
    protected void stopLocationListening() {
        // убираем слушатель и делаем дисконнект
        if (locationClient != null) {
            try {
                // Updates are removed only from a connected client, while disconnect runs either
                // way. Any exception is logged, so the field below is still cleared.
                if (locationClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
                }
                locationClient.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            // With the field cleared, a late onConnected skips both getLastLocation and the
            // subscription.
            locationClient = null;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onConnected(Bundle bundle) {
        // получаем последний местопмложение
        Location newLocation =
                locationClient != null ? LocationServices.FusedLocationApi.getLastLocation(locationClient) : null;
        // определяем местоположение при первом запуске клиента
        if (newLocation != null) {
            onLocationChanged(newLocation);
        }
        // параметры запроса
        mLocationRequest = LocationRequest.create();
        //точность отметки определяем по приоритету
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // 100
        // Set the update interval
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        //FASTEST_INTERVAL
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        // The 30 m minimum movement matches MIN_DISTANCE in the platform provider.
        mLocationRequest.setSmallestDisplacement(30);//минимальное перемещение для получения обновления

        // если подключены делаем запрос
        if (locationClient != null && locationClient.isConnected()) {
            // The client is checked again, because it may have been stopped or have lost its
            // connection before this callback runs.
            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Neither connection callback retries. They only report disabled when no non-passive
        // provider is on.
        if (getEnabledProvidersCount() == 0) {
            locationProviderListener.onProviderDisabled();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (getEnabledProvidersCount() == 0) {
            locationProviderListener.onProviderDisabled();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationListener != null)
            locationListener.onLocationUpdate(location);
    }

    /**
     * Gives the same count as AndroidLocationProvider.getEnabledProvidersCount, but uses the
     * field, which startLocationListening must set first.
     */
    private int getEnabledProvidersCount() {
        // non-passive origin
        int numLocationOrigins = 0;
        // поставщики локации - не включая пассивного
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                numLocationOrigins++;
            }
        }
        return numLocationOrigins;
    }
}
