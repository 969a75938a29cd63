// Stand-in for android-maps-utils 0.5 (the served AAR needs the real Maps classes): only the members this app calls.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
