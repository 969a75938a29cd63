/*
 * Computes the great-circle distance in meters between two Locations on a sphere of radius 6371
 * km, using the spherical law of cosines.
 */
package ru.gk.commoncomponents.helpers;

import android.location.Location;

public class GeolocationHelper {

    public static final int METERS_PER_KILOMETER = 1000;

    /**
     * This is pi / 180.
     */
    private static final double DEGREES_TO_RADIANS = 0.017453292519943295;

    /**
     * Example: two equator points one degree of longitude apart give cosAngle = cos(1°), an angle
     * of 0.017453 rad, and 0.017453 × 6371 × 1000 ≈ 111,195 m.
     */
    public static double getDistance(Location fromLocation, Location toLocation) {
        double lat1Sin = Math.sin(fromLocation.getLatitude() * DEGREES_TO_RADIANS);
        double lat1Cos = Math.cos(fromLocation.getLatitude() * DEGREES_TO_RADIANS);
        // The longitude sines and cosines combine into cos(lng1 − lng2) through the
        // angle-difference identity.
        double lng1Sin = Math.sin(fromLocation.getLongitude() * DEGREES_TO_RADIANS);
        double lng1Cos = Math.cos(fromLocation.getLongitude() * DEGREES_TO_RADIANS);

        double lat2Sin = Math.sin(toLocation.getLatitude() * DEGREES_TO_RADIANS);
        double lat2Cos = Math.cos(toLocation.getLatitude() * DEGREES_TO_RADIANS);
        double lng2Sin = Math.sin(toLocation.getLongitude() * DEGREES_TO_RADIANS);
        double lng2Cos = Math.cos(toLocation.getLongitude() * DEGREES_TO_RADIANS);

        double earthRadius = 6371; // kilometers.

        // spherical law of cosines: cosine of the central angle between the two points
        double cosAngle = lat1Cos * lat2Cos * (lng1Cos * lng2Cos + lng1Sin * lng2Sin) + lat1Sin * lat2Sin;
        if (!(cosAngle >= 1.0) && !(cosAngle <= -1.0)) {
            return Math.acos(cosAngle) * earthRadius * METERS_PER_KILOMETER;
        }
        // rounding may push the cosine outside acos's domain for identical or antipodal points
        return !(cosAngle > 0.0) ? Math.PI * earthRadius * METERS_PER_KILOMETER : 0.0;
    }
}
