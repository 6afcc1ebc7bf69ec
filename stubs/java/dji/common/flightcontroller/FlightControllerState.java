/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.FlightControllerState): only the members this app calls. */
package dji.common.flightcontroller;

public class FlightControllerState {
    private final LocationCoordinate3D aircraftLocation;
    private final Attitude attitude;
    private final float velocityX;
    private final float velocityY;
    private final float velocityZ;

    public FlightControllerState(LocationCoordinate3D aircraftLocation, Attitude attitude, float velocityX, float velocityY, float velocityZ) {
        this.aircraftLocation = aircraftLocation;
        this.attitude = attitude;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
    }

    public LocationCoordinate3D getAircraftLocation() {
        return aircraftLocation;
    }

    public Attitude getAttitude() {
        return attitude;
    }

    public float getVelocityX() {
        return velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public float getVelocityZ() {
        return velocityZ;
    }

    public interface Callback {
        void onUpdate(FlightControllerState state);
    }
}
