/* Stand-in for the DJI Mobile SDK (dji.sdk.flightcontroller.Compass): only the members this app calls. */
package dji.sdk.flightcontroller;

import dji.common.error.DJIError;
import dji.common.flightcontroller.CompassState;
import dji.common.util.CommonCallbacks;
import dji.keysdk.FlightControllerKey;
import dji.sdk.sdkmanager.AircraftDriver;

public class Compass {
    public void setCompassStateCallback(CompassState.Callback callback) {
        AircraftDriver.setCallback("compass.state", callback == null ? null : v -> callback.onUpdate((CompassState) v));
    }

    /**
     * Recorded as the driver's action "Compass/StartCalibration"; answers as the driver says.
     */
    public void startCalibration(CommonCallbacks.CompletionCallback<DJIError> callback) {
        // This only records the action and answers with the driver's preset error; nothing is
        // calibrated.
        DJIError error = AircraftDriver.performAction(FlightControllerKey.create("StartCompassCalibration"));
        if (callback != null) callback.onResult(error);
    }
}
