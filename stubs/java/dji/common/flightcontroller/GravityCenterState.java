/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.GravityCenterState): only the members this app calls. */
package dji.common.flightcontroller;

public class GravityCenterState {
    private final String calibrationState;

    public GravityCenterState(String calibrationState) {
        this.calibrationState = calibrationState;
    }

    public String getCalibrationState() {
        return calibrationState;
    }

    public interface Callback {
        void onUpdate(GravityCenterState state);
    }
}
