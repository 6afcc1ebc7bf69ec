/* Stand-in for the DJI Mobile SDK (dji.sdk.base.BaseProduct): only the members this app calls. */
package dji.sdk.base;

import dji.common.product.Model;
import dji.sdk.airlink.AirLink;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.sdkmanager.AircraftDriver;
import dji.sdk.sdkmanager.DJISDKManager;
import java.util.List;

public abstract class BaseProduct {
    private final AirLink airLink = new AirLink();
    private final Battery battery = new Battery();

    public Model getModel() {
        return AircraftDriver.model();
    }

    public boolean isConnected() {
        return DJISDKManager.getInstance().getProduct() == this;
    }

    public AirLink getAirLink() {
        return airLink;
    }

    public Battery getBattery() {
        return battery;
    }

    public Camera getCamera() {
        List<Camera> cameras = AircraftDriver.cameras();
        return cameras.isEmpty() ? null : cameras.get(0);
    }

    public List<Camera> getCameras() {
        return AircraftDriver.cameras();
    }

    public Camera getCameraWithComponentIndex(int index) {
        for (Camera camera : AircraftDriver.cameras()) {
            if (camera.getIndex() == index) return camera;
        }
        return null;
    }

    public void setDiagnosticsInformationCallback(DJIDiagnostics.DiagnosticsInformationCallback callback) {
        AircraftDriver.setCallback("diagnostics", callback == null ? null
                : v -> callback.onUpdate((List<DJIDiagnostics>) v));
    }

    public enum ComponentKey { FLIGHT_CONTROLLER, BATTERY, AIR_LINK, CAMERA, REMOTE_CONTROLLER }
}
