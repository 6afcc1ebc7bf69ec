/* Stand-in for the DJI Mobile SDK (dji.common.mission.waypoint.WaypointMissionExecutionEvent): only the members this app calls. */
package dji.common.mission.waypoint;

public class WaypointMissionExecutionEvent {
    private final WaypointMissionState previousState;
    private final WaypointMissionState currentState;
    private final WaypointExecutionProgress progress;

    public WaypointMissionExecutionEvent(WaypointMissionState previousState, WaypointMissionState currentState,
                                         WaypointExecutionProgress progress) {
        this.previousState = previousState;
        this.currentState = currentState;
        this.progress = progress;
    }

    public WaypointMissionState getPreviousState() {
        return previousState;
    }

    public WaypointMissionState getCurrentState() {
        return currentState;
    }

    public WaypointExecutionProgress getProgress() {
        return progress;
    }
}
