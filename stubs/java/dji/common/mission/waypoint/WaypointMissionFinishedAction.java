/* Stand-in for the DJI Mobile SDK (dji.common.mission.waypoint.WaypointMissionFinishedAction): only the members this app calls. */
package dji.common.mission.waypoint;

public enum WaypointMissionFinishedAction {
    NO_ACTION;
}
