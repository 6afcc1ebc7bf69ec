/* Stand-in for the DJI Mobile SDK (dji.keysdk.CameraKey): only the members this app calls. */
package dji.keysdk;

public class CameraKey extends DJIKey {
    public static final String APERTURE = "Aperture";
    public static final String CAMERA_STORAGE_LOCATION = "CameraStorageLocation";
    public static final String CURRENT_VIDEO_RECORDING_TIME_IN_SECONDS = "CurrentVideoRecordingTimeInSeconds";
    public static final String DISPLAY_MODE = "DisplayMode";
    public static final String ISO = "Iso";
    public static final String IS_RECORDING = "IsRecording";
    public static final String IS_SHOOTING_PHOTO = "IsShootingPhoto";
    public static final String MODE = "Mode";
    public static final String PHOTO_ASPECT_RATIO = "PhotoAspectRatio";
    public static final String PHOTO_FILE_FORMAT = "PhotoFileFormat";
    public static final String RESOLUTION_FRAME_RATE = "ResolutionFrameRate";
    public static final String SHOOT_PHOTO_MODE = "ShootPhotoMode";
    public static final String SHUTTER_SPEED = "ShutterSpeed";
    public static final String VIDEO_FILE_FORMAT = "VideoFileFormat";

    private CameraKey(int index, int subComponentIndex, String param) {
        super("Camera", index, subComponentIndex, param);
    }

    public static CameraKey create(String param) {
        return new CameraKey(0, -1, param);
    }

    public static CameraKey create(String param, int componentIndex) {
        return new CameraKey(componentIndex, -1, param);
    }

    public static CameraKey createLensKey(String param, int componentIndex, int subComponentIndex) {
        return new CameraKey(componentIndex, subComponentIndex, param);
    }
}
