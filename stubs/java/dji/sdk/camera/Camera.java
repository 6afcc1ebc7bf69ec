/* Stand-in for the DJI Mobile SDK (dji.sdk.camera.Camera): only the members this app calls. */
package dji.sdk.camera;

import dji.common.camera.CameraVideoStreamSource;
import dji.common.camera.SettingsDefinitions;
import dji.common.camera.StorageState;
import dji.common.camera.SystemState;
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
public class Camera extends BaseComponent implements LensSettings {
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
        // This fires only when the driver pushes "camera<index>.storage"; the SDK calls it as the
        // camera reports its storage.
        AircraftDriver.setCallback("camera" + index + ".storage", callback == null ? null
                : v -> callback.onUpdate((StorageState) v));
    }

    public void setSystemStateCallback(SystemState.Callback callback) {
        AircraftDriver.setCallback("camera" + index + ".system", callback == null ? null
                : v -> callback.onUpdate((SystemState) v));
    }

    public void getCameraVideoStreamSource(CommonCallbacks.CompletionCallbackWith<CameraVideoStreamSource> callback) {
        LensSettings.answer(key("CameraVideoStreamSource"), callback);
    }

    public void setCameraVideoStreamSource(CameraVideoStreamSource source, CommonCallbacks.CompletionCallback callback) {
        LensSettings.set(key("CameraVideoStreamSource"), source, callback);
    }

    public void getStorageLocation(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.StorageLocation> callback) {
        LensSettings.answer(key(CameraKey.CAMERA_STORAGE_LOCATION), callback);
    }

    public void getShootPhotoMode(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.ShootPhotoMode> callback) {
        LensSettings.answer(key(CameraKey.SHOOT_PHOTO_MODE), callback);
    }
}
