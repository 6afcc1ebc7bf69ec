/* Stand-in for the DJI Mobile SDK (dji.common.mission.waypoint.WaypointMissionDownloadEvent): only the members this app calls. */
package dji.common.mission.waypoint;

public class WaypointMissionDownloadEvent {
}
