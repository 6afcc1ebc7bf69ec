/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.VisionDetectionState): only the members this app calls. */
package dji.common.flightcontroller;

public class VisionDetectionState {
    private final VisionSensorPosition position;
    private final double obstacleDistanceInMeters;
    private final ObstacleDetectionSector[] detectionSectors;

    public VisionDetectionState(VisionSensorPosition position, double obstacleDistanceInMeters, ObstacleDetectionSector[] detectionSectors) {
        this.position = position;
        this.obstacleDistanceInMeters = obstacleDistanceInMeters;
        this.detectionSectors = detectionSectors;
    }

    public VisionSensorPosition getPosition() {
        return position;
    }

    public double getObstacleDistanceInMeters() {
        return obstacleDistanceInMeters;
    }

    public ObstacleDetectionSector[] getDetectionSectors() {
        return detectionSectors;
    }

    public interface Callback {
        void onUpdate(VisionDetectionState state);
    }
}
