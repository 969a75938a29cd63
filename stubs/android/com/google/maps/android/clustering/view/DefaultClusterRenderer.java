// Stand-in for android-maps-utils 0.5 (the served AAR needs the real Maps classes): only the members this app calls.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Puts one marker per cluster that shouldRenderAsCluster accepts (5 items or more by default) and
 * one marker per item otherwise, without animation. An item marker is kept across re-clustering
 * while its item still stands alone, so an open info window stays open.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private static final int MIN_CLUSTER_SIZE = 5;
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};

    private final Context context;
    private final GoogleMap map;
    private final MarkerManager.Collection markers;
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();
    private final Map<Marker, Cluster<T>> markerClusters = new HashMap<>();
    private IconGenerator iconGenerator;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.context = context;
        this.map = map;
        this.markers = clusterManager.getMarkerCollection();
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    /** Called before an item's marker is added; change the options here. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Called before a cluster's marker is added. By default the icon is a bubble with the rounded-down count. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        if (iconGenerator == null) iconGenerator = new IconGenerator(context);
        int size = cluster.getSize();
        String text = String.valueOf(size);
        for (int i = BUCKETS.length - 1; i >= 0; i--) {
            if (size >= BUCKETS[i]) {
                text = BUCKETS[i] + "+";
                break;
            }
        }
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(text)));
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : markerClusters.keySet()) marker.remove();
        markerClusters.clear();
        Map<T, Marker> oldItemMarkers = new HashMap<>(itemMarkers);
        itemMarkers.clear();
        markerItems.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                markerClusters.put(map.addMarker(options), cluster);
                continue;
            }
            for (T item : cluster.getItems()) {
                Marker marker = oldItemMarkers.remove(item);
                if (marker == null) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition())
                            .title(item.getTitle()).snippet(item.getSnippet());
                    onBeforeClusterItemRendered(item, options);
                    marker = markers.add(options);
                }
                itemMarkers.put(item, marker);
                markerItems.put(marker, item);
            }
        }
        for (Marker marker : oldItemMarkers.values()) markers.remove(marker);
    }

    public Marker getMarker(T clusterItem) {
        return itemMarkers.get(clusterItem);
    }

    public T getClusterItem(Marker marker) {
        return markerItems.get(marker);
    }

    public Cluster<T> getCluster(Marker marker) {
        return markerClusters.get(marker);
    }
}
