/* Stand-in for the DJI Mobile SDK (dji.common.mission.waypoint.WaypointMissionHeadingMode): only the members this app calls. */
package dji.common.mission.waypoint;

public enum WaypointMissionHeadingMode {
    AUTO;
}
