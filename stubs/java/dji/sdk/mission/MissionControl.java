/* Stand-in for the DJI Mobile SDK (dji.sdk.mission.MissionControl): only the members this app calls. */
package dji.sdk.mission;

import dji.sdk.mission.waypoint.WaypointMissionOperator;

public class MissionControl {
    private final WaypointMissionOperator waypointMissionOperator = new WaypointMissionOperator();

    public WaypointMissionOperator getWaypointMissionOperator() {
        return waypointMissionOperator;
    }
}
