/* Stand-in for the DJI Mobile SDK (dji.sdk.flightcontroller.FlightController): only the members this app calls. */
package dji.sdk.flightcontroller;

import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.GravityCenterState;
import dji.common.flightcontroller.adsb.AirSenseSystemInformation;
import dji.common.flightcontroller.imu.IMUState;
import dji.sdk.base.BaseComponent;
import dji.sdk.sdkmanager.AircraftDriver;

public class FlightController extends BaseComponent {
    private final FlightAssistant flightAssistant = new FlightAssistant();
    private final Compass compass = new Compass();
    private final RTK rtk = new RTK();
    private final Simulator simulator = new Simulator();

    public FlightAssistant getFlightAssistant() {
        return flightAssistant;
    }

    public Compass getCompass() {
        return compass;
    }

    public RTK getRTK() {
        return rtk;
    }

    public Simulator getSimulator() {
        return simulator;
    }

    public void setStateCallback(FlightControllerState.Callback callback) {
        // Callbacks here fire only when the driver pushes a value under their name; the SDK calls
        // them as the aircraft reports.
        AircraftDriver.setCallback("flightController.state", callback == null ? null
                : v -> callback.onUpdate((FlightControllerState) v));
    }

    public void setIMUStateCallback(IMUState.Callback callback) {
        AircraftDriver.setCallback("flightController.imu", callback == null ? null : v -> callback.onUpdate((IMUState) v));
    }

    public void setASBInformationCallback(AirSenseSystemInformation.Callback callback) {
        AircraftDriver.setCallback("flightController.airSense", callback == null ? null
                : v -> callback.onUpdate((AirSenseSystemInformation) v));
    }

    public void setGravityCenterStateCallback(GravityCenterState.Callback callback) {
        AircraftDriver.setCallback("flightController.gravityCenter", callback == null ? null
                : v -> callback.onUpdate((GravityCenterState) v));
    }
}
