/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.GoHomeAssessment): only the members this app calls. */
package dji.common.flightcontroller;

public class GoHomeAssessment {
    private final int remainingFlightTime;
    private final int batteryPercentageNeededToGoHome;
    private final int batteryPercentageNeededToLandFromCurrentHeight;
    private final float maxRadiusAircraftCanFlyAndGoHome;

    public GoHomeAssessment(int remainingFlightTime, int batteryPercentageNeededToGoHome, int batteryPercentageNeededToLandFromCurrentHeight, float maxRadiusAircraftCanFlyAndGoHome) {
        this.remainingFlightTime = remainingFlightTime;
        this.batteryPercentageNeededToGoHome = batteryPercentageNeededToGoHome;
        this.batteryPercentageNeededToLandFromCurrentHeight = batteryPercentageNeededToLandFromCurrentHeight;
        this.maxRadiusAircraftCanFlyAndGoHome = maxRadiusAircraftCanFlyAndGoHome;
    }

    public int getRemainingFlightTime() {
        return remainingFlightTime;
    }

    public int getBatteryPercentageNeededToGoHome() {
        return batteryPercentageNeededToGoHome;
    }

    public int getBatteryPercentageNeededToLandFromCurrentHeight() {
        return batteryPercentageNeededToLandFromCurrentHeight;
    }

    public float getMaxRadiusAircraftCanFlyAndGoHome() {
        return maxRadiusAircraftCanFlyAndGoHome;
    }
}
