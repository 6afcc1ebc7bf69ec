/* Stand-in for the DJI Mobile SDK: the settings that a camera and a lens (dji.sdk.camera) both answer here, as
 * the values of their keys in the driver. */
package dji.sdk.camera;

import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.keysdk.CameraKey;
import dji.keysdk.DJIKey;
import dji.sdk.sdkmanager.AircraftDriver;

public interface LensSettings {
    DJIKey key(String param);

    default void getVideoResolutionAndFrameRate(CommonCallbacks.CompletionCallbackWith<ResolutionAndFrameRate> callback) {
        answer(key(CameraKey.RESOLUTION_FRAME_RATE), callback);
    }

    default void getVideoFileFormat(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.VideoFileFormat> callback) {
        answer(key(CameraKey.VIDEO_FILE_FORMAT), callback);
    }

    default void getDisplayMode(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.DisplayMode> callback) {
        answer(key(CameraKey.DISPLAY_MODE), callback);
    }

    default void getShutterSpeed(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.ShutterSpeed> callback) {
        answer(key(CameraKey.SHUTTER_SPEED), callback);
    }

    default void getISO(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.ISO> callback) {
        answer(key(CameraKey.ISO), callback);
    }

    default void getAperture(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.Aperture> callback) {
        answer(key(CameraKey.APERTURE), callback);
    }

    default void getPhotoFileFormat(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.PhotoFileFormat> callback) {
        answer(key(CameraKey.PHOTO_FILE_FORMAT), callback);
    }

    default void getPhotoAspectRatio(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.PhotoAspectRatio> callback) {
        answer(key(CameraKey.PHOTO_ASPECT_RATIO), callback);
    }

    @SuppressWarnings("unchecked")
    static <T> void answer(DJIKey key, CommonCallbacks.CompletionCallbackWith<T> callback) {
        // This answers at once on the caller's thread from the driver's stored value, and fails
        // with code -1 when none is stored; the SDK asks the camera and answers later.
        Object value = AircraftDriver.getValue(key);
        if (value == null) {
            callback.onFailure(new DJIError(-1, "No value for " + key));
        } else {
            callback.onSuccess((T) value);
        }
    }

    static void set(DJIKey key, Object value, CommonCallbacks.CompletionCallback callback) {
        // Any value is stored and success is always reported, with no check that the camera
        // supports it.
        AircraftDriver.setValue(key, value);
        if (callback != null) callback.onResult(null);
    }

    default void setDisplayMode(SettingsDefinitions.DisplayMode mode, CommonCallbacks.CompletionCallback callback) {
        set(key(CameraKey.DISPLAY_MODE), mode, callback);
    }

    default void setPIPPosition(SettingsDefinitions.PIPPosition position, CommonCallbacks.CompletionCallback callback) {
        set(key("PIPPosition"), position, callback);
    }
}
