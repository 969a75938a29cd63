// Stand-in for Google Maps Android API (no support-library build is served): only the members this app calls; it draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, applied by GoogleMap to its current position and view size. Made by CameraUpdateFactory. */
public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
