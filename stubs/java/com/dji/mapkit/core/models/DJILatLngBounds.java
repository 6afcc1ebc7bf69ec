/* Stand-in for the DJI Mobile SDK (com.dji.mapkit.core.models.DJILatLngBounds): only the members this app calls. */
package com.dji.mapkit.core.models;

import java.util.List;

public class DJILatLngBounds {
    public final DJILatLng southwest;
    public final DJILatLng northeast;

    private DJILatLngBounds(DJILatLng southwest, DJILatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static DJILatLngBounds fromLatLngs(List<DJILatLng> points) {
        double south = 90, west = 180, north = -90, east = -180;
        for (DJILatLng p : points) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            west = Math.min(west, p.longitude);
            east = Math.max(east, p.longitude);
        }
        return new DJILatLngBounds(new DJILatLng(south, west, 0), new DJILatLng(north, east, 0));
    }
}
