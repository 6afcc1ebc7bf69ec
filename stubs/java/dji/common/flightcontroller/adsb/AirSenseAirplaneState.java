/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.adsb.AirSenseAirplaneState): only the members this app calls. */
package dji.common.flightcontroller.adsb;

public class AirSenseAirplaneState {
    private final String code;
    private final AirSenseWarningLevel warningLevel;
    private final AirSenseDirection relativeDirection;
    private final float heading;
    private final int distance;
    private final double latitude;
    private final double longitude;

    public AirSenseAirplaneState(String code, AirSenseWarningLevel warningLevel, AirSenseDirection relativeDirection, float heading, int distance, double latitude, double longitude) {
        this.code = code;
        this.warningLevel = warningLevel;
        this.relativeDirection = relativeDirection;
        this.heading = heading;
        this.distance = distance;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getCode() {
        return code;
    }

    public AirSenseWarningLevel getWarningLevel() {
        return warningLevel;
    }

    public AirSenseDirection getRelativeDirection() {
        return relativeDirection;
    }

    public float getHeading() {
        return heading;
    }

    public int getDistance() {
        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
