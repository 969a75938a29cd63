// Stand-in for Google Maps Android API (no support-library build is served): only the members this app calls; it draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty FrameLayout that owns one GoogleMap. The map exists from onCreate on; getMapAsync
 * callbacks run on the main looper once it does. The camera survives onSaveInstanceState/onCreate.
 */
public class MapView extends FrameLayout {

    private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (map != null) mainHandler.post(this::deliverMap);
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
        if (map == null) map = new GoogleMap(this);
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(STATE_CAMERA);
        if (camera != null && camera.length == 5) {
            map.restoreCameraPosition(new CameraPosition(new LatLng(camera[0], camera[1]),
                    (float) camera[2], (float) camera[3], (float) camera[4]));
        }
        if (!pendingCallbacks.isEmpty()) mainHandler.post(this::deliverMap);
    }

    /**
     * This lifecycle call and those down to onLowMemory do nothing here, while the real MapView
     * needs them forwarded to run and release its map.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        pendingCallbacks.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map == null) return;
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[]{camera.target.latitude, camera.target.longitude,
                camera.zoom, camera.tilt, camera.bearing});
    }

    private void deliverMap() {
        if (map == null || destroyed) return;
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) callback.onMapReady(map);
    }
}
