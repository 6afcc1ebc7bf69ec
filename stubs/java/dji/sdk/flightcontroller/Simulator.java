/* Stand-in for the DJI Mobile SDK (dji.sdk.flightcontroller.Simulator): only the members this app calls. */
package dji.sdk.flightcontroller;

import dji.common.error.DJIError;
import dji.common.flightcontroller.simulator.InitializationData;
import dji.common.util.CommonCallbacks;
import dji.keysdk.FlightControllerKey;
import dji.sdk.sdkmanager.AircraftDriver;

public class Simulator {
    /**
     * The location the simulator was started at.
     */
    public static final FlightControllerKey SIMULATOR_LOCATION = FlightControllerKey.create("SimulatorLocation");
    private static final FlightControllerKey ACTIVE = FlightControllerKey.create(FlightControllerKey.IS_SIMULATOR_ACTIVE);

    public boolean isSimulatorActive() {
        return Boolean.TRUE.equals(AircraftDriver.getValue(ACTIVE));
    }

    public void start(InitializationData data, CommonCallbacks.CompletionCallback<DJIError> callback) {
        DJIError error = isSimulatorActive() ? new DJIError(-1, "Simulator already started") : null;
        if (error == null) {
            // Only the start location and the active flag are kept; no flight is simulated.
            AircraftDriver.setValue(SIMULATOR_LOCATION, data.getLocation());
            AircraftDriver.setValue(ACTIVE, true);
        }
        if (callback != null) callback.onResult(error);
    }

    public void stop(CommonCallbacks.CompletionCallback<DJIError> callback) {
        DJIError error = isSimulatorActive() ? null : new DJIError(-1, "Simulator not started");
        if (error == null) AircraftDriver.setValue(ACTIVE, false);
        if (callback != null) callback.onResult(error);
    }
}
