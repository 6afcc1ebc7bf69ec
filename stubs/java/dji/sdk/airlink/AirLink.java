/* Stand-in for the DJI Mobile SDK (dji.sdk.airlink.AirLink): only the members this app calls. */
package dji.sdk.airlink;

import dji.common.airlink.SignalQualityCallback;
import dji.sdk.base.BaseComponent;
import dji.sdk.sdkmanager.AircraftDriver;

public class AirLink extends BaseComponent {
    public void setUplinkSignalQualityCallback(SignalQualityCallback callback) {
        AircraftDriver.setCallback("airLink.uplink", callback == null ? null : v -> callback.onUpdate((Integer) v));
    }

    public void setDownlinkSignalQualityCallback(SignalQualityCallback callback) {
        AircraftDriver.setCallback("airLink.downlink", callback == null ? null : v -> callback.onUpdate((Integer) v));
    }
}
