/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.CompassSensorState): only the members this app calls. */
package dji.common.flightcontroller;

public enum CompassSensorState {
    DISCONNECTED, CALIBRATING, UNCALIBRATED, DATA_EXCEPTION, NORMAL_MODULUS, WEAK_MODULUS, SERIOUS_MODULUS, CALIBRATION_FAILED, DIRECTION_EXCEPTION, UNKNOWN;
}
