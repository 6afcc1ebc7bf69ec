/* Stand-in for the DJI Mobile SDK (dji.sdk.camera.Lens): only the members this app calls. */
package dji.sdk.camera;

import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.keysdk.CameraKey;
import dji.keysdk.DJIKey;
import dji.sdk.sdkmanager.AircraftDriver;

/**
 * A lens of a stood-in camera: its settings are the values of its lens keys in the driver.
 */
public class Lens {
    private final int cameraIndex;
    private final int index;
    private final boolean thermalLens;

    public Lens(int cameraIndex, int index, boolean thermalLens) {
        this.cameraIndex = cameraIndex;
        this.index = index;
        this.thermalLens = thermalLens;
    }

    public int getCameraIndex() {
        return cameraIndex;
    }

    public int getIndex() {
        return index;
    }

    public boolean isThermalLens() {
        return thermalLens;
    }

    public DJIKey key(String param) {
        return CameraKey.createLensKey(param, cameraIndex, index);
    }

    public void getVideoResolutionAndFrameRate(CommonCallbacks.CompletionCallbackWith<ResolutionAndFrameRate> callback) {
        answer(key(CameraKey.RESOLUTION_FRAME_RATE), callback);
    }

    public void getVideoFileFormat(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.VideoFileFormat> callback) {
        answer(key(CameraKey.VIDEO_FILE_FORMAT), callback);
    }

    public void getDisplayMode(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.DisplayMode> callback) {
        answer(key(CameraKey.DISPLAY_MODE), callback);
    }

    public void getShutterSpeed(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.ShutterSpeed> callback) {
        answer(key(CameraKey.SHUTTER_SPEED), callback);
    }

    public void getISO(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.ISO> callback) {
        answer(key(CameraKey.ISO), callback);
    }

    public void getAperture(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.Aperture> callback) {
        answer(key(CameraKey.APERTURE), callback);
    }

    public void getPhotoFileFormat(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.PhotoFileFormat> callback) {
        answer(key(CameraKey.PHOTO_FILE_FORMAT), callback);
    }

    public void getPhotoAspectRatio(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.PhotoAspectRatio> callback) {
        answer(key(CameraKey.PHOTO_ASPECT_RATIO), callback);
    }

    @SuppressWarnings("unchecked")
    private static <T> void answer(DJIKey key, CommonCallbacks.CompletionCallbackWith<T> callback) {
        Object value = AircraftDriver.getValue(key);
        if (value == null) {
            callback.onFailure(new DJIError(-1, "No value for " + key));
        } else {
            callback.onSuccess((T) value);
        }
    }

    private static void set(DJIKey key, Object value, CommonCallbacks.CompletionCallback callback) {
        AircraftDriver.setValue(key, value);
        if (callback != null) callback.onResult(null);
    }

    public void setDisplayMode(SettingsDefinitions.DisplayMode mode, CommonCallbacks.CompletionCallback callback) {
        set(key(CameraKey.DISPLAY_MODE), mode, callback);
    }

    public void setPIPPosition(SettingsDefinitions.PIPPosition position, CommonCallbacks.CompletionCallback callback) {
        set(key("PIPPosition"), position, callback);
    }
}
