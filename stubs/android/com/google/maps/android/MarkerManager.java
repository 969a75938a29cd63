// Stand-in for android-maps-utils 0.5 (the served AAR needs the real Maps classes): only the members this app calls.
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Puts markers on one map in named groups, so an owner can list and remove its own markers.
 */
public class MarkerManager {

    private final GoogleMap map;

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    /** The markers that one owner put on the map. */
    public class Collection {
        private final Set<Marker> markers = new LinkedHashSet<>();

        public Marker add(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            return marker;
        }

        public boolean remove(Marker marker) {
            if (!markers.remove(marker)) return false;
            marker.remove();
            return true;
        }

        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableCollection(markers);
        }
    }
}
