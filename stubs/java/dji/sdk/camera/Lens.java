/* Stand-in for the DJI Mobile SDK (dji.sdk.camera.Lens): only the members this app calls. */
package dji.sdk.camera;

import dji.keysdk.CameraKey;
import dji.keysdk.DJIKey;

/**
 * A lens of a stood-in camera: its settings are the values of its lens keys in the driver.
 */
public class Lens implements LensSettings {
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
}
