/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.imu.CalibrationState): only the members this app calls. */
package dji.common.flightcontroller.imu;

public enum CalibrationState {
    NONE, CALIBRATING, SUCCESSFUL, FAILED, UNKNOWN;
}
