/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.VisionSensorPosition): only the members this app calls. */
package dji.common.flightcontroller;

public enum VisionSensorPosition {
    NOSE, TAIL, RIGHT, LEFT, UNKNOWN;
}
