/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.adsb.AirSenseSystemInformation): only the members this app calls. */
package dji.common.flightcontroller.adsb;

public class AirSenseSystemInformation {
    private final AirSenseAirplaneState[] airplaneStates;

    public AirSenseSystemInformation(AirSenseAirplaneState[] airplaneStates) {
        this.airplaneStates = airplaneStates;
    }

    public AirSenseAirplaneState[] getAirplaneStates() {
        return airplaneStates;
    }

    public interface Callback {
        void onUpdate(AirSenseSystemInformation state);
    }
}
