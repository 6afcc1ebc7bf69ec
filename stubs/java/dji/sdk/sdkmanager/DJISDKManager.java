/* Stand-in for the DJI Mobile SDK (dji.sdk.sdkmanager.DJISDKManager): only the members this app calls. */
package dji.sdk.sdkmanager;

import android.content.Context;
import dji.common.error.DJIError;
import dji.common.error.DJISDKError;
import dji.keysdk.KeyManager;
import dji.keysdk.ProductKey;
import dji.sdk.base.BaseComponent;
import dji.sdk.base.BaseProduct;
import dji.sdk.mission.MissionControl;
import dji.sdk.network.RTKNetworkServiceProvider;

public class DJISDKManager {
    public static final String USB_ACCESSORY_ATTACHED = "dji.sdk.sdkmanager.USB_ACCESSORY_ATTACHED";

    private static final ProductKey CONNECTION = ProductKey.create(ProductKey.CONNECTION);
    private static DJISDKManager instance;

    private final RTKNetworkServiceProvider rtkNetworkServiceProvider = new RTKNetworkServiceProvider();
    private final MissionControl missionControl = new MissionControl();
    private volatile boolean registered;
    private volatile SDKManagerCallback callback;
    private volatile BaseProduct product;

    public static synchronized DJISDKManager getInstance() {
        if (instance == null) instance = new DJISDKManager();
        return instance;
    }

    /**
     * DJI's app-key sign-in is not rebuilt: registration succeeds, unless the driver fails the next one.
     */
    public void registerApp(Context context, SDKManagerCallback callback) {
        // onRegister is called before this method returns, and context is not used; the DJI SDK
        // checks the app key over the network and calls onRegister later, from another thread.
        DJIError error = AircraftDriver.takeRegistrationError();
        this.callback = callback;
        registered = error == null;
        if (callback != null) callback.onRegister(error == null ? DJISDKError.REGISTRATION_SUCCESS : error);
    }

    public boolean hasSDKRegistered() {
        return registered;
    }

    /**
     * Connects the stood-in aircraft, when the driver says it is there.
     */
    public boolean startConnectionToProduct() {
        if (!registered || !AircraftDriver.isAvailable()) return false;
        // onProductConnect runs before this method returns; in the DJI SDK this call only starts
        // the connection, and the product arrives later through the callback.
        product = AircraftDriver.aircraft();
        AircraftDriver.setValue(CONNECTION, true);
        SDKManagerCallback cb = callback;
        if (cb != null) cb.onProductConnect(product);
        return true;
    }

    void productLost() {
        if (product == null) return;
        product = null;
        AircraftDriver.setValue(CONNECTION, false);
        SDKManagerCallback cb = callback;
        if (cb != null) cb.onProductDisconnect();
    }

    public void destroy() {
        registered = false;
        product = null;
        callback = null;
        synchronized (DJISDKManager.class) {
            if (instance == this) instance = null;
        }
    }

    public BaseProduct getProduct() {
        return product;
    }

    public KeyManager getKeyManager() {
        return KeyManager.getInstance();
    }

    public RTKNetworkServiceProvider getRTKNetworkServiceProvider() {
        return rtkNetworkServiceProvider;
    }

    public MissionControl getMissionControl() {
        return registered ? missionControl : null;
    }

    public interface SDKManagerCallback {
        void onRegister(DJIError error);

        void onProductDisconnect();

        void onProductConnect(BaseProduct product);

        void onProductChanged(BaseProduct product);

        void onComponentChange(BaseProduct.ComponentKey key, BaseComponent oldComponent, BaseComponent newComponent);

        void onInitProcess(DJISDKInitEvent event, int totalProcess);

        void onDatabaseDownloadProgress(long current, long total);
    }
}
