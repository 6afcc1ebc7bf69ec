/* Stand-in for the DJI Mobile SDK (com.dji.mapkit.core.models.DJILatLng): only the members this app calls. */
package com.dji.mapkit.core.models;

public class DJILatLng {
    public final double latitude;
    public final double longitude;
    public final double altitude;

    public DJILatLng(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    @Override
    public String toString() {
        return "(" + latitude + ", " + longitude + ", " + altitude + ")";
    }
}
