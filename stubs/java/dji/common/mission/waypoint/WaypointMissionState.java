/* Stand-in for the DJI Mobile SDK (dji.common.mission.waypoint.WaypointMissionState): only the members this app calls. */
package dji.common.mission.waypoint;

public final class WaypointMissionState {
    public static final WaypointMissionState UNKNOWN = new WaypointMissionState("UNKNOWN");
    public static final WaypointMissionState READY_TO_UPLOAD = new WaypointMissionState("READY_TO_UPLOAD");
    public static final WaypointMissionState UPLOADING = new WaypointMissionState("UPLOADING");
    public static final WaypointMissionState READY_TO_EXECUTE = new WaypointMissionState("READY_TO_EXECUTE");
    public static final WaypointMissionState EXECUTING = new WaypointMissionState("EXECUTING");
    public static final WaypointMissionState EXECUTION_PAUSED = new WaypointMissionState("EXECUTION_PAUSED");

    private final String name;

    private WaypointMissionState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
