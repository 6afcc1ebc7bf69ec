/* Stand-in for the DJI Mobile SDK (dji.common.camera.SystemState): only the members this app calls. */
package dji.common.camera;

public class SystemState {
    private final SettingsDefinitions.CameraMode mode;
    private final boolean shootingSinglePhoto;
    private final boolean shootingSinglePhotoInRAWFormat;
    private final boolean shootingIntervalPhoto;
    private final boolean shootingBurstPhoto;
    private final boolean shootingRAWBurstPhoto;
    private final boolean shootingPanoramaPhoto;
    private final boolean shootingShallowFocusPhoto;
    private final boolean recording;
    private final int currentVideoRecordingTimeInSeconds;

    public SystemState(SettingsDefinitions.CameraMode mode, boolean shootingSinglePhoto, boolean shootingSinglePhotoInRAWFormat, boolean shootingIntervalPhoto, boolean shootingBurstPhoto, boolean shootingRAWBurstPhoto, boolean shootingPanoramaPhoto, boolean shootingShallowFocusPhoto, boolean recording, int currentVideoRecordingTimeInSeconds) {
        this.mode = mode;
        this.shootingSinglePhoto = shootingSinglePhoto;
        this.shootingSinglePhotoInRAWFormat = shootingSinglePhotoInRAWFormat;
        this.shootingIntervalPhoto = shootingIntervalPhoto;
        this.shootingBurstPhoto = shootingBurstPhoto;
        this.shootingRAWBurstPhoto = shootingRAWBurstPhoto;
        this.shootingPanoramaPhoto = shootingPanoramaPhoto;
        this.shootingShallowFocusPhoto = shootingShallowFocusPhoto;
        this.recording = recording;
        this.currentVideoRecordingTimeInSeconds = currentVideoRecordingTimeInSeconds;
    }

    public SettingsDefinitions.CameraMode getMode() {
        return mode;
    }

    public boolean isShootingSinglePhoto() {
        return shootingSinglePhoto;
    }

    public boolean isShootingSinglePhotoInRAWFormat() {
        return shootingSinglePhotoInRAWFormat;
    }

    public boolean isShootingIntervalPhoto() {
        return shootingIntervalPhoto;
    }

    public boolean isShootingBurstPhoto() {
        return shootingBurstPhoto;
    }

    public boolean isShootingRAWBurstPhoto() {
        return shootingRAWBurstPhoto;
    }

    public boolean isShootingPanoramaPhoto() {
        return shootingPanoramaPhoto;
    }

    public boolean isShootingShallowFocusPhoto() {
        return shootingShallowFocusPhoto;
    }

    public boolean isRecording() {
        return recording;
    }

    public int getCurrentVideoRecordingTimeInSeconds() {
        return currentVideoRecordingTimeInSeconds;
    }

    public interface Callback {
        void onUpdate(SystemState state);
    }
}
