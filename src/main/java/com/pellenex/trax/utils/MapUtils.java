/*
 * Location helpers for coordinate equality, distance and direction between points, offsetting by
 * distances, and a check for positions worth displaying.
 */
package com.pellenex.trax.utils;

import android.location.Location;

public final class MapUtils {
    /**
     * A single shared result buffer, so calculateDistance locks it to keep concurrent callers from
     * reading each other's result.
     */
    private static final float[] DistanceArray = new float[1];

    public static final boolean coordinatesEqual(final Location loc1, final Location loc2) {
        // Two nulls count as equal, but one null against a location does not.
        return (loc1 == null && loc2 == null) || (loc1 != null && loc2 != null && loc1.getLatitude() == loc2.getLatitude() && loc1.getLongitude() == loc2.getLongitude());
    }

    public static final float calculateDistance(final double lat1, final double long1, final double lat2, final double long2) {
        synchronized (DistanceArray) {
            Location.distanceBetween(lat1, long1, lat2, long2, DistanceArray);
            return DistanceArray[0];
        }
    }

    public static final double calculateDirection(final double lat1, final double long1, final double lat2, final double long2) {
        double dLat = lat2 - lat1;
        double dLong = long2 - long1;

        if (Math.abs(dLong) > 180d) {
            dLong = (360d + dLong) % 360;
        }

        // Gives an angle in degrees measured from the longitude axis: dLat 1 with dLong 1 gives
        // 45, and dLat 1 with dLong 0 gives 90.
        return Math.toDegrees(Math.atan2(dLat, dLong));
    }

    @SuppressWarnings("unused")
	public static final void offsetCoordinates(double[] latlng, double offsetX, double offsetY) {
        double lat = latlng[0], lng = latlng[1];
        latlng[0] = lat + (offsetX / 6378137) * (180d / Math.PI);
        // offsetX shifts the latitude and offsetY the longitude; the longitude change grows by
        // 1/cos(latitude) toward the poles.
        latlng[1] = lng + (offsetY / 6378137) * (180d / Math.PI) / Math.cos(lat * (Math.PI / 180d));
    }

    /**
     * (0.1, 0.1) and (45, 200) are rejected, while (0.1, 30) is accepted.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public final static boolean isValidLocationForDisplay(double latitude, double longitude) {
        // ignore locations near (0,0) and out-of-range coords
        return (!(Math.abs(latitude) < 0.2 && Math.abs(longitude) < 0.2)
                && !(Math.abs(latitude) > 90 || Math.abs(longitude) > 180));
    }
}
