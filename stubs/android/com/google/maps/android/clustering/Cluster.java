// Stand-in for android-maps-utils 0.5 (the served AAR needs the real Maps classes): only the members this app calls.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/** Items that are drawn together at the current zoom. */
public interface Cluster<T extends ClusterItem> {

    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
