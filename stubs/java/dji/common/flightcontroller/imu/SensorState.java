/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.imu.SensorState): only the members this app calls. */
package dji.common.flightcontroller.imu;

public enum SensorState {
    DISCONNECTED, CALIBRATING, CALIBRATION_FAILED, DATA_EXCEPTION, WARMING_UP, IN_MOTION, NORMAL_BIAS, MEDIUM_BIAS, LARGE_BIAS, UNKNOWN;
}
