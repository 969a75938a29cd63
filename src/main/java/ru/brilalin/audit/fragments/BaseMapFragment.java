package ru.brilalin.audit.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;

/**
 * Base for screens with a Google map. The subclass inflates a layout holding a MapView with id
 * map_view; this class drives the view's lifecycle, keeps the map in googleMap once it is ready
 * and then calls setupMapObjects.
 */
public abstract class BaseMapFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * The MapView gets a bundle of its own inside the fragment's state, so it never has to read
     * the fragment's other entries.
     */
    private static final String KEY_MAP_VIEW_STATE = "key_map_view_state";

    /**
     * Null until the map is ready, and again after the view is destroyed.
     */
    protected GoogleMap googleMap = null;
    private MapView mapView = null;

    @Override
    public String fragmentTitle() {
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_missions_map);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView = view.findViewById(R.id.map_view);
        if (mapView != null) {
            MapsInitializer.initialize(getActivity());
            mapView.onCreate(savedInstanceState != null ? savedInstanceState.getBundle(KEY_MAP_VIEW_STATE) : null);
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        setupMapObjects();
    }

    /**
     * Called once the map is ready, for each new view. Subclasses add their markers and
     * listeners here and call super first.
     */
    protected void setupMapObjects() {
    }

    /**
     * Animates to the update, or jumps there when animated is false. A null update (nothing to
     * show) or a map that is not ready yet leaves the camera as it is.
     */
    protected void animateCamera(@Nullable CameraUpdate update, boolean animated) {
        if (googleMap == null || update == null) {
            return;
        }
        if (animated) {
            googleMap.animateCamera(update);
        } else {
            googleMap.moveCamera(update);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mapView != null) {
            mapView.onStop();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            Bundle mapViewState = new Bundle();
            mapView.onSaveInstanceState(mapViewState);
            outState.putBundle(KEY_MAP_VIEW_STATE, mapViewState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        googleMap = null;
        super.onDestroyView();
    }
}
