/* Stand-in for the DJI Mobile SDK (dji.sdk.camera.Camera): only the members this app calls. */
package dji.sdk.camera;

import dji.common.camera.CameraVideoStreamSource;
import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SettingsDefinitions;
import dji.common.camera.StorageState;
import dji.common.camera.SystemState;
import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.keysdk.CameraKey;
import dji.keysdk.DJIKey;
import dji.sdk.base.BaseComponent;
import dji.sdk.sdkmanager.AircraftDriver;
import java.util.Arrays;
import java.util.List;

/**
 * A camera of the stood-in aircraft: its settings are the values of its CameraKeys in the driver.
 */
public class Camera extends BaseComponent {
    public static final String DisplayNameZenmuseH20 = "Zenmuse H20";
    public static final String DisplayNameZenmuseH20T = "Zenmuse H20T";

    private final int index;
    private final String displayName;
    private final boolean thermalCamera;
    private final List<Lens> lenses;

    public Camera(int index, String displayName, boolean thermalCamera, Lens... lenses) {
        this.index = index;
        this.displayName = displayName;
        this.thermalCamera = thermalCamera;
        this.lenses = lenses.length == 0 ? null : Arrays.asList(lenses);
    }

    public int getIndex() {
        return index;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isThermalCamera() {
        return thermalCamera;
    }

    public List<Lens> getLenses() {
        return lenses;
    }

    public Lens getLens(int lensIndex) {
        if (lenses == null) return null;
        for (Lens lens : lenses) {
            if (lens.getIndex() == lensIndex) return lens;
        }
        return null;
    }

    public DJIKey key(String param) {
        return CameraKey.create(param, index);
    }

    public void setStorageStateCallBack(StorageState.Callback callback) {
        AircraftDriver.setCallback("camera" + index + ".storage", callback == null ? null
                : v -> callback.onUpdate((StorageState) v));
    }

    public void setSystemStateCallback(SystemState.Callback callback) {
        AircraftDriver.setCallback("camera" + index + ".system", callback == null ? null
                : v -> callback.onUpdate((SystemState) v));
    }

    public void getCameraVideoStreamSource(CommonCallbacks.CompletionCallbackWith<CameraVideoStreamSource> callback) {
        answer(key("CameraVideoStreamSource"), callback);
    }

    public void setCameraVideoStreamSource(CameraVideoStreamSource source, CommonCallbacks.CompletionCallback callback) {
        set(key("CameraVideoStreamSource"), source, callback);
    }

    public void getStorageLocation(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.StorageLocation> callback) {
        answer(key(CameraKey.CAMERA_STORAGE_LOCATION), callback);
    }

    public void getShootPhotoMode(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.ShootPhotoMode> callback) {
        answer(key(CameraKey.SHOOT_PHOTO_MODE), callback);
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
