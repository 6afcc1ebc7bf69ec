/* Stand-in for the DJI Mobile SDK (dji.common.mission.waypoint.WaypointMissionExecuteState): only the members this app calls. */
package dji.common.mission.waypoint;

public enum WaypointMissionExecuteState {
    INITIALIZING, MOVING, CURVE_MODE_MOVING, CURVE_MODE_TURNING, BEGIN_ACTION, DOING_ACTION, FINISHED_ACTION, RETURN_TO_FIRST_WAYPOINT;
}
