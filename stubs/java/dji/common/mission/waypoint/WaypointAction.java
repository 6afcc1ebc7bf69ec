/* Stand-in for the DJI Mobile SDK (dji.common.mission.waypoint.WaypointAction): only the members this app calls. */
package dji.common.mission.waypoint;

public class WaypointAction {
    public WaypointActionType actionType;
    public int actionParam;

    public WaypointAction(WaypointActionType actionType, int actionParam) {
        this.actionType = actionType;
        this.actionParam = actionParam;
    }
}
