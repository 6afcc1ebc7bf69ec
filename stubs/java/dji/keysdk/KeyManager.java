/* Stand-in for the DJI Mobile SDK (dji.keysdk.KeyManager): only the members this app calls. */
package dji.keysdk;

import dji.common.error.DJIError;
import dji.keysdk.callback.ActionCallback;
import dji.keysdk.callback.GetCallback;
import dji.keysdk.callback.KeyListener;
import dji.sdk.sdkmanager.AircraftDriver;
import dji.sdk.sdkmanager.DJISDKManager;

public class KeyManager {
    private static final KeyManager INSTANCE = new KeyManager();

    /**
     * Null until the SDK is registered, as on a device.
     */
    public static KeyManager getInstance() {
        return DJISDKManager.getInstance().hasSDKRegistered() ? INSTANCE : null;
    }

    public Object getValue(DJIKey key) {
        return AircraftDriver.getValue(key);
    }

    public void getValue(DJIKey key, GetCallback callback) {
        Object value = AircraftDriver.getValue(key);
        if (value == null) {
            callback.onFailure(new DJIError(-1, "No value for " + key));
        } else {
            callback.onSuccess(value);
        }
    }

    public void addListener(DJIKey key, KeyListener listener) {
        AircraftDriver.listeners(key.toString()).add(listener);
    }

    public void removeListener(KeyListener listener) {
        AircraftDriver.removeKeyListener(listener);
    }

    /**
     * Performed actions are recorded in the driver; each one succeeds unless the driver set an error for it.
     */
    public void performAction(DJIKey key, ActionCallback callback, Object... arguments) {
        DJIError error = AircraftDriver.performAction(key, arguments);
        if (callback == null) return;
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onFailure(error);
        }
    }
}
