/* Stand-in for the DJI Mobile SDK (dji.sdk.flightcontroller.FlightAssistant): only the members this app calls. */
package dji.sdk.flightcontroller;

import dji.common.flightcontroller.VisionDetectionState;
import dji.sdk.sdkmanager.AircraftDriver;

public class FlightAssistant {
    public void setVisionDetectionStateUpdatedCallback(VisionDetectionState.Callback callback) {
        AircraftDriver.setCallback("vision.detection", callback == null ? null
                : v -> callback.onUpdate((VisionDetectionState) v));
    }
}
