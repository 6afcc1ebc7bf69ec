/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.LocationCoordinate3D): only the members this app calls. */
package dji.common.flightcontroller;

public class LocationCoordinate3D {
    private final double latitude;
    private final double longitude;
    private final float altitude;

    public LocationCoordinate3D(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
