/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.CompassState): only the members this app calls. */
package dji.common.flightcontroller;

public class CompassState {
    private final CompassSensorState sensorState;

    public CompassState(CompassSensorState sensorState) {
        this.sensorState = sensorState;
    }

    public CompassSensorState getSensorState() {
        return sensorState;
    }

    public interface Callback {
        void onUpdate(CompassState state);
    }
}
