// Stand-in for Google Maps Android API (no support-library build is served): only the members this app calls; it draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the map state (markers, camera, the one open info window, settings and listeners) and
 * renders nothing. Camera moves take effect at once; the camera-idle listener runs afterwards on
 * the main looper, once per burst of moves. Clicks can be simulated with the perform* methods,
 * which are not part of the real API.
 */
public final class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private Marker infoWindowMarker;
    private int nextMarkerId = 0;
    private boolean myLocationEnabled;
    private boolean idlePending;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void onRemove(Marker marker) {
            markers.remove(marker);
            if (infoWindowMarker == marker) infoWindowMarker = null;
        }

        @Override
        public void onShowInfoWindow(Marker marker) {
            if (!markers.contains(marker)) return;
            infoWindowMarker = marker;
            // The real map asks the adapter for the window's view each time it is shown.
            if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
                infoWindowAdapter.getInfoContents(marker);
            }
        }

        @Override
        public void onHideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) infoWindowMarker = null;
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    };

    private final Runnable dispatchCameraIdle = () -> {
        idlePending = false;
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    };

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerOwner, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- stand-in only: inspection and simulated user input ----

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public void performMapClick(LatLng latLng) {
        if (infoWindowMarker != null) infoWindowMarker = null;
        if (onMapClickListener != null) onMapClickListener.onMapClick(latLng);
    }

    /** Unless the listener consumes the click, the map centres on the marker and opens its info window. */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    // ---- internals ----

    void restoreCameraPosition(CameraPosition position) {
        cameraPosition = position;
    }

    private void applyCamera(CameraUpdate update) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // Before layout the view has no size; the screen size stands in for it.
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        float density = metrics.density > 0 ? metrics.density : 1f;
        CameraPosition next = update.move.apply(cameraPosition, width, height, density);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (!idlePending) {
            idlePending = true;
            mainHandler.post(dispatchCameraIdle);
        }
    }
}
