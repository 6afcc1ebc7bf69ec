/* Stand-in for the DJI Mobile SDK (dji.common.mission.waypoint.Waypoint): only the members this app calls. */
package dji.common.mission.waypoint;

import dji.common.model.LocationCoordinate2D;
import java.util.ArrayList;
import java.util.List;

public class Waypoint {
    public LocationCoordinate2D coordinate;
    public float altitude;
    public int heading;
    public float cornerRadiusInMeters = 0.2f;
    public float gimbalPitch;
    public float speed;
    public float shootPhotoTimeInterval = -1;
    public float shootPhotoDistanceInterval = -1;
    public List<WaypointAction> waypointActions = new ArrayList<>();

    public Waypoint(double latitude, double longitude, float altitude) {
        this.coordinate = new LocationCoordinate2D(latitude, longitude);
        this.altitude = altitude;
    }

    @Override
    public String toString() {
        return "Waypoint(" + coordinate + ", " + altitude + " m)";
    }
}
