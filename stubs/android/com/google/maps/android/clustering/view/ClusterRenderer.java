// Stand-in for android-maps-utils 0.5 (the served AAR needs the real Maps classes): only the members this app calls.
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

/** Draws clusters as markers and maps markers back to what they show. */
public interface ClusterRenderer<T extends ClusterItem> {

    /** Replaces whatever was drawn before with these clusters. */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    Cluster<T> getCluster(Marker marker);

    T getClusterItem(Marker marker);
}
