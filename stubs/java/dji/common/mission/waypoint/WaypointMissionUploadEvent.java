/* Stand-in for the DJI Mobile SDK (dji.common.mission.waypoint.WaypointMissionUploadEvent): only the members this app calls. */
package dji.common.mission.waypoint;

public class WaypointMissionUploadEvent {
    private final WaypointMissionState previousState;
    private final WaypointMissionState currentState;

    public WaypointMissionUploadEvent(WaypointMissionState previousState, WaypointMissionState currentState) {
        this.previousState = previousState;
        this.currentState = currentState;
    }

    public WaypointMissionState getPreviousState() {
        return previousState;
    }

    public WaypointMissionState getCurrentState() {
        return currentState;
    }

    @Override
    public String toString() {
        return "Upload(" + previousState + " -> " + currentState + ")";
    }
}
