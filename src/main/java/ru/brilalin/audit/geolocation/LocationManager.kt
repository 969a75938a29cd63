/*
 * Keeps a single device-wide location tracker. It picks a location provider when tracking starts
 * and passes each new device fix to EventBus and RxBus subscribers. It also sends a fix to the
 * server when the device has moved far enough or enough time has passed since the last upload.
 * startTracking must be subscribed before fixes arrive, and stopTracking releases the provider and
 * listener so a later start chooses a provider again. The last uploaded coordinates and time are
 * kept in memory and mirrored in shared preferences, so the upload throttle carries over to a new
 * process.
 */
package ru.brilalin.audit.geolocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import android.support.annotation.RequiresPermission

import com.crashlytics.android.Crashlytics
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import de.greenrobot.event.EventBus

import java.util.Date
import java.util.concurrent.TimeUnit

import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.datamanager.networking.callback.ReferenceRequestCallback
import ru.brilalin.audit.geolocation.provider.AndroidLocationProvider
import ru.brilalin.audit.geolocation.provider.GMSLocationProvider
import ru.brilalin.audit.geolocation.provider.LocationProvider
import ru.gk.commoncomponents.helpers.GeolocationHelper

import rx.Completable
import rx.Single
import rx.subscriptions.Subscriptions

object LocationManager : LocationProvider.LocationListener, LocationProvider.LocationProviderListener {
    /**
     * Values for mode. lastLocation and onLocationUpdate read mode to choose between the
     * user-specified location and device fixes.
     */
    @JvmField val LOCATION_MODE_GPS = 0
    @JvmField val LOCATION_MODE_CUSTOM = 1

    @JvmField val MIN_DISTANCE_UPDATE_TIME_IN_SECONDS = 20L
    @JvmField val MIN_DISTANCE_UPDATE_METERS = 30f

    /**
     * In LOCATION_MODE_CUSTOM, device fixes are still stored in lastDeviceLocation but are neither
     * broadcast nor uploaded.
     */
    var mode = LOCATION_MODE_GPS

    private var locationProvider: LocationProvider? = null

    /**
     * Returned by lastLocation only while mode is LOCATION_MODE_CUSTOM.
     */
    @Nullable var userSpecifiedLocation: Location? = null

    /**
     * Overwritten by every non-null fix, whatever the mode.
     */
    @Nullable var lastDeviceLocation: Location? = null

    /**
     * Zero in any of these three marks the state as not yet loaded, which makes
     * shouldSendLocationToServer reload all three from preferences.
     */
    private var lastSentLatitude: Float = 0.toFloat()
    private var lastSentLongitude: Float = 0.toFloat()
    private var lastSentTimestamp: Long = 0
    private val PREFERENCES_FILENAME = "agent_location_preferences"
    private val KEY_SAVED_LATITUDE = "KEY_SAVED_LATITUDE"
    private val KEY_SAVED_LONGITUDE = "KEY_SAVED_LONGITUDE"
    private val KEY_SAVED_TIMESTAMP = "KEY_SAVED_TIMESTAMP"

    /**
     * Set only by the startTracking call that creates the provider and cleared by stopTracking. It
     * receives provider enable and disable events.
     */
    private var listener: LocationManagerListener? = null

    val lastLocation: Location?
        get() = if (mode == LOCATION_MODE_CUSTOM) {
            userSpecifiedLocation
        } else {
            lastDeviceLocation
        }

    @NotNull
    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"))
    fun getLastKnowLocation(): Single<Location> {
        // If a location is already known for the current mode, it is emitted at once and the fused
        // client is not queried.
        lastLocation?.let {
            return Single.just(it)
        }

        return Single.create<Location> { subscriber ->
            val fusedLocationProviderClient = LocationServices
                    .getFusedLocationProviderClient(AuditApplication.instance)

            fusedLocationProviderClient.lastLocation
                    .addOnSuccessListener {
                        subscriber.onSuccess(it)
                    }
                    .addOnFailureListener {
                        subscriber.onError(it)
                    }
        }
    }

    @NotNull
    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"))
    fun fetchCurrentLocation(): Single<Location> {
        lastLocation?.let {
            return Single.just(it)
        }

        return Single.create<Location> { subscriber ->

            val locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // Results without a fix are ignored. The first real fix completes the Single,
                    // and unsubscribing runs the cleanup added below, which removes the location
                    // updates.
                    locationResult.lastLocation?.let { location ->
                        subscriber.onSuccess(location)
                        subscriber.unsubscribe()
                    }
                }
            }

            val locationProvider = LocationServices
                    .getFusedLocationProviderClient(AuditApplication.instance)

            // The updates stop after the first fix, or when the subscriber unsubscribes first.
            subscriber.add(Subscriptions.create { locationProvider.removeLocationUpdates(locationCallback) })

