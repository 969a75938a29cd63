// Stand-in for Google Maps Android API (no support-library build is served): only the members this app calls; it draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /** Width of the whole world at zoom 0, in dp (Web Mercator tiles). */
    private static final double WORLD_DP = 256;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        if (cameraPosition == null) throw new NullPointerException("null camera position");
        return new CameraUpdate((current, w, h, density) -> cameraPosition);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, w, h, density) ->
                new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, w, h, density) ->
                new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    /**
     * The highest zoom at which the bounds fit in the view less padding (px) on every side, looking
     * straight down and north up, centred on the bounds' Mercator centre.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, w, h, density) -> {
            double spanX = bounds.northeast.longitude - bounds.southwest.longitude;
            if (spanX < 0) spanX += 360;
            double fracX = spanX / 360;
            double ySouth = mercatorY(bounds.southwest.latitude);
            double yNorth = mercatorY(bounds.northeast.latitude);
            double fracY = ySouth - yNorth;
            double availW = Math.max(1, w - 2 * padding) / density;
            double availH = Math.max(1, h - 2 * padding) / density;
            double zoomX = fracX > 0 ? log2(availW / (WORLD_DP * fracX)) : Double.MAX_VALUE;
            double zoomY = fracY > 0 ? log2(availH / (WORLD_DP * fracY)) : Double.MAX_VALUE;
            double zoom = Math.min(zoomX, zoomY);
            LatLng target = new LatLng(latitudeOf((ySouth + yNorth) / 2), bounds.getCenter().longitude);
            return new CameraPosition(target, (float) zoom, 0, 0);
        });
    }

    /** 0 at the north edge of the Mercator square, 1 at the south edge. */
    static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
