/* Stand-in for the DJI Mobile SDK (dji.common.camera.ResolutionAndFrameRate): only the members this app calls. */
package dji.common.camera;

public class ResolutionAndFrameRate {
    private final SettingsDefinitions.VideoResolution resolution;
    private final SettingsDefinitions.VideoFrameRate frameRate;

    public ResolutionAndFrameRate(SettingsDefinitions.VideoResolution resolution, SettingsDefinitions.VideoFrameRate frameRate) {
        this.resolution = resolution;
        this.frameRate = frameRate;
    }

    public SettingsDefinitions.VideoResolution getResolution() {
        return resolution;
    }

    public SettingsDefinitions.VideoFrameRate getFrameRate() {
        return frameRate;
    }
}
