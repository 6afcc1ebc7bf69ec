/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.ObstacleDetectionSector): only the members this app calls. */
package dji.common.flightcontroller;

public class ObstacleDetectionSector {
    private final float obstacleDistanceInMeters;

    public ObstacleDetectionSector(float obstacleDistanceInMeters) {
        this.obstacleDistanceInMeters = obstacleDistanceInMeters;
    }

    public float getObstacleDistanceInMeters() {
        return obstacleDistanceInMeters;
    }
}