            locationProvider.requestLocationUpdates(
                    createLocationRequest(), locationCallback, Looper.getMainLooper())
        }
    }

    /**
     * Requests high-accuracy updates every 5000 ms, accepting them as often as every 1000 ms.
     * fetchCurrentLocation uses it for its one-shot request.
     */
    internal fun createLocationRequest(): LocationRequest {
        val request = LocationRequest.create()
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        request.interval = TimeUnit.SECONDS.toMillis(5)
        request.fastestInterval = TimeUnit.SECONDS.toMillis(1)
        return request
    }

    @NotNull
    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"))
    fun startTracking(@Nullable listener: LocationManagerListener?): Completable {
        // fromCallable defers the work until subscription. A second start while a provider exists
        // does nothing and keeps the first listener.
        return Completable.fromCallable {
            if (locationProvider == null) {
                this.listener = listener

                // Uses GMSLocationProvider when it reports itself available, otherwise
                // AndroidLocationProvider.
                locationProvider = if (GMSLocationProvider.isProviderAvailable(AuditApplication.instance)) {
                    GMSLocationProvider()
                } else {
                    AndroidLocationProvider()
                }

                locationProvider?.let {
                    // The manager registers itself both for fixes (onLocationUpdate) and for
                    // provider state changes (onProviderEnabled/onProviderDisabled).
                    it.requestLocationUpdates(AuditApplication.instance, this, this)
                }
            }
        }
    }

    /**
     * Does nothing when tracking was never started or is already stopped.
     */
    fun stopTracking() {
        locationProvider?.let {
            it.removeLocationUpdates()
            locationProvider = null
            listener = null
        }
    }

    override fun onLocationUpdate(@Nullable location: Location?) {
        // A null fix is dropped before it can overwrite lastDeviceLocation.
        if (location == null) {
            return
        }

        lastDeviceLocation = location

        if (mode != LOCATION_MODE_CUSTOM) {
            sendLocationToListeners(location)

            if (shouldSendLocationToServer(location)) {
                sendLocationToServer(location)
            }
        }
    }

    override fun onProviderDisabled() {
        listener?.onLocationProviderDisabled()
    }

    override fun onProviderEnabled() {
        listener?.onLocationProviderEnabled()
    }

    /**
     *  Sends location to all subscribers

     * @param location new location
     */
    private fun sendLocationToListeners(location: Location?) {
        location?.let { EventBus.getDefault().post(it) }
        // MissionListPresenter listens for fixes on RxBus
        location?.let { ru.brilalin.audit.extensions.RxBus.publish(it) }
    }

    /**
     * @return true - если пора отправить координаты на сервер,
     * false - если новые координаты лучше не отправлять

     * @return true - if we should send current location to server
     * false - if we not.
     */
    private fun shouldSendLocationToServer(location: Location?): Boolean {
        // The saved values are loaded lazily on the first check, or again whenever one of them is
        // still zero.
        if (lastSentLatitude == 0f || lastSentLongitude == 0f || lastSentTimestamp == 0L) {
            val preferences = AuditApplication.instance.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE)

            try {
                lastSentLatitude = preferences.getFloat(KEY_SAVED_LATITUDE, 0f)
                lastSentLongitude = preferences.getFloat(KEY_SAVED_LONGITUDE, 0f)
                lastSentTimestamp = preferences.getLong(KEY_SAVED_TIMESTAMP, 0)

            } catch (e: Exception) {
                e.printStackTrace()
                Crashlytics.logException(e)
            }

        }

        // Builds a Location from the stored float coordinates only so it can be passed to
        // GeolocationHelper.getDistance.
        val lastSentLocation = Location("fake")
        lastSentLocation.latitude = lastSentLatitude.toDouble()
        lastSentLocation.longitude = lastSentLongitude.toDouble()

        // Uploads when getDistance returns at least 1000, or when more than 3 × 60 × 60 × 1000 =
        // 10,800,000 ms (3 h) have passed. A fix 2 h after the last upload and 400 away is
        // skipped, while any fix after 3 h is sent. With nothing saved the timestamp is 0, so the
        // time test passes.
        return GeolocationHelper.getDistance(location, lastSentLocation) >= 1000 || Date().time - lastSentTimestamp > 3L * 60 * 60 * 1000
    }

    /**
     * The sent values are recorded as soon as the request is issued, not in the callback, so the
     * throttle window restarts whatever the server answers.
     */
    private fun sendLocationToServer(@Nullable location: Location?) {
        val callback = SendLocationCallback(this)

        location?.let {
            DataManager.updateAgentLocation(it.latitude, it.longitude, callback)
            lastSentLatitude = it.latitude.toFloat()
            lastSentLongitude = it.longitude.toFloat()
            lastSentTimestamp = Date().time

            val preferences = AuditApplication.instance.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putFloat(KEY_SAVED_LATITUDE, lastSentLatitude)
            editor.putFloat(KEY_SAVED_LONGITUDE, lastSentLongitude)
            editor.putLong(KEY_SAVED_TIMESTAMP, lastSentTimestamp)
            // apply() commits to memory at once and writes the file in the background. The
            // in-memory fields above are what the next check reads.
            editor.apply()
        }
    }

    /**
     * Handles the upload result. It ignores the Boolean result and only reports a non-null
     * exception to Crashlytics.
     */
    private class SendLocationCallback(@Nullable owner: LocationManager?) : ReferenceRequestCallback<Boolean, LocationManager>(owner) {
        override fun done(@Nullable result: Boolean?, @Nullable exception: Exception?) {
            if (exception != null) {
                Crashlytics.logException(exception)
            }
        }
    }

    /**
     * Receives the provider enable and disable events that LocationManager forwards from its
     * provider, but only while a listener set by startTracking is present.
     */
    interface LocationManagerListener {
        /*
     * Данный метод будет вызван, если на устройстве отключены геолокационные сервисы
     */
        fun onLocationProviderDisabled()

        /*
     * Данный метод будет вызван, если на устройстве включены геолокационные сервисы
     */
        fun onLocationProviderEnabled()
    }
}
