// Stand-in for android-maps-utils 0.5 (the served AAR needs the real Maps classes): only the members this app calls.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the items and groups them by distance at the camera's zoom: going through the items in the
 * order added, each item not yet taken starts a cluster of all items within 100 dp of it (a square),
 * and an item that several clusters reach stays with the nearest one. cluster() runs synchronously
 * and hands the result to the renderer. Set it as the map's camera-idle (re-clusters when the zoom
 * changed), marker-click and info-window-click listener.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    private static final double MAX_DISTANCE_DP = 100;
    private static final double WORLD_DP = 256;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap map;
    private final MarkerManager.Collection markerCollection;
    private final List<T> items = new ArrayList<>();
    private ClusterRenderer<T> renderer;
    private CameraPosition previousCameraPosition;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> onClusterItemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.markerCollection = new MarkerManager(map).newCollection();
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(Collections.<Cluster<T>>emptySet());
        this.renderer = renderer;
        cluster();
    }

    /** The item markers; the renderer puts them there. */
    public MarkerManager.Collection getMarkerCollection() {
        return markerCollection;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        onClusterItemInfoWindowClickListener = listener;
    }

    public void cluster() {
        renderer.onClustersChanged(computeClusters((int) map.getCameraPosition().zoom));
    }

    @Override
    public void onCameraIdle() {
        CameraPosition position = map.getCameraPosition();
        if (previousCameraPosition != null && previousCameraPosition.zoom == position.zoom) return;
        previousCameraPosition = position;
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        if (item != null && onClusterItemInfoWindowClickListener != null) {
            onClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    private Set<Cluster<T>> computeClusters(int zoom) {
        double halfSpan = MAX_DISTANCE_DP / WORLD_DP / Math.pow(2, zoom) / 2; // in world widths
        int n = items.size();
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            LatLng p = items.get(i).getPosition();
            x[i] = (p.longitude + 180) / 360;
            // The sine is clamped to ±0.9999 so that a pole gives a finite y; the library's
            // spherical Mercator projection applies no such clamp.
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
            y[i] = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        boolean[] taken = new boolean[n];
        double[] bestDistance = new double[n];
        Map<Integer, StaticCluster<T>> owner = new HashMap<>();
        for (int c = 0; c < n; c++) {
            if (taken[c]) continue;
            StaticCluster<T> cluster = new StaticCluster<>(items.get(c).getPosition());
            clusters.add(cluster);
            for (int i = 0; i < n; i++) {
                double dx = x[i] - x[c];
                double dy = y[i] - y[c];
                if (Math.abs(dx) > halfSpan || Math.abs(dy) > halfSpan) continue;
                double distance = dx * dx + dy * dy;
                StaticCluster<T> previous = owner.get(i);
                if (previous != null) {
                    // On an equal distance the item stays with the earlier cluster, while the
                    // library's algorithm moves it to the later cluster.
                    if (bestDistance[i] <= distance) continue;
                    previous.items.remove(items.get(i));
                }
                bestDistance[i] = distance;
                cluster.items.add(items.get(i));
                owner.put(i, cluster);
                taken[i] = true;
            }
        }
        return clusters;
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng center;
        private final List<T> items = new ArrayList<>();

        StaticCluster(LatLng center) {
            this.center = center;
        }

        @Override
        public LatLng getPosition() {
            return center;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }

        @Override
        public String toString() {
            return "StaticCluster{center=" + center + ", items.size=" + items.size() + "}";
        }
    }
}
