/* Stand-in for the DJI Mobile SDK (dji.sdk.camera.VideoFeeder): only the members this app calls. */
package dji.sdk.camera;

import dji.keysdk.CameraKey;
import dji.keysdk.DJIKey;
import dji.sdk.sdkmanager.AircraftDriver;

public class VideoFeeder {
    private static final VideoFeeder INSTANCE = new VideoFeeder();
    /**
     * Driver values: whether the feed needs key frames fetched, or lens distortion calibration.
     */
    public static final DJIKey FETCH_KEY_FRAME_NEEDED = CameraKey.create("FetchKeyFrameNeeded");
    public static final DJIKey LENS_DISTORTION_CALIBRATION_NEEDED = CameraKey.create("LensDistortionCalibrationNeeded");

    private final VideoFeed primary = new VideoFeed("primary");
    private final VideoFeed secondary = new VideoFeed("secondary");
    private final VideoFeed transcoded = new VideoFeed("transcoded");

    public static VideoFeeder getInstance() {
        return INSTANCE;
    }

    public VideoFeed getPrimaryVideoFeed() {
        return primary;
    }

    public VideoFeed getSecondaryVideoFeed() {
        return secondary;
    }

    public VideoFeed provideTranscodedVideoFeed() {
        return transcoded;
    }

    public boolean isFetchKeyFrameNeeded() {
        return Boolean.TRUE.equals(AircraftDriver.getValue(FETCH_KEY_FRAME_NEEDED));
    }

    public boolean isLensDistortionCalibrationNeeded() {
        return Boolean.TRUE.equals(AircraftDriver.getValue(LENS_DISTORTION_CALIBRATION_NEEDED));
    }

    public float getTranscodingDataRate() {
        // This is always 3 in this stub, whatever the feed carries; the SDK reports the transcoded
        // feed's rate in use.
        return 3f;
    }

    /**
     * Delivers what the driver pushes for its name.
     */
    public static class VideoFeed {
        private final String name;

        VideoFeed(String name) {
            this.name = name;
        }

        public boolean addVideoDataListener(VideoDataListener listener) {
            // Listeners get only the bytes the driver pushes for this feed; the SDK delivers the
            // aircraft's video stream.
            return AircraftDriver.listeners("video." + name).add(listener);
        }

        public boolean removeVideoDataListener(VideoDataListener listener) {
            return AircraftDriver.listeners("video." + name).remove(listener);
        }
    }

    public interface VideoDataListener {
        void onReceive(byte[] videoBuffer, int size);
    }
}
