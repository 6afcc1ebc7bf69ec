/* Stand-in for the DJI Mobile SDK (dji.keysdk.FlightControllerKey): only the members this app calls. */
package dji.keysdk;

public class FlightControllerKey extends DJIKey {
    public static final String ABSOLUTE_GPS_ALTITUDE = "AbsoluteGpsAltitude";
    public static final String AIRCRAFT_NAME = "AircraftName";
    public static final String AIR_SENSE_AIRPLANE_STATES = "AirSenseAirplaneStates";
    public static final String ARE_MOTOR_ON = "AreMotorOn";
    public static final String COMPASS_HAS_ERROR = "CompassHasError";
    public static final String COMPASS_STATE = "CompassState";
    public static final String FLIGHT_MODE = "FlightMode";
    public static final String GO_HOME_ASSESSMENT = "GoHomeAssessment";
    public static final String GPS_SIGNAL_LEVEL = "GpsSignalLevel";
    public static final String HOME_LOCATION = "HomeLocation";
    public static final String HOME_LOCATION_USING_CURRENT_AIRCRAFT_LOCATION = "HomeLocationUsingCurrentAircraftLocation";
    public static final String IMU_STATE = "ImuState";
    public static final String IS_FLYING = "IsFlying";
    public static final String IS_GOING_HOME = "IsGoingHome";
    public static final String IS_HOME_LOCATION_SET = "IsHomeLocationSet";
    public static final String IS_LANDING = "IsLanding";
    public static final String IS_SIMULATOR_ACTIVE = "IsSimulatorActive";
    public static final String RTK_STATE = "RtkState";
    public static final String SATELLITE_COUNT = "SatelliteCount";
    public static final String SERIAL_NUMBER = "SerialNumber";
    public static final String TAKEOFF_LOCATION_ALTITUDE = "TakeoffLocationAltitude";
    public static final String ULTRASONIC_HEIGHT_IN_METERS = "UltrasonicHeightInMeters";
    public static final String VISION_DETECTION_STATE = "VisionDetectionState";

    private FlightControllerKey(int index, int subComponentIndex, String param) {
        super("FlightController", index, subComponentIndex, param);
    }

    public static FlightControllerKey create(String param) {
        return new FlightControllerKey(0, 0, param);
    }
}
