/* Stand-in for the DJI Mobile SDK (dji.common.mission.waypoint.WaypointMissionFlightPathMode): only the members this app calls. */
package dji.common.mission.waypoint;

public enum WaypointMissionFlightPathMode {
    CURVED;
}
