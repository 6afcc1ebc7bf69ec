/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.imu.IMUState): only the members this app calls. */
package dji.common.flightcontroller.imu;

public class IMUState {
    private final int index;
    private final CalibrationState calibrationState;
    private final SensorState gyroscopeState;
    private final SensorState accelerometerState;

    public IMUState(int index, CalibrationState calibrationState, SensorState gyroscopeState, SensorState accelerometerState) {
        this.index = index;
        this.calibrationState = calibrationState;
        this.gyroscopeState = gyroscopeState;
        this.accelerometerState = accelerometerState;
    }

    public int getIndex() {
        return index;
    }

    public CalibrationState getCalibrationState() {
        return calibrationState;
    }

    public SensorState getGyroscopeState() {
        return gyroscopeState;
    }

    public SensorState getAccelerometerState() {
        return accelerometerState;
    }

    public interface Callback {
        void onUpdate(IMUState state);
    }
}
