/* Stand-in for the DJI Mobile SDK (dji.common.mission.waypoint.WaypointMission): only the members this app calls. */
package dji.common.mission.waypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WaypointMission {
    private final List<Waypoint> waypointList;
    private final WaypointMissionFinishedAction finishedAction;
    private final WaypointMissionHeadingMode headingMode;
    private final WaypointMissionFlightPathMode flightPathMode;
    private final float maxFlightSpeed;
    private final float autoFlightSpeed;
    private final boolean gimbalPitchRotationEnabled;

    private WaypointMission(Builder b) {
        waypointList = Collections.unmodifiableList(new ArrayList<>(b.waypoints));
        finishedAction = b.finishedAction;
        headingMode = b.headingMode;
        flightPathMode = b.flightPathMode;
        maxFlightSpeed = b.maxFlightSpeed;
        autoFlightSpeed = b.autoFlightSpeed;
        gimbalPitchRotationEnabled = b.gimbalPitchRotationEnabled;
    }

    public List<Waypoint> getWaypointList() {
        return waypointList;
    }

    public WaypointMissionFinishedAction getFinishedAction() {
        return finishedAction;
    }

    public WaypointMissionHeadingMode getHeadingMode() {
        return headingMode;
    }

    public WaypointMissionFlightPathMode getFlightPathMode() {
        return flightPathMode;
    }

    public float getMaxFlightSpeed() {
        return maxFlightSpeed;
    }

    public float getAutoFlightSpeed() {
        return autoFlightSpeed;
    }

    public boolean isGimbalPitchRotationEnabled() {
        return gimbalPitchRotationEnabled;
    }

    public static class Builder {
        private final List<Waypoint> waypoints = new ArrayList<>();
        private WaypointMissionFinishedAction finishedAction;
        private WaypointMissionHeadingMode headingMode;
        private WaypointMissionFlightPathMode flightPathMode;
        private float maxFlightSpeed;
        private float autoFlightSpeed;
        private boolean gimbalPitchRotationEnabled;

        public Builder finishedAction(WaypointMissionFinishedAction finishedAction) {
            this.finishedAction = finishedAction;
            return this;
        }

        public Builder headingMode(WaypointMissionHeadingMode headingMode) {
            this.headingMode = headingMode;
            return this;
        }

        public Builder flightPathMode(WaypointMissionFlightPathMode flightPathMode) {
            this.flightPathMode = flightPathMode;
            return this;
        }

        public Builder maxFlightSpeed(float maxFlightSpeed) {
            this.maxFlightSpeed = maxFlightSpeed;
            return this;
        }

        public Builder autoFlightSpeed(float autoFlightSpeed) {
            this.autoFlightSpeed = autoFlightSpeed;
            return this;
        }

        public Builder setGimbalPitchRotationEnabled(boolean enabled) {
            this.gimbalPitchRotationEnabled = enabled;
            return this;
        }

        public Builder addWaypoint(Waypoint waypoint) {
            waypoints.add(waypoint);
            return this;
        }

        public WaypointMission build() {
            return new WaypointMission(this);
        }
    }

    @Override
    public String toString() {
        return "WaypointMission(" + waypointList.size() + " waypoints)";
    }
}
