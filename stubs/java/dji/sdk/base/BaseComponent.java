/* Stand-in for the DJI Mobile SDK (dji.sdk.base.BaseComponent): only the members this app calls. */
package dji.sdk.base;

import dji.sdk.sdkmanager.DJISDKManager;

public abstract class BaseComponent {
    public boolean isConnected() {
        // In this stub every component reports connected whenever any product is set, unlike the
        // DJI SDK, where each component reports its own connection.
        return DJISDKManager.getInstance().getProduct() != null;
    }
}
